package com.galdavik.manager.shell

import androidx.compose.ui.graphics.vector.ImageVector
import com.galdavik.manager.shell.navigation.WorkspaceDestination

/**
 * One leaf entry in the searchable navigation.
 */
internal class NavItem(
    val destination: WorkspaceDestination,
    val icon: ImageVector,
    val tone: ModuleTone,
    val title: String,
    val keywords: String,
    val subtitle: String? = null,
    val tag: String? = null,
)
