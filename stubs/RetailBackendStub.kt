/*
 * STAND-IN for the retail backend, which can't be had here: a small working HTTP server on 127.0.0.1 that speaks
 * both APIs RetailApi calls — the admin API under /api/retail/admin (auth, product by barcode, sales) and the BMS
 * API under /api/retail-bms (auth, products, sales, customers, shop profile, SMS log, receipt email, orders,
 * invoice links, stock). State lives in memory, seeded from retail-backend.json beside this file. It is test
 * code only (on the test class path); the app reaches it through BuildConfig.BACKEND_URL.
 */
package store.mixapps.retail.pos.stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.InetAddress
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class RetailBackendStub(
    data: File = File("stubs/retail-backend.json"),
    val outbox: File = File("target/outbox"),
) {
    private val gson = Gson()
    private val seed = JsonParser.parseString(data.readText()).asJsonObject
    val tenant: String = seed["tenant"].asString
    val products: List<JsonObject> = seed.objects("products")
    val customers: MutableList<JsonObject> = seed.objects("customers")
    val orders: MutableList<JsonObject> = seed.objects("orders")
    /**
     * Sales, SMS log entries, shares and mails exist only in this instance's memory and start
     * empty, while products, customers and orders start from the seed JSON; no change is written
     * back to that file, so every new stub begins from the same seed.
     */
    val sales = mutableListOf<JsonObject>()
    val smsLog = mutableListOf<JsonObject>()
    val shares = mutableListOf<JsonObject>()
    val mails = mutableListOf<File>()
    private val server = MockWebServer()
    lateinit var url: String
        private set

    /** Serves on [port] (0: any free port; the system property `stub.backend.port` sets it); returns the base URL. */
    fun start(port: Int = Integer.getInteger("stub.backend.port", 0)): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@RetailBackendStub) {
                try {
                    route(request)
                } catch (e: Exception) {
                    fail(400, e.message ?: "Bad request")
                }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        url = "http://127.0.0.1:${server.port}"
        return url
    }

    fun shutdown() = server.shutdown()

    fun product(id: String): JsonObject = products.first { it.str("id") == id }

    fun qty(p: JsonObject, store: String): Int =
        if (store.lowercase() == "murgon") p.int("qty_murgon") else p.int("qty_gympie")

    private fun route(r: RecordedRequest): MockResponse {
        val u = r.requestUrl!!
        val path = u.encodedPath
        val body = r.body.readUtf8()
        val json = if (body.isBlank()) JsonObject() else JsonParser.parseString(body).asJsonObject
        if (path.startsWith("/api/retail/admin/")) {
            val user = seed.objects("carney_users").firstOrNull { it.str("pin") == r.getHeader("X-Retail-Pin") }
                ?: return fail(401, "Invalid PIN")
            val store = r.getHeader("X-Retail-Store").orEmpty().ifBlank { "gympie" }
            return when (path.removePrefix("/api/retail/admin/")) {
                "auth.php" -> ok("user" to withoutPin(user))
                "products.php" -> {
                    val p = findProduct(u.queryParameter("barcode").orEmpty())
                        ?: return fail(404, "Unknown barcode ${u.queryParameter("barcode")}")
                    ok("product" to JsonObject().apply {
                        addProperty("barcode", p.str("barcode")); addProperty("title", p.str("title"))
                        addProperty("price", p.str("price")); addProperty("qty", qty(p, store))
                        addProperty("qtyGympie", p.int("qty_gympie")); addProperty("qtyMurgon", p.int("qty_murgon"))
                        addProperty("stockLabel", "Gympie: ${p.int("qty_gympie")} · Murgon: ${p.int("qty_murgon")}")
                    })
                }
                "sales.php" -> {
                    val lines = json.objects("lines").map {
                        Triple(it.str("productId").ifBlank { it.str("barcode") }, it.int("qty"), it.get("unitPrice")?.asDouble)
                    }
                    ok("sale" to recordSale(json, json.str("store").ifBlank { store }, json.str("payment"), lines, json.str("customerName")))
                }
                else -> fail(404, "No such endpoint")
            }
        }
        if (!path.startsWith("/api/retail-bms/")) return fail(404, "No such endpoint")
        if (u.queryParameter("tenant") != tenant) return fail(404, "Tenant not found: ${u.queryParameter("tenant")}")
        val endpoint = path.removePrefix("/api/retail-bms/")
        if (endpoint == "shop-profile.php") return ok("config" to shopConfig(), "content" to shopContent())
        val pin = if (endpoint == "auth.php") json.str("pin") else r.getHeader("X-Bms-Pin").orEmpty()
        val user = seed.objects("bms_users").firstOrNull { it.str("pin") == pin } ?: return fail(401, "Invalid PIN")
        val post = r.method == "POST"
        return when (endpoint) {
            "auth.php" -> ok("user" to withoutPin(user))
            "products.php" -> u.queryParameter("barcode")?.let { bc ->
                val p = findProduct(bc) ?: return fail(404, "Unknown barcode $bc")
                ok("product" to bmsProduct(p))
            } ?: ok("products" to JsonArray().apply { products.forEach { add(bmsProduct(it)) } })
            "sales.php" -> if (post) {
                val lines = json.objects("items").map { Triple(it.str("product_id"), it.int("qty"), it.get("unit_price")?.asDouble) }
                ok("sale" to recordSale(json, json.str("store"), json.str("tender"), lines, json.str("customer_name")))
            } else {
                val limit = u.queryParameter("limit")?.toIntOrNull() ?: 30
                ok("sales" to JsonArray().apply { sales.reversed().take(limit).forEach { add(it) } })
            }
            "customers.php" -> if (post) ok("customer" to saveCustomer(json)) else {
                val q = u.queryParameter("q").orEmpty().trim().lowercase()
                ok("customers" to JsonArray().apply { customers.filter { q.isEmpty() || matches(it, q) }.forEach { add(it) } })
            }
            "sms-log.php" -> if (post) {
                smsLog += json.deepCopy().apply { addProperty("at", now()) }
                ok("ok" to true)
            } else ok("shop_name" to seed["shop"].asJsonObject.str("site_name"), "templates" to seed["sms_templates"])
            "receipt-email.php" -> {
                val to = json.str("to").ifBlank { return fail(400, "No recipient") }
                // No mail is sent: each request becomes mail-n.json in the outbox folder, holding
                // the recipient and the receipt, plus mail-n.pdf decoded from pdf_base64 when that
                // is given. The file goes into mails, so n counts from 1 for each stub instance
                // and can overwrite files left in the outbox by an earlier run.
                outbox.mkdirs()
                val n = mails.size + 1
                val mail = File(outbox, "mail-$n.json")
                mail.writeText(gson.toJson(JsonObject().apply { addProperty("to", to); add("receipt", json["receipt"]) }))
                json.str("pdf_base64").takeIf { it.isNotBlank() }?.let {
                    File(outbox, "mail-$n.pdf").writeBytes(Base64.getDecoder().decode(it))
                }
                mails += mail
                ok("via" to "email")
            }
            "orders.php" -> if (post) {
                val order = orders.firstOrNull { it.str("id") == json.str("order_id") } ?: return fail(404, "Order not found")
                when (json.str("action")) {
                    "status" -> {
                        val s = json.str("status")
                        if (s !in listOf("new", "confirmed", "preparing", "ready", "completed", "cancelled")) return fail(400, "Unknown status $s")
                        order.addProperty("status", s)
                    }
                    "payment_status" -> {
                        order.addProperty("payment_status", json.str("payment_status"))
                        json.str("note").takeIf { it.isNotBlank() }?.let { order.addProperty("payment_note", it) }
                    }
                    else -> return fail(400, "Unknown action")
                }
                ok("order" to order)
            } else ok("orders" to JsonArray().apply { orders.forEach { add(it) } })
            "invoice-share.php" -> {
                val receipt = json["receipt"]?.asJsonObject ?: return fail(400, "No receipt")
                val token = "inv${shares.size + 1}"
                shares += json.deepCopy().apply { addProperty("token", token) }
                // The returned links point at this stub's own address, but route answers every
                // path outside /api/retail/admin/ and /api/retail-bms/ with 404, so opening an /i/
                // or /d/ link here gives "No such endpoint" rather than an invoice page.
                ok("invoice_url" to "$url/i/$token", "delivery_url" to "$url/d/$token", "receipt_id" to receipt.str("id"))
            }
            "stock.php" -> {
                val p = products.firstOrNull { it.str("id") == json.str("product_id") } ?: return fail(404, "Unknown product")
                val after = p.int("qty_gympie") + json.int("delta")
                if (after < 0) return fail(400, "Stock can't go below zero")
                p.addProperty("qty_gympie", after)
                ok("movement" to JsonObject().apply { addProperty("product_id", p.str("id")); addProperty("qty_after", total(p)) })
            }
            else -> fail(404, "No such endpoint")
        }
    }

    /** Records a sale: total from the lines (less any discount), stock taken off the store. */
    private fun recordSale(req: JsonObject, store: String, tender: String, lines: List<Triple<String, Int, Double?>>, customer: String): JsonObject {
        val client = req.str("client_sale_id").ifBlank { req.str("clientSaleId") }
        if (client.isNotBlank()) sales.firstOrNull { it.str("client_sale_id") == client }?.let { return it }
        if (lines.isEmpty()) error("Sale has no items")
        val resolved = lines.map { (key, q, price) -> Triple(findProduct(key) ?: error("Unknown product $key"), q.coerceAtLeast(1), price) }
        val field = if (store.lowercase() == "murgon") "qty_murgon" else "qty_gympie"
        val items = JsonArray()
        var sum = 0.0
        resolved.forEach { (p, q, price) ->
            val unit = price ?: p.str("price").toDouble()
            sum += unit * q
            p.addProperty(field, p.int(field) - q)
            items.add(JsonObject().apply {
                addProperty("product_id", p.str("id")); addProperty("title", p.str("title"))
                addProperty("qty", q); addProperty("unit_price", "%.2f".format(unit))
            })
        }
        val discount = req.get("discount_amount")?.asDouble ?: req.get("discountAmount")?.asDouble ?: 0.0
        val sale = req.deepCopy().apply {
            addProperty("id", "S${1001 + sales.size}")
            addProperty("total", "%.2f".format((sum - discount).coerceAtLeast(0.0)))
            addProperty("tender", tender.ifBlank { "cash" })
            addProperty("store", store)
            addProperty("created_at", now())
            addProperty("customer_name", customer)
            addProperty("client_sale_id", client)
            add("items", items)
        }
        sales += sale
        return sale
    }

    private fun saveCustomer(c: JsonObject): JsonObject {
        if (c.str("name").isBlank() && c.str("business_name").isBlank()) error("Customer needs a name")
        val existing = customers.firstOrNull { it.str("id") == c.str("id") && c.str("id").isNotBlank() }
        val target = existing ?: JsonObject().also {
            it.addProperty("id", "cu${customers.size + 1}")
            customers += it
        }
        listOf("name", "business_name", "trading_as", "abn", "phone", "email", "address", "city", "state", "postcode", "notes")
            .forEach { k -> c.get(k)?.let { v -> target.add(k, v) } }
        return target
    }

    private fun matches(c: JsonObject, q: String): Boolean {
        val digits = q.filter { it.isDigit() }
        return listOf("name", "business_name", "email").any { c.str(it).lowercase().contains(q) } ||
            (digits.isNotEmpty() && c.str("phone").filter { it.isDigit() }.contains(digits))
    }

    private fun findProduct(key: String) = products.firstOrNull { it.str("id") == key || it.str("barcode") == key || it.str("sku") == key }

    private fun total(p: JsonObject) = p.int("qty_gympie") + p.int("qty_murgon")

    private fun bmsProduct(p: JsonObject) = JsonObject().apply {
        listOf("id", "barcode", "sku", "title", "price", "category").forEach { addProperty(it, p.str(it)) }
        val qty = total(p)
        addProperty("qty", qty)
        add("qty_by_store", JsonObject().apply { addProperty("gympie", p.int("qty_gympie")); addProperty("murgon", p.int("qty_murgon")) })
        addProperty("low_stock_at", p.int("low_stock_at"))
        addProperty("stock_status", if (qty <= 0) "out" else if (qty <= p.int("low_stock_at")) "low" else "in_stock")
        add("tags", p["tags"] ?: JsonArray())
    }

    private fun shopConfig() = seed["shop"].asJsonObject.deepCopy().apply { remove("contact") }

    private fun shopContent() = JsonObject().apply { add("contact", seed["shop"].asJsonObject["contact"]) }

    private fun withoutPin(u: JsonObject) = u.deepCopy().apply { remove("pin") }

    private fun now() = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

    private fun ok(vararg fields: Pair<String, Any>) = MockResponse().setResponseCode(200)
        .setHeader("Content-Type", "application/json")
        .setBody(gson.toJson(JsonObject().apply { fields.forEach { (k, v) -> add(k, v as? JsonElement ?: gson.toJsonTree(v)) } }))

    private fun fail(code: Int, message: String) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json")
        .setBody(gson.toJson(mapOf("error" to message)))
}

internal fun JsonObject.str(k: String): String = get(k)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
internal fun JsonObject.int(k: String): Int = get(k)?.takeIf { it.isJsonPrimitive }?.asDouble?.toInt() ?: 0
internal fun JsonObject.objects(k: String): MutableList<JsonObject> =
    getAsJsonArray(k)?.filter { it.isJsonObject }?.map { it.asJsonObject }?.toMutableList() ?: mutableListOf()
