/*
 * Gathers the app's icon set in one object, so screens refer to icons by role rather than by
 * Material name. Every value is a Material rounded ImageVector that can be passed as the icon
 * argument of GaldavikIcon. Several roles use a glyph whose Material name differs from the role,
 * such as products with Inventory2 or attendanceMarks with History.
 */
package com.galdavik.manager.core.designsystem.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.AddPhotoAlternate
import androidx.compose.material.icons.rounded.ArrowBackIosNew
import androidx.compose.material.icons.rounded.Business
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.EventAvailable
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Inventory2
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Mail
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.SearchOff
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material.icons.rounded.WifiOff
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * As a Kotlin object, its initializer reads all 28 icon properties at once the first time any
 * member is touched.
 */
object GaldavikIcons {
    val menu: ImageVector = Icons.Rounded.Menu
    val close: ImageVector = Icons.Rounded.Close
    /**
     * From here on the type is inferred; each Icons.Rounded property is itself an ImageVector, so
     * it matches the explicit types above.
     */
    val home = Icons.Rounded.Home
    val products = Icons.Rounded.Inventory2
    val attendance = Icons.Rounded.EventAvailable
    val attendanceMarks = Icons.Rounded.History
    val building = Icons.Rounded.Business
    val chevronRight = Icons.Rounded.ChevronRight
    val expandMore = Icons.Rounded.ExpandMore
    /**
     * ArrowBackIosNew comes from the plain rounded set and is not mirrored in right-to-left
     * layouts, while forward and logout come from the AutoMirrored set and flip with layout
     * direction.
     */
    val back = Icons.Rounded.ArrowBackIosNew
    val forward = Icons.AutoMirrored.Rounded.ArrowForward
    val search = Icons.Rounded.Search
    val searchOff = Icons.Rounded.SearchOff
    val filters = Icons.Rounded.Tune
    val mail = Icons.Rounded.Mail
    val lock = Icons.Rounded.Lock
    val visibility = Icons.Rounded.Visibility
    val visibilityOff = Icons.Rounded.VisibilityOff
    val logout = Icons.AutoMirrored.Rounded.Logout
    val image = Icons.Rounded.AddPhotoAlternate
    val add = Icons.Rounded.Add
    val check = Icons.Rounded.Check
    val edit = Icons.Rounded.Edit
    val refresh = Icons.Rounded.Refresh
    val offline = Icons.Rounded.WifiOff
    /**
     * success uses the check-in-circle glyph, which is distinct from the bare check above.
     */
    val success = Icons.Rounded.CheckCircle
    val error = Icons.Rounded.ErrorOutline
    val info = Icons.Rounded.Info
}
