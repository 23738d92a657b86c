/*
 * Bundles the two callbacks that start evidence capture, one from the camera and one from the
 * gallery.
 */
package com.galdavik.manager.feature.attendance.presentation

class EvidencePickers(val openCamera: () -> Unit, val openGallery: () -> Unit)
