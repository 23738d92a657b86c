/*
 * Groups navigation items under a key, with an optional heading label.
 */
package com.galdavik.manager.shell

internal class NavGroup(
    val key: String,
    val label: String?,
    val items: List<NavItem>,
)
