/*
 * Stand-in for the backend's product catalog of a location (/api/v1/workspace/companies/{c}/
 * locations/{l}/products/...): categories, filtered paged list, detail, images, create, update.
 * Only location administrators of that location (or super admins) get in.
 */
package com.galdavik.stubs.api

internal object ProductRoutes {
    private const val BASE = "api/v1/workspace/companies/*/locations/*/products"
    private const val MAX_IMAGE_BYTES = 5 * 1024 * 1024
    private val UNITS = setOf("UNIT", "METER", "KILOGRAM", "LITER")
    private val IMAGE_TYPES = setOf("image/jpeg", "image/png", "image/webp")

    fun handle(x: Exchange): Reply? {
        val s = x.segments
        if (s.size < 8 || s.take(3) != listOf("api", "v1", "workspace") || s[3] != "companies" || s[5] != "locations" || s[7] != "products") return null
        x.invalidCode = "PRODUCT_INVALID_REQUEST"
        val session = x.requireSession()
        if (x.method != "GET") x.requireCsrf()
        val location = x.state.location(s[6])?.takeIf { it.company.publicId == s[4] }
            ?: throw Fail(404, "LOCATION_NOT_FOUND", "La sede no existe.")
        if ("LOCATION_ADMINISTRATOR" !in session.user.roles(location)) throw Fail(403, "AUTH_FORBIDDEN", "No administras esta sede.")

        x.route("GET", "$BASE/categories")?.let {
            return Reply(200, x.state.categories.filter { it.company === location.company }.sortedBy { it.name }.map(::category))
        }
        x.route("GET", BASE)?.let { return list(x, location) }
        x.route("POST", BASE)?.let { return create(x, location) }
        x.route("GET", "$BASE/*")?.let { (_, _, id) -> return Reply(200, detail(product(x, location, id))) }
        x.route("PUT", "$BASE/*")?.let { (_, _, id) ->
            val product = product(x, location, id)
            apply(x, location, product)
            return Reply(204)
        }
        x.route("GET", "$BASE/*/image/*/*")?.let { (_, _, id, imageId, variant) ->
            val image = product(x, location, id).image?.takeIf { it.publicId == imageId }
                ?: throw Fail(404, "PRODUCT_IMAGE_NOT_FOUND", "La imagen no existe.")
            if (variant != "THUMBNAIL" && variant != "DETAIL") x.invalid("Variante de imagen desconocida.")
            return Reply(200, image.bytes, image.mimeType)
        }
        x.route("PUT", "$BASE/*/image")?.let { (_, _, id) ->
            val product = product(x, location, id)
            val file = x.files().singleOrNull()?.takeIf { it.bytes.isNotEmpty() } ?: x.invalid("Se esperaba una imagen en la parte 'file'.")
            if (file.mimeType !in IMAGE_TYPES) throw Fail(415, "PRODUCT_IMAGE_UNSUPPORTED", "Formato de imagen no admitido.")
            if (file.bytes.size > MAX_IMAGE_BYTES) throw Fail(413, "PRODUCT_IMAGE_TOO_LARGE", "La imagen supera los 5 MB.")
            product.image = ProductImage(newId(), file.mimeType, file.bytes)
            return Reply(200, mapOf("publicId" to product.image!!.publicId, "variant" to "DETAIL"))
        }
        x.route("DELETE", "$BASE/*/image")?.let { (_, _, id) ->
            product(x, location, id).image = null
            return Reply(204)
        }
        return null
    }

    private fun product(x: Exchange, location: Location, id: String) =
        x.state.products.firstOrNull { it.publicId == id && it.location === location }
            ?: throw Fail(404, "PRODUCT_NOT_FOUND", "El producto no existe.")

    private fun stockState(p: Product) = when {
        p.stock.signum() <= 0 -> "OUT_OF_STOCK"
        p.stock <= p.minimumStock -> "CRITICAL"
        else -> "IN_STOCK"
    }

    private fun availability(p: Product) = if (p.available) "AVAILABLE" else "UNAVAILABLE"

    private fun category(c: Category) = mapOf("publicId" to c.publicId, "name" to c.name)

