/*
 * Loads the logo SVG asset once, takes the first d attribute and splits it into twelve subpaths,
 * then builds Compose paths for three arcs, one s path, an eight-part word and three fixed arc
 * lines. The result is kept in a volatile field behind double-checked locking, so later calls
 * share one instance.
 */
package com.galdavik.manager.core.designsystem.brand

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.vector.PathParser

class BrandGeometry(
    val arcs: List<Path>,
    val s: Path,
    val word: Path,
    val arcLines: List<Path>,
) {
    companion object {
        const val VIEW_W = 403f
        const val VIEW_H = 108f
        val SymbolCenter = Offset(49.8f, 54.1f)

        // Caja que contiene el símbolo, alrededor de SymbolCenter (49.8, 54.1).
        val SymbolBox = Rect(
            left = -6f,
            top = -2f,
            right = 106f,
            bottom = 110f,
        )

        /**
         * Values are positions in the split subpath list; wordIndexes also sets the order in which
         * pieces are joined.
         */
        private val arcIndexes = listOf(11, 8, 0)
        private val wordIndexes = listOf(6, 4, 5, 3, 9, 2, 10, 1)
        private val sIndex = 7
        private const val ASSET = "brand/galdavik-logo-white-reference-faithful.svg"

        private val arcLines = listOf(
            "M12.6 31.75A43.4 43.4 0 0 1 55.84 11.12",
            "M87.83 33.19A43.4 43.4 0 0 1 84.05 80.76",
            "M48.44 97.48A43.4 43.4 0 0 1 9.65 70.57",
        )

        @Volatile
        private var cached: BrandGeometry? = null

        fun load(context: Context): BrandGeometry {
            cached?.let { return it }
            synchronized(this) {
                // Second check inside the lock stops a waiting thread from parsing again.
                cached?.let { return it }
                val svg = context.assets.open(ASSET)
                    .bufferedReader()
                    .use { it.readText() }
                // Splitting on uppercase M then dropping the first piece turns "M1 2Z M3 4Z" into
                // "M1 2Z " and "M3 4Z".
                val all = Regex("""\sd="([^"]+)"""")
                    .find(svg)
                    ?.groupValues
                    ?.get(1)
                    ?.split("M")
                    ?.drop(1)
                    ?.map { "M$it" }
                    ?: error("Logo sin path")
                // Twelve pieces keep every index up to 11 in range.
                check(all.size == 12) { "El logo oficial debe tener 12 subtrazos" }

                fun parse(data: String) = PathParser()
                    .parsePathString(data)
                    .toPath()

                // One joined path with even-odd fill lets nested contours cut holes.
                val word = parse(wordIndexes.joinToString(" ") { all[it] }).apply {
                    fillType = PathFillType.EvenOdd
                }
                // Cache is set only after a successful build, so a throw leaves it null.
                return BrandGeometry(
                    arcs = arcIndexes.map { parse(all[it]) },
                    s = parse(all[sIndex]),
                    word = word,
                    arcLines = arcLines.map { parse(it) },
                ).also { cached = it }
            }
        }
    }
}
