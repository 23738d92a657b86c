/*
 * Lists the brand logo variants, each with its SVG asset path, its width-to-height ratio and its
 * spoken name. The composable parses the chosen asset and shows it in an SVGImageView hosted
 * through AndroidView. The layout is sized by the variant's aspect ratio, so space is reserved for
 * the logo before it draws.
 */
package com.galdavik.manager.core.designsystem.components

import android.widget.ImageView
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.caverock.androidsvg.SVG
import com.caverock.androidsvg.SVGImageView

enum class GaldavikLogo(
    internal val assetName: String,
    internal val aspectRatio: Float,
    internal val accessibilityName: String,
) {
    Symbol(
        assetName = "brand/galdavik_symbol_tonal.svg",
        aspectRatio = 1.082353f,
        accessibilityName = "Símbolo GALDAVIK",
    ),
    HorizontalColor(
        assetName = "brand/galdavik_logo_horizontal_color.svg",
        aspectRatio = 3.5560539f,
        accessibilityName = "GALDAVIK",
    ),
    HorizontalWhite(
        assetName = "brand/galdavik_logo_horizontal_white.svg",
        aspectRatio = 3.7314816f,
        accessibilityName = "GALDAVIK",
    ),
}

@Composable
fun GaldavikLogoSvg(
    logo: GaldavikLogo,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Parsing runs during composition and is repeated only when the context or the logo changes.
    // Otherwise the remembered SVG is reused across recompositions.
    val svg = remember(context, logo) { SVG.getFromAsset(context.assets, logo.assetName) }

    // The factory runs once, when the view is created. The update block runs again when the logo
    // or SVG changes, which is what carries a new variant onto the existing view.
    AndroidView(
        factory = { viewContext ->
            SVGImageView(viewContext).apply {
                // FIT_CENTER together with adjustViewBounds scales the drawing without distortion
                // inside the bounds set by aspectRatio.
                scaleType = ImageView.ScaleType.FIT_CENTER
                adjustViewBounds = true
                contentDescription = logo.accessibilityName
                setSVG(svg)
            }
        },
        modifier = modifier.aspectRatio(logo.aspectRatio),
        update = { imageView ->
            imageView.contentDescription = logo.accessibilityName
            imageView.setSVG(svg)
        },
    )
}
