/*
 * Names the steps of the context flow; unlike the repository types here, it is public.
 */
package com.galdavik.manager.feature.context.presentation

enum class ContextStep {
    Bootstrap,
    Companies,
    Agencies,
    Roles,
    Resolve,
}
