/*
 * Error raised when a capture cannot be processed; memory marks exhaustion.
 */
package com.galdavik.manager.feature.attendance.data.camera

import java.io.IOException

class AttendancePhotoException(val memory: Boolean = false) : IOException()
