package com.galdavik.manager

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream
import java.io.ByteArrayInputStream

/**
 * The product catalog as the location administrator of Sede Miraflores uses it. The screen is
 * tall, so a whole page of rows and the whole editor form are laid out at once.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2600dp")
class ProductsTest {
    private val app = AppDriver()

    // Runs out the main looper after closing, so no dispatch of Compose's shared UI dispatcher is
    // left queued (and dropped) when the next test starts.
    @After fun tearDown() = app.close()

    /**
     * Serves the type and size of the file the photo picker hands back, as a gallery's provider
     * would; its bytes are registered with the content resolver for the same address.
     */
    class PickedImageProvider : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = mimeType
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor =
            MatrixCursor(arrayOf(OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>(bytes.size.toLong())) }
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0

        companion object {
            const val AUTHORITY = "com.galdavik.manager.test.picked"
            var bytes = ByteArray(0)
            var mimeType = "image/png"
        }
    }

    private fun png(color: Int): ByteArray {
        val bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /**
     * Compose lays out a change that keeps the root's size only on the next draw, and Robolectric
     * doesn't draw: a root with pending layout is asked for a layout pass instead.
     */
    private fun layout() {
        fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        views(app.activity.window.decorView).filterIsInstance<ViewRootForTest>()
            .filter { it.hasPendingMeasureOrLayout }.forEach { it.view.requestLayout() }
    }

    private fun see(text: String) = app.waitUntil(what = "'$text' on screen") { layout(); app.shows(text) }

    private fun press(text: String) {
        see(text)
        app.click(text)
        layout()
    }

    private fun enter(field: String, value: String) {
        see(field)
        app.type(field, value)
        layout()
    }

    /** Signs in as the location administrator and opens Products from the home card. */
    private fun openProducts() {
        Robolectric.setupContentProvider(PickedImageProvider::class.java, PickedImageProvider.AUTHORITY)
        app.signIn("admin.sede@manager.example", "Admin#2024")
        press("Productos")
        see("10 productos")
    }

    /** Taps the image button and answers the photo picker with a file served by the provider. */
    private fun pickImage(button: String, bytes: ByteArray, mimeType: String = "image/png") {
        PickedImageProvider.bytes = bytes
        PickedImageProvider.mimeType = mimeType
        press(button)
        val shadow = shadowOf(app.activity)
        val started = shadow.nextStartedActivityForResult ?: error("the photo picker was not started")
        val picked = Uri.parse("content://${PickedImageProvider.AUTHORITY}/picked/${System.nanoTime()}")
        shadowOf(app.activity.contentResolver).registerInputStreamSupplier(picked) { ByteArrayInputStream(bytes) }
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(picked))
        app.idle(100)
    }

    /** Opens the editor and waits until the pane beneath has left, so no click lands on it. */
    private fun openEditor(button: String, action: String) {
        press(button)
        app.waitUntil(what = "editor alone") { layout(); app.shows(action) && !app.shows("Gestión de Productos") && !app.shows("Detalle de producto") }
    }

    private fun imageCount() = app.texts().count { it == "Imagen del producto" }

    @Test
    fun listsSearchesFiltersAndPages() {
        openProducts()
        see("Lejía")
        assertFalse(app.shows("Queso fresco"))
        // The second page is appended at the pager item.
        press("Cargar más productos")
        see("Yogur de fresa")
        see("Queso fresco")
        assertTrue(app.shows("Aceite vegetal"))
        assertFalse(app.shows("Cargar más productos"))

        enter("Buscar", "vaquita")
        see("2 productos")
        assertTrue(app.shows("Leche evaporada 400 g") && app.shows("Yogur de fresa") && !app.shows("Lejía"))
        enter("Buscar", "")
        see("10 productos")

        press("No disponibles")
        see("1 producto")
        assertTrue(app.shows("Azúcar rubia") && !app.shows("Aceite vegetal"))
        press("Todos")
        see("10 productos")

        press("Categoría y existencias")
        press("Limpieza")
        see("2 productos")
        assertTrue(app.shows("Detergente en polvo 750 g") && app.shows("Lejía"))
        // Lejía has 3 in stock against a minimum of 6.
        press("Crítico")
        see("1 producto")
        assertTrue(app.shows("Lejía") && !app.shows("Detergente en polvo 750 g"))
    }

    @Test
    fun showsDetailWithImage() {
        openProducts()
        press("Agua de mesa 625 ml")
        see("Detalle de producto")
        see("SKU GAL-01001")
        for (text in listOf("S/ 1.80", "Bebidas", "Cumbre", "Agua de mesa 625 ml de la marca Cumbre.", "Unidad", "120", "7750000001001")) see(text)
        see("Imagen del producto")
        press("Volver al listado")
        see("10 productos")
    }

    @Test
    fun createsProductWithImage() {
        openProducts()
        openEditor("Nuevo producto", "Crear producto")
        enter("Nombre", "Jugo de naranja 1 L")
        press("Bebidas")
        enter("Marca", "Citrus")
        press("Litro")
        enter("Precio de venta (S/)", "6.50")
        enter("Stock inicial", "30")
        pickImage("Elegir imagen", png(Color.rgb(255, 140, 0)))
        see("Nueva imagen seleccionada")
        press("Crear producto")
        see("Producto creado.")
        see("11 productos")
        see("Jugo de naranja 1 L")
        press("Jugo de naranja 1 L")
        see("Detalle de producto")
        for (text in listOf("S/ 6.50", "Bebidas", "Citrus", "Litro", "30")) see(text)
        see("Imagen del producto")
    }

    @Test
    fun editsProductAndChangesImage() {
        openProducts()
        // Aceite vegetal has no image: the page shows five pictures before the edit.
        app.waitUntil(what = "five pictures") { layout(); imageCount() == 5 }
        press("Aceite vegetal")
        openEditor("Editar producto", "Guardar cambios")
        enter("Nombre", "Aceite vegetal premium")
        enter("Precio de venta (S/)", "10.20")
        pickImage("Elegir imagen", png(Color.rgb(240, 200, 40)))
        see("Nueva imagen seleccionada")
        press("Guardar cambios")
        see("Cambios guardados.")
        see("S/ 10.20")
        see("Imagen del producto")
        press("Volver al listado")
        see("Aceite vegetal premium")
        app.waitUntil(what = "six pictures") { layout(); imageCount() == 6 }
        assertTrue(app.shows("10 productos"))
    }

    @Test
    fun formRefusesInvalidFieldsAndImages() {
        openProducts()
        openEditor("Nuevo producto", "Crear producto")
        press("Crear producto")
        see("Ingresa el nombre del producto.")
        see("Selecciona una categoría.")
        see("Ingresa un precio válido, igual o mayor a cero.")

        enter("Nombre", "Jugo")
        press("Bebidas")
        enter("Precio de venta (S/)", "-1")
        enter("Stock inicial", "diez")
        enter("Stock mínimo (opcional)", "-2")
        press("Crear producto")
        see("Ingresa un stock inicial válido.")
        see("Ingresa un stock mínimo válido.")
        see("Ingresa un precio válido, igual o mayor a cero.")
        // The mended fields' messages leave (animated).
        app.waitUntil(what = "name and category accepted") {
            layout(); !app.shows("Ingresa el nombre del producto.") && !app.shows("Selecciona una categoría.")
        }

        // A GIF is refused when picked, and an empty file can't be read.
        pickImage("Elegir imagen", byteArrayOf(71, 73, 70, 56, 57, 97), "image/gif")
        see("Elige una imagen PNG, JPEG o WebP.")
        pickImage("Elegir imagen", ByteArray(0))
        see("No se pudo leer la imagen seleccionada.")
        assertFalse(app.shows("Nueva imagen seleccionada"))
        // Nothing reached the server: the form is still open.
        assertTrue(app.shows("Crear producto"))
    }

    @Test
    fun showsServerRefusals() {
        openProducts()
        openEditor("Nuevo producto", "Crear producto")
        enter("Nombre", "Agua con gas 500 ml")
        press("Bebidas")
        enter("Precio de venta (S/)", "2.00")
        // The barcode of Agua de mesa 625 ml: the server answers 409.
        enter("Código de barras", "7750000001001")
        press("Crear producto")
        see("El producto no está disponible en este momento.")
        assertTrue(app.shows("Crear producto"))
        // Too short a barcode: the server answers 400.
        enter("Código de barras", "123")
        press("Crear producto")
        see("No se pudo completar la solicitud. Inténtalo nuevamente.")
        assertTrue(app.shows("Crear producto"))
    }
}
