package com.galdavik.manager.core.designsystem.brand

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

/** Empty box content used by the brand scene. */
public val EmptyBoxContent: @Composable BoxScope.() -> Unit = {}