    private fun list(x: Exchange, location: Location): Reply {
        val page = x.query("page")?.toIntOrNull() ?: 0
        val size = x.query("size")?.toIntOrNull() ?: 20
        if (page < 0 || size !in 1..100) x.invalid("Página o tamaño fuera de rango.")
        val search = x.query("search")?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
        val category = x.query("categoryPublicId")
        val stock = x.query("stockState")?.also { if (it !in setOf("IN_STOCK", "OUT_OF_STOCK", "CRITICAL")) x.invalid("Estado de stock desconocido.") }
        val state = (x.query("state") ?: x.query("localAvailability"))
            ?.also { if (it != "AVAILABLE" && it != "UNAVAILABLE") x.invalid("Disponibilidad desconocida.") }
        val found = x.state.products.filter { p ->
            p.location === location &&
                (search == null || listOf(p.name, p.code, p.brand, p.barcode).any { search in it.lowercase() }) &&
                (category == null || p.category.publicId == category) &&
                (stock == null || stockState(p) == stock) && (state == null || availability(p) == state)
        }.sortedBy { it.name.lowercase() }
        val items = found.drop(page * size).take(size).map { p ->
            common(p, "THUMBNAIL") + mapOf("categoryPublicId" to p.category.publicId, "categoryName" to p.category.name,
                "stockState" to stockState(p))
        }
        return Reply(200, mapOf("items" to items, "page" to page, "size" to size, "totalElements" to found.size.toLong(),
            "totalPages" to ((found.size + size - 1) / size).toLong()))
    }

    private fun common(p: Product, variant: String) = mapOf("productPublicId" to p.publicId, "galdavikCode" to p.code,
        "name" to p.name, "unit" to p.unit, "salePrice" to p.salePrice, "manufacturerBarcode" to p.barcode, "stock" to p.stock,
        "minimumStock" to p.minimumStock, "localAvailability" to availability(p),
        "image" to p.image?.let { mapOf("publicId" to it.publicId, "variant" to variant) })

    private fun detail(p: Product) = common(p, "DETAIL") +
        mapOf("description" to p.description, "brand" to p.brand, "category" to category(p.category))

    private fun create(x: Exchange, location: Location): Reply {
        val initial = x.json.number("initialStock")?.takeIf { it.signum() >= 0 } ?: x.invalid("El stock inicial no es válido.")
        val barcode = x.json.text("manufacturerBarcode")?.trim().orEmpty()
        if (barcode.isNotEmpty() && !barcode.matches(Regex("\\d{8,14}"))) x.invalid("El código de barras debe tener de 8 a 14 dígitos.")
        if (barcode.isNotEmpty() && x.state.products.any { it.location === location && it.barcode == barcode }) {
            throw Fail(409, "PRODUCT_BARCODE_EXISTS", "Ya existe un producto con ese código de barras.")
        }
        val product = Product(newId(), location, "GAL-%05d".format(x.state.productSequence + 1), barcode)
        product.stock = initial
        apply(x, location, product)
        x.state.productSequence++
        x.state.products += product
        return Reply(201, mapOf("productPublicId" to product.publicId))
    }

    /** Checks and applies the fields create and update share. */
    private fun apply(x: Exchange, location: Location, product: Product) {
        val category = x.state.categories.firstOrNull { it.publicId == x.json.text("categoryPublicId") && it.company === location.company }
            ?: x.invalid("La categoría no existe.")
        val name = x.json.text("name")?.trim().orEmpty()
        val description = x.json.text("description")?.trim().orEmpty()
        val brand = x.json.text("brand")?.trim().orEmpty()
        val unit = x.json.text("unit")
        val price = x.json.number("salePrice")
        val minimum = if (x.json.has("minimumStock")) x.json.number("minimumStock") ?: x.invalid("El stock mínimo no es válido.") else null
        if (name.isEmpty() || name.length > 120 || description.length > 500 || brand.length > 80 || unit !in UNITS ||
            price == null || price.signum() < 0 || price.stripTrailingZeros().scale() > 2 || minimum != null && minimum.signum() < 0
        ) x.invalid("Revisa los datos del producto.")
        product.category = category
        product.name = name
        product.description = description
        product.brand = brand
        product.unit = unit!!
        product.salePrice = price!!
        product.minimumStock = minimum ?: product.minimumStock
    }
}
