/*
 * Closed set of product failure kinds carried by ProductFailure, so a when over it can be
 * exhaustive.
 */
package com.galdavik.manager.feature.catalog.products.data.repository

enum class ProductFailureReason {
    InvalidRequest,
    SessionLost,
    Forbidden,
    CsrfInvalid,
    NotFound,
    Conflict,
    ImageTooLarge,
    UnsupportedImage,
    Unavailable,
    Storage,
    Connection,
    CreateOutcomeUnknown,
    InvalidResponse,
}
