/*
 * Sends every call the POS app makes to its retail backend through one shared OkHttp client, for
 * two backend modes picked per call by BackendMode: a PIN-and-store scheme under /api/retail and a
 * tenant-and-PIN scheme under /api/retail-bms. Each network method builds a Request with that
 * mode's auth headers and passes it to execute, which turns transport failures into readable
 * IllegalStateException messages. A non-2xx status is then raised as an error, using the server's
 * "error" field when it has one, and a 2xx body is mapped from a Gson JsonObject into app models.
 * Every network method returns a Result, so failures come back as values rather than thrown
 * exceptions. The calls are synchronous and block until the response is read, so callers must run
 * them off the Android main thread.
 */
package store.mixapps.retail.pos.data

import android.util.Base64
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.net.ConnectException
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.security.cert.CertPathValidatorException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import store.mixapps.retail.pos.BuildConfig

/** Dual-backend retail API — admin API (PIN + store) or BMS (tenant PIN). */
class RetailApi {
    /**
     * One Gson instance serves both directions: it turns request maps into JSON and parses each
     * response into a JsonObject for field-by-field mapping.
     */
    private val gson = Gson()
    /**
     * Media type shared by every POST body, all of which are JSON strings built by gson.
     */
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /** Prefers IPv4 addresses when the system resolver returns any. */
    private val ipv4FirstDns = object : Dns {
        // Calls the system resolver first, so a failed lookup raises its UnknownHostException
        // here, and execute turns that into the DNS message; when no IPv4 address comes back, the
        // full list, IPv6 included, is returned unchanged.
        override fun lookup(hostname: String): List<InetAddress> {
            val sys = Dns.SYSTEM.lookup(hostname)
            val ipv4 = sys.filterIsInstance<java.net.Inet4Address>()
            return if (ipv4.isNotEmpty()) ipv4 else sys
        }
    }

    /**
     * One client is shared by all calls so connections are pooled; callTimeout caps the whole
     * call, so a slow connect (25 s) followed by a slow read (35 s), 60 s in total, is still cut
     * off at 45 s.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(25, TimeUnit.SECONDS)
        .readTimeout(35, TimeUnit.SECONDS)
        .writeTimeout(35, TimeUnit.SECONDS)
        .callTimeout(45, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .dns(ipv4FirstDns)
        .apply {
            // The logging interceptor is added only in debug builds; at BASIC level it logs
            // request and response lines, not headers or bodies, so the PIN headers do not reach
            // the log.
            if (BuildConfig.DEBUG) {
                addInterceptor(
                    HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC },
                )
            }
        }
        .build()

    /**
     * Appends path verbatim, so path must start with "/" and carry its own query string, e.g.
     * "/admin/auth.php" gives BACKEND_URL + "/api/retail/admin/auth.php".
     */
    private fun carneyBase(path: String) =
        "${"${BuildConfig.BACKEND_URL}/api/retail".trimEnd('/')}$path"

    /**
     * Same joining rule as carneyBase but under /api/retail-bms; every tenant-PIN method, and the
     * shop profile fetch, builds its URL here.
     */
    private fun bmsBase(path: String) =
        "${"${BuildConfig.BACKEND_URL}/api/retail-bms".trimEnd('/')}$path"

    /**
     * Picks the first branch whose exception type matches, so the order matters where types
     * overlap; a null message becomes "" so the templates never print "null".
     */
    private fun friendlyNetworkError(e: Throwable): String {
        val m = e.message ?: ""
        return when {
            e is UnknownHostException ->
                "DNS failed for pos-backend.example. Try Wi\u2011Fi DNS 8.8.8.8 / 1.1.1.1."
            // Both SSL branches and certificate path failures share one message that keeps the
            // class name and raw message, since these cases differ mostly in their detail text.
            e is SSLHandshakeException || e is SSLException || e is CertPathValidatorException ->
                "Secure connection failed (SSL). ${e.javaClass.simpleName}: $m"
            e is SocketTimeoutException ->
                "Server timed out. Try again."
            e is ConnectException ->
                "Could not connect to pos-backend.example:443."
            else -> "Cannot reach server (${e.javaClass.simpleName}). $m"
        }
    }

    /**
     * Only failures while making the call are translated; a response with any status comes back as
     * (code, body) so callers can read the server's error JSON from a 4xx or 5xx body.
     */
    private fun execute(req: Request): Pair<Int, String> {
        val res = try {
            http.newCall(req).execute()
        } catch (e: Exception) {
            // The original exception stays as the cause, while the message shown to the user comes
            // from friendlyNetworkError.
            throw IllegalStateException(friendlyNetworkError(e), e)
        }
        // The whole body is read into memory as text, and a missing body becomes "". An
        // IOException while reading it is not translated and reaches the caller's runCatching as
        // is.
        val text = res.body?.string().orEmpty()
        return res.code to text
    }

    // ── Auth ─────────────────────────────────────────────────────────────────

    fun auth(mode: BackendMode, pin: String, store: String, tenant: String): Result<RetailUser> =
        when (mode) {
            // Chooses the backend from mode; the Carney path ignores tenant and the BMS path
            // ignores store.
            BackendMode.CARNEY -> authCarney(pin, store)
            BackendMode.BMS -> authBms(pin, tenant)
        }

    /**
     * Authenticates with a GET that carries the PIN and store only in headers; a 2xx body must
     * hold a "user" object, which parseCarneyUser maps.
     */
    private fun authCarney(pin: String, store: String): Result<RetailUser> = runCatching {
        val req = Request.Builder()
            .url(carneyBase("/admin/auth.php"))
            .header("X-Retail-Pin", pin)
            .header("X-Retail-Store", store)
            .header("User-Agent", "MiX-Retail-POS/2.0 (Android)")
            .header("Accept", "application/json")
            .get()
            .build()
        val (code, text) = execute(req)
        if (code !in 200..299) {
            // The server's own "error" text wins; the 401 hint and the generic "Auth failed
            // (code)" are used only when the body has no readable "error" string.
            val err = parseError(text) ?: if (code == 401) {
                "Invalid PIN. Owner 0000 · manager 0001 · staff 0002"
            } else "Auth failed ($code)"
            // error() throws IllegalStateException, which the enclosing runCatching turns into
            // Result.failure with this message.
            error(err)
        }
        parseCarneyUser(text)
    }

    /**
     * Sends the tenant and PIN three ways at once: as a query parameter, as X-Bms headers and
     * inside the JSON POST body.
     */
    private fun authBms(pin: String, tenant: String): Result<RetailUser> = runCatching {
        // A blank or whitespace-only tenant falls back to a fixed default, and the trimmed value
        // is used in the query, headers and body alike.
        val t = tenant.trim().ifBlank { "carneys" }
        val body = gson.toJson(mapOf("tenant" to t, "pin" to pin))
        val req = Request.Builder()
            .url(bmsBase("/auth.php?tenant=${enc(t)}"))
            .header("X-Bms-Tenant", t)
            .header("X-Bms-Pin", pin)
            .header("Content-Type", "application/json")
            .header("User-Agent", "MiX-Retail-POS/2.0 (Android)")
            .header("Accept", "application/json")
            .post(body.toRequestBody(jsonType))
            .build()
        val (code, text) = execute(req)
        if (code !in 200..299) {
            // Status-specific fallbacks apply only when the body has no "error" field: 401 points
            // at the PIN and 404 names the tenant that was sent.
            val err = parseError(text) ?: when (code) {
                401 -> "Invalid PIN. BMS demo: 0000 / 1111 / 2222"
                404 -> "Tenant not found: $t"
                else -> "Auth failed ($code)"
            }
            error(err)
        }
        // parseBmsUser fixes the user's store to "main" whatever the response holds.
        parseBmsUser(text)
    }

    // ── Products ─────────────────────────────────────────────────────────────

    fun productByBarcode(
        mode: BackendMode,
        pin: String,
        store: String,
        tenant: String,
        barcode: String,
    ): Result<RetailProduct> = when (mode) {
        // The Carney lookup is scoped by the store header alone.
        BackendMode.CARNEY -> productCarney(pin, store, barcode)
        // BMS lookups pass store as well, so per-store stock can be requested.
        BackendMode.BMS -> productBms(pin, tenant, store, barcode)
    }

    /**
     * Looks up one product by barcode with the PIN and store headers; the barcode is URL-encoded
     * into the query string.
     */
    private fun productCarney(pin: String, store: String, barcode: String): Result<RetailProduct> = runCatching {
        val req = Request.Builder()
            .url(carneyBase("/admin/products.php?barcode=${enc(barcode)}"))
            .header("X-Retail-Pin", pin)
            .header("X-Retail-Store", store)
            .header("Accept", "application/json")
            .get()
            .build()
        val (code, text) = execute(req)
        if (code !in 200..299) error(parseError(text) ?: "Product lookup failed ($code)")
        // Expects the product under a "product" object; a response without it leaves o null, and
        // the next field read throws, so the call returns a failure.
        val o = gson.fromJson(text, JsonObject::class.java).getAsJsonObject("product")
        // This mode reads no separate product id, so the barcode doubles as the id below; missing
        // text fields become "" and missing counts become 0.
        val bc = o.get("barcode")?.asString.orEmpty()
        RetailProduct(
            id = bc,
            barcode = bc,
            title = o.get("title")?.asString.orEmpty(),
            price = o.get("price")?.asString ?: "0.00",
            qty = o.get("qty")?.asInt ?: 0,
            qtyGympie = o.get("qtyGympie")?.asInt ?: 0,
            qtyMurgon = o.get("qtyMurgon")?.asInt ?: 0,
            stockLabel = o.get("stockLabel")?.asString.orEmpty(),
        )
    }

    /**
     * BMS product lookup sends tenant, barcode and store both in the query string and as headers,
     * and maps a richer product shape than the Carney path.
     */
    private fun productBms(pin: String, tenant: String, store: String, barcode: String): Result<RetailProduct> =
        runCatching {
            val t = tenant.trim().ifBlank { "carneys" }
            // The store is trimmed and lowercased before it is sent, and a blank store falls back
            // to a fixed default.
            val shopStore = store.trim().lowercase().ifBlank { "gympie" }
            val req = Request.Builder()
                .url(
                    bmsBase("/products.php?tenant=${enc(t)}&barcode=${enc(barcode)}&store=${enc(shopStore)}"),
                )
                .header("X-Bms-Tenant", t)
                .header("X-Bms-Pin", pin)
                .header("Accept", "application/json")
                .get()
                .build()
            val (code, text) = execute(req)
            if (code !in 200..299) error(parseError(text) ?: "Product lookup failed ($code)")
            val o = gson.fromJson(text, JsonObject::class.java).getAsJsonObject("product")
            // Quantities are read as doubles and truncated, so both 4 and 4.0 give 4, and 4.9
            // gives 4.
            val total = o.get("qty")?.asDouble?.toInt() ?: 0
            // qty_by_store is optional; when absent, byStore is null and the per-store reads fall
            // through to the flat keys.
            val byStore = o.getAsJsonObject("qty_by_store")
            // Per-store count falls back in three steps: the nested qty_by_store entry, then the
            // flat qty_murgon key, then the total; a body holding only {"qty": 7} gives 7 for both
            // stores.
            val qtyMurgon = byStore?.get("murgon")?.asDouble?.toInt()
                ?: o.get("qty_murgon")?.asDouble?.toInt()
                ?: total
            // Price prefers effective_price over price, and lowStockAt defaults to 5 when the
            // field is absent.
            RetailProduct(
                id = o.get("id")?.asString.orEmpty(),
                barcode = o.get("barcode")?.asString.orEmpty(),
                sku = o.get("sku")?.asString.orEmpty(),
                title = o.get("title")?.asString.orEmpty(),
                price = o.get("effective_price")?.asString ?: o.get("price")?.asString ?: "0.00",
                qty = total,
                qtyGympie = byStore?.get("gympie")?.asDouble?.toInt()
                    ?: o.get("qty_gympie")?.asDouble?.toInt()
                    ?: total,
                qtyMurgon = qtyMurgon,
                stockLabel = o.get("stock_status")?.asString.orEmpty(),
                lowStockAt = o.get("low_stock_at")?.asInt ?: 5,
                category = o.get("category")?.asString.orEmpty(),
            )
        }

    // ── Sales ────────────────────────────────────────────────────────────────

    fun postSale(
        mode: BackendMode,
        pin: String,
        store: String,
        tenant: String,
        sale: SaleRequest,
    ): Result<String> = when (mode) {
        // The Carney sale is scoped by the store header.
        BackendMode.CARNEY -> postSaleCarney(pin, store, sale)
        // The BMS sale ignores the store argument; postSaleBmsFull takes the shop store from
        // sale.store instead.
        BackendMode.BMS -> postSaleBms(pin, tenant, sale)
    }

    /**
     * Serialises the whole SaleRequest with Gson's field names as the body and returns the new
     * sale id, or "" when the response has no sale.id.
     */
    private fun postSaleCarney(pin: String, store: String, sale: SaleRequest): Result<String> = runCatching {
        val json = gson.toJson(sale)
        val req = Request.Builder()
            .url(carneyBase("/admin/sales.php"))
            .header("X-Retail-Pin", pin)
            .header("X-Retail-Store", store)
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .post(json.toRequestBody(jsonType))
            .build()
        val (code, text) = execute(req)
        if (code !in 200..299) error(parseError(text) ?: "Sale failed ($code)")
        // The safe-call chain gives "" rather than failing when the "sale" object or its "id" is
        // missing.
        gson.fromJson(text, JsonObject::class.java).getAsJsonObject("sale")?.get("id")?.asString.orEmpty()
    }

    /**
     * Reuses the full BMS post and keeps only the sale id, dropping the total.
     */
    private fun postSaleBms(pin: String, tenant: String, sale: SaleRequest): Result<String> =
        postSaleBmsFull(pin, tenant, sale).map { (id, _) -> id }

    /** Returns (saleId, totalAmount) from BMS API. */
    fun postSaleBmsFull(pin: String, tenant: String, sale: SaleRequest): Result<Pair<String, String>> = runCatching {
        // Builds an explicit BMS payload rather than serialising SaleRequest, so only the fields
        // named below are ever sent.
        val t = tenant.trim().ifBlank { "carneys" }
        // Each line's product_id falls back to its barcode and its barcode falls back to the
        // product_id, so a line with product " " and barcode " A1 " is sent as product_id "A1",
        // barcode "A1". Lines where both are blank are dropped, qty is raised to at least 1 (0 or
        // -2 become 1), and unit_price is sent only when the line has one.
        val items = sale.lines.mapNotNull { line ->
            val bc = line.barcode.trim()
            val productId = line.productId.trim().ifBlank { bc }
            if (productId.isBlank()) return@mapNotNull null
            mutableMapOf<String, Any>(
                "product_id" to productId,
                "barcode" to bc.ifBlank { productId },
                "qty" to line.qty.coerceAtLeast(1),
            ).apply {
                line.unitPrice?.let { put("unit_price", it) }
            }
        }
        // Both checks run after mapping so the two cases get different messages: no lines at all,
        // or lines that all lacked both product id and barcode.
        if (sale.lines.isEmpty()) error("Sale has no line items")
        if (items.isEmpty()) error("Sale has no valid products")
        // Tender defaults to "cash" and the store to a fixed default when blank; the store is
        // lowercased like in productBms.
        val tender = sale.payment.trim().ifBlank { "cash" }
        val shopStore = sale.store.trim().lowercase().ifBlank { "gympie" }
        // The core keys are always present, and allow_oversell is always true in this payload;
        // channel defaults to "pos".
        val dto = mutableMapOf<String, Any?>(
            "tenant" to t,
            "store" to shopStore,
            "channel" to sale.channel.trim().ifBlank { "pos" },
            "allow_oversell" to true,
            "tender" to tender,
            "items" to items,
            "register_id" to sale.register_id,
        )
        // Each optional field below is added only when it carries a value (positive number, true
        // flag or non-blank text), so unset fields are left out of the JSON entirely.
        if (sale.discountAmount > 0) dto["discount_amount"] = sale.discountAmount
        if (sale.discountPercent > 0) dto["discount_percent"] = sale.discountPercent
        if (sale.discountReason.isNotBlank()) dto["discount_reason"] = sale.discountReason
        if (sale.priceLevel.isNotBlank()) dto["price_level"] = sale.priceLevel
        if (sale.creditOverride) dto["credit_override"] = true
        if (sale.clientSaleId.isNotBlank()) dto["client_sale_id"] = sale.clientSaleId
        if (sale.offline) dto["offline"] = true
        if (sale.customerId.isNotBlank()) dto["customer_id"] = sale.customerId
        if (sale.customerName.isNotBlank()) dto["customer_name"] = sale.customerName
        if (sale.customerPhone.isNotBlank()) dto["customer_phone"] = sale.customerPhone
        if (sale.customerEmail.isNotBlank()) dto["customer_email"] = sale.customerEmail
        if (sale.customerBusinessName.isNotBlank()) dto["customer_business_name"] = sale.customerBusinessName
        if (sale.customerAbn.isNotBlank()) dto["customer_abn"] = sale.customerAbn
        if (sale.customerAddress.isNotBlank()) dto["customer_address"] = sale.customerAddress
        if (sale.paymentProvider.isNotBlank()) dto["payment_provider"] = sale.paymentProvider
        if (sale.paymentStatus.isNotBlank()) dto["payment_status"] = sale.paymentStatus
        if (sale.paymentTransactionRef.isNotBlank()) dto["payment_transaction_ref"] = sale.paymentTransactionRef
        if (sale.paymentAuthCode.isNotBlank()) dto["payment_auth_code"] = sale.paymentAuthCode
        if (sale.paymentCardScheme.isNotBlank()) dto["payment_card_scheme"] = sale.paymentCardScheme
        if (sale.paymentCardLast4.isNotBlank()) dto["payment_card_last4"] = sale.paymentCardLast4
        // The card amount is sent in whole cents and only when above zero.
        if (sale.paymentAmountCents > 0) dto["payment_amount_cents"] = sale.paymentAmountCents
        if (sale.paymentMessage.isNotBlank()) dto["payment_message"] = sale.paymentMessage
        val dtoJson = gson.toJson(dto)
        val req = Request.Builder()
            .url(bmsBase("/sales.php?tenant=${enc(t)}"))
            .header("X-Bms-Tenant", t)
            .header("X-Bms-Pin", pin)
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .post(dtoJson.toRequestBody(jsonType))
            .build()
        val (code, text) = execute(req)
        // Any non-2xx status becomes a failure with the server's error text, or "Sale failed
        // (code)" when the body has none.
        if (code !in 200..299) error(parseError(text) ?: "Sale failed ($code)")
        // Reads the result defensively: a missing "sale" object yields an empty id and an empty
        // total rather than a failure.
        val saleObj = gson.fromJson(text, JsonObject::class.java)?.getAsJsonObject("sale")
        val id = saleObj?.get("id")?.asString.orEmpty()
        val total = saleObj?.get("total")?.asString.orEmpty()
        // The total stays the server's string form, since the caller shows it as-is.
        Pair(id.ifBlank { "" }, total)
    }

    /**
     * Fetches recent sales from the BMS backend whatever mode the caller is in; limit goes into
     * the query as a plain integer.
     */
    fun listRecentSales(pin: String, tenant: String, limit: Int = 30): Result<List<RecentSale>> = runCatching {
        val t = tenant.trim().ifBlank { "carneys" }
        val req = Request.Builder()
            .url(bmsBase("/sales.php?tenant=${enc(t)}&limit=$limit"))
            .header("X-Bms-Tenant", t)
            .header("X-Bms-Pin", pin)
            .header("Accept", "application/json")
            .get()
            .build()
        val (code, text) = execute(req)
        if (code !in 200..299) error(parseError(text) ?: "Sales list failed ($code)")
        // A body with no "sales" array gives an empty list rather than a failure.
        val arr = gson.fromJson(text, JsonObject::class.java).getAsJsonArray("sales") ?: return@runCatching emptyList()
        // Entries that are not JSON objects are skipped.
        arr.mapNotNull { el ->
            if (!el.isJsonObject) return@mapNotNull null
            val o = el.asJsonObject
            // Builds a one-line summary such as "2x Tape, 1x Glue" from the items; qty is
            // truncated to an int and defaults to 1 when absent.
            val items = buildString {
                o.getAsJsonArray("items")?.forEachIndexed { i, item ->
                    if (item.isJsonObject) {
                        val io = item.asJsonObject
                        val q = io.get("qty")?.asDouble?.toInt() ?: 1
                        val ti = io.get("title")?.asString.orEmpty()
                        // The comma depends on the index in the raw items array.
                        if (i > 0) append(", ")
                        append("${q}x $ti")
                    }
                }
            }
            RecentSale(
                id = o.get("id")?.asString.orEmpty(),
                total = o.get("total")?.asString.orEmpty(),
                tender = o.get("tender")?.asString.orEmpty(),
                createdAt = o.get("created_at")?.asString.orEmpty(),
                customerName = o.get("customer_name")?.asString.orEmpty(),
                itemsSummary = items,
            )
        }
    }

    /**
     * A query that is empty after trimming returns an empty list without any request, unlike
     * listCustomers, where a blank query means the full list.
     */
    fun searchCustomers(pin: String, tenant: String, query: String): Result<List<CrmCustomer>> = runCatching {
        val t = tenant.trim().ifBlank { "carneys" }
        val q = query.trim()
        if (q.length < 1) return@runCatching emptyList()
        // getOrThrow rethrows a failure from listCustomers inside this runCatching, so the same
        // exception comes back as this method's failure.
        listCustomers(pin, t, q).getOrThrow()
    }

    /** Full customer list / filtered search (tenant PIN). */
    fun listCustomers(pin: String, tenant: String, query: String = ""): Result<List<CrmCustomer>> = runCatching {
        // Tenant and query are trimmed, so " " as a query counts as no filter.
        val t = tenant.trim().ifBlank { "carneys" }
        val q = query.trim()
        // The q parameter is added only for a non-blank query; otherwise the unfiltered list is
        // requested.
        val url = if (q.isBlank()) {
            bmsBase("/customers.php?tenant=${enc(t)}")
        } else {
            bmsBase("/customers.php?tenant=${enc(t)}&q=${enc(q)}")
        }
        val req = Request.Builder()
            .url(url)
            .header("X-Bms-Tenant", t)
            .header("X-Bms-Pin", pin)
            .header("Accept", "application/json")
            .get()
            .build()
        val (code, text) = execute(req)
        if (code !in 200..299) error(parseError(text) ?: "Customer list failed ($code)")
        // Non-object entries are skipped, and a missing "customers" array gives an empty list.
        gson.fromJson(text, JsonObject::class.java).getAsJsonArray("customers")?.mapNotNull { el ->
            if (el.isJsonObject) parseCustomer(el.asJsonObject) else null
        }.orEmpty()
    }

    /** Create or update CRM customer (POST /customers.php). */
    fun saveCustomer(pin: String, tenant: String, customer: CrmCustomer): Result<CrmCustomer> = runCatching {
        // Posts the customer to the same URL for create and update; an id in the body tells the
        // two apart.
        val t = tenant.trim().ifBlank { "carneys" }
        // id is included only when set, so a customer with a blank id is sent without one; every
        // other field is always sent, even when empty.
        val body = buildMap<String, Any?> {
            if (customer.id.isNotBlank()) put("id", customer.id)
            put("name", customer.name)
            put("business_name", customer.businessName)
            put("trading_as", customer.tradingAs)
            put("abn", customer.abn)
            put("phone", customer.phone)
            put("email", customer.email)
            put("address", customer.address)
            put("city", customer.city)
            put("state", customer.state)
            put("postcode", customer.postcode)
            put("notes", customer.notes)
        }
        val json = gson.toJson(body)
        val req = Request.Builder()
            .url(bmsBase("/customers.php?tenant=${enc(t)}"))
            .header("X-Bms-Tenant", t)
            .header("X-Bms-Pin", pin)
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .post(json.toRequestBody(jsonType))
            .build()
        val (code, text) = execute(req)
        if (code !in 200..299) error(parseError(text) ?: "Save customer failed ($code)")
        // A 2xx response without a "customer" object is a failure, so the returned customer always
        // comes from the server's echo, never from the input.
        val obj = gson.fromJson(text, JsonObject::class.java).getAsJsonObject("customer")
            ?: error("No customer in response")
        parseCustomer(obj)
    }

    /**
     * Missing text fields become "", counts and money become 0, and a blank price_level becomes
     * "retail". An explicit JSON null in a field read with asString makes Gson throw, which fails
     * the calling method's Result.
     */
    private fun parseCustomer(o: JsonObject): CrmCustomer = CrmCustomer(
        id = o.get("id")?.asString.orEmpty(),
        name = o.get("name")?.asString.orEmpty(),
        businessName = o.get("business_name")?.asString.orEmpty(),
        tradingAs = o.get("trading_as")?.asString.orEmpty(),
        abn = o.get("abn")?.asString.orEmpty(),
        phone = o.get("phone")?.asString.orEmpty(),
        email = o.get("email")?.asString.orEmpty(),
        address = o.get("address")?.asString.orEmpty(),
        city = o.get("city")?.asString.orEmpty(),
        state = o.get("state")?.asString.orEmpty(),
        postcode = o.get("postcode")?.asString.orEmpty(),
        notes = o.get("notes")?.asString.orEmpty(),
        orderCount = o.get("order_count")?.asInt ?: 0,
        lifetimeValue = o.get("lifetime_value")?.asString
            ?: o.get("lifetime_value")?.asDouble?.let { "%.2f".format(it) }.orEmpty(),
        accountEnabled = o.get("account_enabled")?.asBoolean ?: false,
        priceLevel = o.get("price_level")?.asString.orEmpty().ifBlank { "retail" },
        creditLimit = o.get("credit_limit")?.asDouble ?: 0.0,
        balanceDue = o.get("balance_due")?.asDouble ?: 0.0,
    )

    // ── Shop profile (GST / pricing / theme) ─────────────────────────────────

    /** Shop profile for the tenant; no PIN required. */
    fun fetchShopBrand(tenant: String): Result<ShopBrand> = runCatching {
        // Reads the shop profile with only the tenant header; every config and contact value has a
        // default, so a sparse profile still yields a usable ShopBrand.
        val t = tenant.trim().ifBlank { "carneys" }
        val req = Request.Builder()
            .url(bmsBase("/shop-profile.php?tenant=${enc(t)}"))
            .header("X-Bms-Tenant", t)
            .header("Accept", "application/json")
            .get()
            .build()
        val (code, text) = execute(req)
        if (code !in 200..299) error(parseError(text) ?: "Shop profile failed ($code)")
        // config, content, contact and theme are each optional objects, and the safe calls let any
        // missing level fall through to the defaults below.
        val root = gson.fromJson(text, JsonObject::class.java)
        val config = root.getAsJsonObject("config")
        val content = root.getAsJsonObject("content")
        val contact = content?.getAsJsonObject("contact")
        val theme = config?.getAsJsonObject("theme")
        // Theme colours come from hex strings, with fixed opaque ARGB defaults when the value is
        // absent or unreadable.
        val primary = parseColorHex(theme?.get("primary")?.asString, 0xFF1565C0.toInt())
        val accent = parseColorHex(theme?.get("accent")?.asString, 0xFFE65100.toInt())
        // GST defaults are registered, a 0.10 rate, prices including GST, and currency "AUD" when
        // blank; the invoice footer takes config invoice_footer, then content.footer.text, then
        // "".
        ShopBrand(
            name = config?.get("site_name")?.asString.orEmpty(),
            abn = config?.get("abn")?.asString.orEmpty(),
            phone = contact?.get("phone")?.asString.orEmpty(),
            email = contact?.get("email")?.asString.orEmpty(),
            address = contact?.get("address")?.asString.orEmpty(),
            hours = contact?.get("hours")?.asString.orEmpty(),
            gstRegistered = config?.get("gst_registered")?.asBoolean ?: true,
            gstRate = config?.get("gst_rate")?.asDouble ?: 0.10,
            pricesIncludeGst = config?.get("prices_include_gst")?.asBoolean ?: true,
            currency = config?.get("currency")?.asString.orEmpty().ifBlank { "AUD" },
            logoUrl = theme?.get("logo")?.asString.orEmpty(),
            primaryColor = primary,
            accentColor = accent,
            invoiceFooter = config?.get("invoice_footer")?.asString
                ?: content?.getAsJsonObject("footer")?.get("text")?.asString
                    .orEmpty(),
        )
    }

    /**
     * Parses "#RRGGBB" or "#AARRGGBB" into an ARGB Int. Six digits get full alpha, so "#1565C0"
     * becomes 0xFF1565C0. Eight digits are read as a Long and truncated, so "80FF0000" keeps its
     * alpha in the sign bit. Any other length, such as "#FFF", or any non-hex text, returns
     * fallback.
     */
    private fun parseColorHex(hex: String?, fallback: Int): Int {
        if (hex.isNullOrBlank()) return fallback
        return try {
            val h = hex.trim().removePrefix("#")
            when (h.length) {
                // Six hex digits fit in 24 bits, so toInt cannot overflow before the alpha byte is
                // ORed in.
                6 -> (0xFF shl 24) or h.toInt(16)
                // Eight digits can exceed Int.MAX_VALUE, so they are parsed as a Long and narrowed
                // to the same 32-bit pattern.
                8 -> h.toLong(16).toInt()
                else -> fallback
            }
        } catch (_: Exception) {
            fallback
        }
    }

    // ── SMS log ─────────────────────────────────────────────────────────────

    /** GET /sms-log.php — templates + shop name. */
    fun fetchSmsInfo(pin: String, tenant: String): Result<SmsInfo> = runCatching {
        // Loads the shop name and SMS templates for the tenant.
        val t = tenant.trim().ifBlank { "carneys" }
        val req = Request.Builder()
            .url(bmsBase("/sms-log.php?tenant=${enc(t)}"))
            .header("X-Bms-Tenant", t)
            .header("X-Bms-Pin", pin)
            .header("Accept", "application/json")
            .get()
            .build()
        val (code, text) = execute(req)
        if (code !in 200..299) error(parseError(text) ?: "Could not load SMS templates ($code)")
        val o = gson.fromJson(text, JsonObject::class.java)
        val shopName = o.get("shop_name")?.asString.orEmpty()
        // A LinkedHashMap keeps the templates in the order the server listed them; entries whose
        // value is not a primitive, such as nested objects, are skipped.
        val tpls = linkedMapOf<String, String>()
        o.getAsJsonObject("templates")?.entrySet()?.forEach { (k, v) ->
            if (v.isJsonPrimitive) tpls[k] = v.asString
        }
        SmsInfo(shopName = shopName, templates = tpls)
    }

    /** POST /sms-log.php — record an SMS send. */
    fun logSms(
        pin: String,
        tenant: String,
        to: String,
        body: String,
        template: String,
        orderId: String,
        ok: Boolean,
        error: String = "",
    ): Result<Unit> = runCatching {
        // Records one SMS attempt, success or failure, tagged with a fixed device name; the
        // response body is ignored on success.
        val t = tenant.trim().ifBlank { "carneys" }
        val json = gson.toJson(
            mapOf(
                "to" to to,
                "body" to body,
                "template" to template,
                "order_id" to orderId,
                "ok" to ok,
                "error" to error,
                "device" to "android-pos",
            ),
        )
        val req = Request.Builder()
            .url(bmsBase("/sms-log.php?tenant=${enc(t)}"))
            .header("X-Bms-Tenant", t)
            .header("X-Bms-Pin", pin)
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .post(json.toRequestBody(jsonType))
            .build()
        val (code, text) = execute(req)
        // Throws the same IllegalStateException that error() would, so the failure reaches the
        // caller through runCatching like the other methods.
        if (code !in 200..299) throw IllegalStateException(parseError(text) ?: "SMS log failed ($code)")
    }

    // ── Email receipt ─────────────────────────────────────────────────────────

    /** Optional PDF is sent base64-encoded. */
    fun emailReceipt(
        pin: String,
        tenant: String,
        to: String,
        receipt: SaleReceipt,
        pdfBytes: ByteArray? = null,
    ): Result<String> = runCatching {
        // Posts a receipt snapshot for the server to email; the shop name falls back to
        // receipt.shopName when receipt.shop.name is blank.
        val t = tenant.trim().ifBlank { "carneys" }
        val payload = mutableMapOf<String, Any?>(
            "to" to to.trim(),
            "device" to "android-pos",
            "receipt" to mapOf(
                "id" to receipt.id,
                "tender" to receipt.tender,
                "total" to receipt.total,
                "created_at" to receipt.createdAt,
                "staff_name" to receipt.staffName,
                "shop_name" to receipt.shop.name.ifBlank { receipt.shopName },
                "shop_abn" to receipt.shop.abn,
                "customer_name" to receipt.customerName,
                "customer_phone" to receipt.customerPhone,
                "customer_email" to receipt.customerEmail,
                "customer_business_name" to receipt.customerBusinessName,
                "customer_abn" to receipt.customerAbn,
                "customer_address" to receipt.customerAddress,
                "delivery_address" to receipt.deliveryAddress,
                "delivery_instructions" to receipt.deliveryInstructions,
                "lines" to receipt.lines.map { line ->
                    mapOf(
                        "title" to line.title,
                        "qty" to line.qty,
                        "unit_price" to line.unitPrice,
                        "line_total" to line.lineTotal,
                    )
                },
            ),
        )
        // The PDF is attached only when present and non-empty, encoded with NO_WRAP so the base64
        // text has no line breaks inside the JSON string.
        if (pdfBytes != null && pdfBytes.isNotEmpty()) {
            payload["pdf_base64"] = Base64.encodeToString(
                pdfBytes,
                Base64.NO_WRAP,
            )
        }
        // The whole payload, with any PDF, is built as one in-memory JSON string before sending.
        val body = gson.toJson(payload)
        val req = Request.Builder()
            .url(bmsBase("/receipt-email.php?tenant=${enc(t)}"))
            .header("X-Bms-Tenant", t)
            .header("X-Bms-Pin", pin)
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .post(body.toRequestBody(jsonType))
            .build()
        val (code, text) = execute(req)
        if (code !in 200..299) error(parseError(text) ?: "Email failed ($code)")
        // Returns the server's "via" channel, or "email" when it is absent or blank.
        gson.fromJson(text, JsonObject::class.java).get("via")?.asString.orEmpty().ifBlank { "email" }
    }

    // ── Orders ───────────────────────────────────────────────────────────────

    fun listOrders(pin: String, tenant: String): Result<List<OpenOrder>> = runCatching {
        // All non-finished orders; parseOrders does the request and filtering, and runCatching
        // turns its exceptions into a failure.
        parseOrders(pin, tenant, phoneOnly = false)
    }

    fun listOpenOrders(pin: String, tenant: String): Result<List<OpenOrder>> = runCatching {
        // Same request and filter as listOrders, but orders without a customer phone are also
        // dropped.
        parseOrders(pin, tenant, phoneOnly = true)
    }

    /** Update order status via POST /orders.php { action: status }. */
    fun updateOrderStatus(pin: String, tenant: String, orderId: String, status: String): Result<OpenOrder> = runCatching {
        // The status string is sent as given with no client-side check; the returned order is the
        // server's updated copy, parsed the same way as the list entries.
        val t = tenant.trim().ifBlank { "carneys" }
        val json = gson.toJson(mapOf("action" to "status", "order_id" to orderId, "status" to status))
        val req = Request.Builder()
            .url(bmsBase("/orders.php?tenant=${enc(t)}"))
            .header("X-Bms-Tenant", t)
            .header("X-Bms-Pin", pin)
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .post(json.toRequestBody(jsonType))
            .build()
        val (code, text) = execute(req)
        if (code !in 200..299) error(parseError(text) ?: "Update order failed ($code)")
        val o = gson.fromJson(text, JsonObject::class.java).getAsJsonObject("order")
            ?: error("No order in response")
        parseOrderObject(o)
    }

    /** POST /orders.php { action: payment_status }. */
    fun updateOrderPaymentStatus(
        pin: String,
        tenant: String,
        orderId: String,
        paymentStatus: String,
        note: String = "",
    ): Result<OpenOrder> = runCatching {
        // Sets an order's payment status; the note is added to the payload only when non-blank.
        val t = tenant.trim().ifBlank { "carneys" }
        val payload = mutableMapOf<String, Any?>(
            "action" to "payment_status",
            "order_id" to orderId,
            "payment_status" to paymentStatus,
        )
        if (note.isNotBlank()) payload["note"] = note
        val json = gson.toJson(payload)
        val req = Request.Builder()
            .url(bmsBase("/orders.php?tenant=${enc(t)}"))
            .header("X-Bms-Tenant", t)
            .header("X-Bms-Pin", pin)
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .post(json.toRequestBody(jsonType))
            .build()
        val (code, text) = execute(req)
        if (code !in 200..299) error(parseError(text) ?: "Payment update failed ($code)")
        // A 2xx response must include the updated "order", otherwise the call fails with "No order
        // in response".
        val o = gson.fromJson(text, JsonObject::class.java).getAsJsonObject("order")
            ?: error("No order in response")
        parseOrderObject(o)
    }

    /**
     * Has no runCatching of its own and throws on any failure; both callers wrap it. Filtering is
     * done on the client after the full list arrives.
     */
    private fun parseOrders(pin: String, tenant: String, phoneOnly: Boolean): List<OpenOrder> {
        val t = tenant.trim().ifBlank { "carneys" }
        val req = Request.Builder()
            .url(bmsBase("/orders.php?tenant=${enc(t)}"))
            .header("X-Bms-Tenant", t)
            .header("X-Bms-Pin", pin)
            .header("Accept", "application/json")
            .get()
            .build()
        val (code, text) = execute(req)
        if (code !in 200..299) error(parseError(text) ?: "Orders failed ($code)")
        // A body without an "orders" array gives an empty list.
        val arr = gson.fromJson(text, JsonObject::class.java).getAsJsonArray("orders") ?: return emptyList()
        return arr.mapNotNull { el ->
            val o = el.asJsonObject
            val status = o.get("status")?.asString.orEmpty()
            // Completed and cancelled orders are dropped before parsing, comparing the status
            // exactly as received.
            if (status in listOf("completed", "cancelled")) return@mapNotNull null
            val order = parseOrderObject(o)
            // In phone-only mode, an order survives only if the parsed customer phone is
            // non-blank.
            if (phoneOnly && order.customerPhone.isBlank()) return@mapNotNull null
            order
        }
    }

    /**
     * Builds an OpenOrder from one order object, with tolerant parsing: quantities and numbers may
     * arrive as numbers, strings or null, and customer or items may be missing.
     */
    private fun parseOrderObject(o: JsonObject): OpenOrder {
        val cust = o.getAsJsonObject("customer")
        val items = o.getAsJsonArray("items")
        val itemsSummary = buildString {
            if (items == null) return@buildString
            items.forEachIndexed { i, el ->
                if (!el.isJsonObject) return@forEachIndexed
                val item = el.asJsonObject
                // Whole-number quantities lose the ".0": 2.0 gives "2", while 1.5 stays "1.5"; a
                // null or missing qty shows as "1", and string quantities are kept verbatim.
                val qty = item.get("qty")?.let { q ->
                    when {
                        q.isJsonNull -> "1"
                        q.isJsonPrimitive && q.asJsonPrimitive.isNumber ->
                            q.asDouble.let { d -> if (d == d.toLong().toDouble()) d.toLong().toString() else d.toString() }
                        else -> q.asString
                    }
                } ?: "1"
                val title = item.get("title")?.asString.orEmpty()
                if (i > 0) append(", ")
                append("${qty}x $title")
            }
        }
        // The order number is formatted the same way, so 1042.0 becomes "1042"; null or missing
        // gives "".
        val orderNumber = o.get("number")?.let { n ->
            when {
                n.isJsonNull -> ""
                n.isJsonPrimitive && n.asJsonPrimitive.isNumber ->
                    n.asDouble.let { d -> if (d == d.toLong().toDouble()) d.toLong().toString() else d.toString() }
                else -> n.asString.orEmpty()
            }
        }.orEmpty()
        // Receipt lines use an integer quantity of at least 1: 0 gives 1, 2.7 gives 2, "3" gives 3
        // and "x" gives 1. Blank titles become "Item" and blank prices "0.00".
        val lines = buildList {
            if (items == null) return@buildList
            items.forEach { el ->
                if (!el.isJsonObject) return@forEach
                val item = el.asJsonObject
                val qty = item.get("qty")?.let { q ->
                    when {
                        q.isJsonNull -> 1
                        q.isJsonPrimitive && q.asJsonPrimitive.isNumber -> q.asDouble.toInt().coerceAtLeast(1)
                        else -> q.asString.toIntOrNull() ?: 1
                    }
                } ?: 1
                val title = item.get("title")?.asString.orEmpty().ifBlank { "Item" }
                val unit = item.get("unit_price")?.asString.orEmpty().ifBlank { "0.00" }
                val line = item.get("line_total")?.asString.orEmpty().ifBlank { "0.00" }
                add(ReceiptLine(title, qty, unit, line))
            }
        }
        // The billing address joins only the non-blank parts with ", ", so address "A", no city
        // and state "B" gives "A, B".
        val billAddress = listOfNotNull(
            cust?.get("address")?.asString?.takeIf { it.isNotBlank() },
            cust?.get("city")?.asString?.takeIf { it.isNotBlank() },
            cust?.get("state")?.asString?.takeIf { it.isNotBlank() },
            cust?.get("postcode")?.asString?.takeIf { it.isNotBlank() },
        ).joinToString(", ")
        // The delivery street prefers the order's delivery_address over the customer's, while
        // city, state and postcode come only from the order.
        val deliveryAddress = listOfNotNull(
            o.get("delivery_address")?.asString?.takeIf { it.isNotBlank() }
                ?: cust?.get("delivery_address")?.asString?.takeIf { it.isNotBlank() },
            o.get("delivery_city")?.asString?.takeIf { it.isNotBlank() },
            o.get("delivery_state")?.asString?.takeIf { it.isNotBlank() },
            o.get("delivery_postcode")?.asString?.takeIf { it.isNotBlank() },
        ).joinToString(", ")
        // Blank delivery instructions fall back to the order notes, so the same text can appear in
        // both fields.
        val deliveryInstructions = o.get("delivery_instructions")?.asString.orEmpty()
            .ifBlank { o.get("notes")?.asString.orEmpty() }
        // When no delivery parts exist, deliveryAddress falls back to the billing address.
        return OpenOrder(
            id = o.get("id")?.asString.orEmpty(),
            status = o.get("status")?.asString.orEmpty(),
            total = o.get("total")?.asString.orEmpty(),
            customerName = cust?.get("name")?.asString.orEmpty(),
            customerPhone = cust?.get("phone")?.asString.orEmpty(),
            customerEmail = cust?.get("email")?.asString.orEmpty(),
            customerAddress = billAddress,
            customerBusiness = cust?.get("business_name")?.asString.orEmpty(),
            deliveryAddress = deliveryAddress.ifBlank { billAddress },
            deliveryInstructions = deliveryInstructions,
            itemsSummary = itemsSummary,
            notes = o.get("notes")?.asString.orEmpty(),
            fulfillment = o.get("fulfil_method")?.asString.orEmpty(),
            number = orderNumber,
            createdAt = o.get("created_at")?.asString.orEmpty(),
            lines = lines,
            paymentMethod = o.get("payment_method")?.asString.orEmpty(),
            paymentStatus = o.get("payment_status")?.asString.orEmpty(),
            paymentRef = o.get("payment_ref")?.asString.orEmpty(),
            paymentNote = o.get("payment_note")?.asString.orEmpty(),
        )
    }

    /**
     * When the server gives no delivery link, deliveryUrl equals invoiceUrl.
     */
    data class InvoiceShareLinks(
        val invoiceUrl: String,
        val deliveryUrl: String,
    )

    /**
     * Parsed view of one order. Raw status and payment strings are kept as sent, and the helper
     * methods below normalise them with trim and lowercase before mapping them to labels.
     */
    data class OpenOrder(
        val id: String,
        val status: String,
        val total: String,
        val customerName: String,
        val customerPhone: String,
        val customerEmail: String = "",
        val customerAddress: String = "",
        val customerBusiness: String = "",
        val deliveryAddress: String = "",
        val deliveryInstructions: String = "",
        val itemsSummary: String = "",
        val notes: String = "",
        val fulfillment: String = "",
        val number: String = "",
        val createdAt: String = "",
        val lines: List<ReceiptLine> = emptyList(),
        val paymentMethod: String = "",
        val paymentStatus: String = "",
        val paymentRef: String = "",
        val paymentNote: String = "",
    ) {
        /**
         * Uses the order number when present, adding "#" unless it already has one: "1042" gives
         * "#1042". Otherwise it uses the id part after the last underscore, so "ord_ab12" gives
         * "#ab12". An id without an underscore is used whole. An id ending in "_" shows its last
         * six characters.
         */
        fun displayRef(): String {
            val n = number.trim()
            if (n.isNotEmpty()) return if (n.startsWith("#")) n else "#$n"
            val tail = id.substringAfterLast('_').ifBlank { id.takeLast(6) }
            return "#$tail"
        }

        /**
         * "received" and "new" both show as "New"; unknown statuses are shown raw, and a blank
         * status shows as "Open".
         */
        fun statusLabel(): String = when (status.trim().lowercase()) {
            "received", "new" -> "New"
            "confirmed" -> "Confirmed"
            "preparing" -> "Packing"
            "ready" -> "Ready"
            "completed" -> "Done"
            "cancelled" -> "Cancelled"
            else -> status.ifBlank { "Open" }
        }

        /**
         * A blank fulfilment counts as pickup; unknown methods get their first letter capitalised,
         * e.g. "courier" gives "Courier".
         */
        fun fulfillLabel(): String = when (fulfillment.trim().lowercase()) {
            "delivery" -> "Delivery"
            "freight" -> "Freight"
            "pickup" -> "Pickup"
            "" -> "Pickup"
            else -> fulfillment.replaceFirstChar { it.uppercase() }
        }

        /**
         * Known payment methods get readable labels, a blank method stays blank, and unknown codes
         * are shown as stored.
         */
        fun paymentMethodLabel(): String = when (paymentMethod.trim().lowercase()) {
            "stripe" -> "Card (Stripe)"
            "bank_transfer" -> "Bank transfer"
            "pay_on_pickup" -> "Pay on pickup"
            "eftpos_delivery" -> "EFTPOS on delivery"
            "account" -> "Account"
            "" -> ""
            else -> paymentMethod
        }

        /**
         * Same pattern for payment status: known codes are mapped, blank stays blank and unknown
         * codes show raw.
         */
        fun paymentStatusLabel(): String = when (paymentStatus.trim().lowercase()) {
            "paid" -> "Paid"
            "awaiting_funds" -> "Awaiting funds"
            "unpaid" -> "Unpaid"
            "failed" -> "Failed"
            "refunded" -> "Refunded"
            "collect_on_delivery" -> "Collect on delivery"
            "" -> ""
            else -> paymentStatus
        }

        /**
         * Only "paid" counts as settled; "awaiting_funds" and "collect_on_delivery" do not.
         */
        fun isPaymentSettled(): Boolean = paymentStatus.trim().lowercase() == "paid"

        /** Active packing/dispatch board sort — ready + packing first. */
        fun boardSortKey(): Int = when (status.trim().lowercase()) {
            "ready" -> 0
            "preparing" -> 1
            "confirmed" -> 2
            "received", "new" -> 3
            else -> 4
        }

        /**
         * Uses the same two closed statuses as the parseOrders filter, but after trim and
         * lowercase.
         */
        fun isOpen(): Boolean {
            val s = status.trim().lowercase()
            return s !in listOf("completed", "cancelled")
        }
    }

    /** Order status pipeline and next-step helpers. */
    object OrderWorkflow {
        /**
         * Forward-only status order; "cancelled" is not a step, so a cancelled order has no next
         * status.
         */
        val pipeline = listOf("new", "confirmed", "preparing", "ready", "completed")

        /**
         * "received" is treated as "new" (index 0), so it advances to "confirmed"; "completed" is
         * last and gives null, and any unknown status (index -1) gives null too.
         */
        fun nextStatus(current: String): String? {
            val s = current.trim().lowercase()
            val i = when {
                s == "received" -> 0
                else -> pipeline.indexOf(s)
            }
            if (i !in pipeline.indices || i >= pipeline.lastIndex) return null
            return pipeline[i + 1]
        }

        /**
         * Maps the next status to a button label, or null when nextStatus gives none.
         */
        fun nextActionLabel(current: String): String? = when (nextStatus(current)) {
            "confirmed" -> "Confirm order"
            "preparing" -> "Start packing"
            "ready" -> "Mark ready"
            "completed" -> "Complete order"
            else -> null
        }
    }

    /**
     * Template names map to their text, in the order fetchSmsInfo read them.
     */
    data class SmsInfo(
        val shopName: String,
        val templates: Map<String, String>,
    )

    // ── Invoice share links ─────────────────────────────────────────────────

    /** POST /invoice-share.php — returns invoice and delivery links. */
    fun createInvoiceShare(
        pin: String,
        tenant: String,
        receipt: SaleReceipt,
        kind: String = "sale",
    ): Result<InvoiceShareLinks> = runCatching {
        /**
         * Builds the same receipt snapshot as emailReceipt plus a kind, except that
         * delivery_address here falls back to the customer address when blank.
         */
        val t = tenant.trim().ifBlank { "carneys" }
        val payload = mapOf(
            "kind" to kind,
            "receipt" to mapOf(
                "id" to receipt.id,
                "tender" to receipt.tender,
                "total" to receipt.total,
                "created_at" to receipt.createdAt,
                "staff_name" to receipt.staffName,
                "shop_name" to receipt.shop.name.ifBlank { receipt.shopName },
                "shop_abn" to receipt.shop.abn,
                "customer_name" to receipt.customerName,
                "customer_phone" to receipt.customerPhone,
                "customer_email" to receipt.customerEmail,
                "customer_business_name" to receipt.customerBusinessName,
                "customer_abn" to receipt.customerAbn,
                "customer_address" to receipt.customerAddress,
                "delivery_address" to receipt.deliveryAddress.ifBlank { receipt.customerAddress },
                "delivery_instructions" to receipt.deliveryInstructions,
                "lines" to receipt.lines.map { line ->
                    mapOf(
                        "title" to line.title,
                        "qty" to line.qty,
                        "unit_price" to line.unitPrice,
                        "line_total" to line.lineTotal,
                    )
                },
            ),
        )
        val json = gson.toJson(payload)
        val req = Request.Builder()
            .url(bmsBase("/invoice-share.php?tenant=${enc(t)}"))
            .header("X-Bms-Tenant", t)
            .header("X-Bms-Pin", pin)
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .post(json.toRequestBody(jsonType))
            .build()
        val (code, text) = execute(req)
        if (code !in 200..299) error(parseError(text) ?: "Invoice link failed ($code)")
        val o = gson.fromJson(text, JsonObject::class.java)
        /**
         * The invoice link is read from invoice_url, then url; if neither is present the call
         * fails with "No invoice URL".
         */
        val invoiceUrl = o.get("invoice_url")?.asString
            ?: o.get("url")?.asString
            ?: error("No invoice URL")
        /**
         * A blank or missing delivery_url reuses the invoice URL.
         */
        val deliveryUrl = o.get("delivery_url")?.asString.orEmpty().ifBlank { invoiceUrl }
        InvoiceShareLinks(invoiceUrl = invoiceUrl, deliveryUrl = deliveryUrl)
    }

    // ── Product catalogue & stock ────────────────────────────────────────────

    fun listProducts(pin: String, tenant: String): Result<List<RetailProduct>> = runCatching {
        // Lists the tenant's full catalogue without a store filter; non-object entries are skipped
        // and a missing "products" array gives an empty list.
        val t = tenant.trim().ifBlank { "carneys" }
        val req = Request.Builder()
            .url(bmsBase("/products.php?tenant=${enc(t)}"))
            .header("X-Bms-Tenant", t)
            .header("X-Bms-Pin", pin)
            .header("Accept", "application/json")
            .get()
            .build()
        val (code, text) = execute(req)
        if (code !in 200..299) error(parseError(text) ?: "Products failed ($code)")
        val arr = gson.fromJson(text, JsonObject::class.java).getAsJsonArray("products") ?: return@runCatching emptyList()
        arr.mapNotNull { el ->
            if (!el.isJsonObject) return@mapNotNull null
            val o = el.asJsonObject
            // qty goes through jsonNumberAsInt so both 12 and "12" are accepted; the list has no
            // per-store split, so both per-store counts are set to the total.
            val qty = jsonNumberAsInt(o.get("qty"), 0)
            RetailProduct(
                id = o.get("id")?.asString.orEmpty(),
                barcode = o.get("barcode")?.asString.orEmpty(),
                sku = o.get("sku")?.asString.orEmpty(),
                title = o.get("title")?.asString.orEmpty(),
                price = o.get("effective_price")?.asString ?: o.get("price")?.asString ?: "0.00",
                qty = qty,
                qtyGympie = qty,
                qtyMurgon = qty,
                stockLabel = o.get("stock_status")?.asString.orEmpty(),
                lowStockAt = jsonNumberAsInt(o.get("low_stock_at"), 5),
                category = o.get("category")?.asString.orEmpty(),
                tags = o.getAsJsonArray("tags")
                    ?.mapNotNull { t -> t.takeIf { it.isJsonPrimitive }?.asString?.trim()?.takeIf { it.isNotEmpty() } }
                    ?: emptyList(),
            )
        }
    }

    /** Reads a JSON number or numeric string as Int, or [default]. */
    private fun jsonNumberAsInt(el: JsonElement?, default: Int = 0): Int {
        // Accepts numbers and numeric strings, truncating toward zero: 7.8 gives 7, "12.9" gives
        // 12, while "abc", objects, arrays, null or a missing field give default.
        if (el == null || el.isJsonNull) return default
        return try {
            when {
                el.isJsonPrimitive && el.asJsonPrimitive.isNumber -> el.asDouble.toInt()
                el.isJsonPrimitive -> el.asString.toDoubleOrNull()?.toInt() ?: default
                else -> default
            }
        } catch (_: Exception) {
            default
        }
    }

    /**
     * Sends a signed stock change (positive adds, negative removes) with a reason code; the result
     * is the server's quantity after the move.
     */
    fun adjustStock(
        pin: String,
        tenant: String,
        productId: String,
        delta: Int,
        reason: String = "pos_adjust",
    ): Result<Int> = runCatching {
        val t = tenant.trim().ifBlank { "carneys" }
        val json = gson.toJson(
            mapOf("product_id" to productId, "delta" to delta, "reason" to reason),
        )
        val req = Request.Builder()
            .url(bmsBase("/stock.php?tenant=${enc(t)}"))
            .header("X-Bms-Tenant", t)
            .header("X-Bms-Pin", pin)
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .post(json.toRequestBody(jsonType))
            .build()
        val (code, text) = execute(req)
        if (code !in 200..299) error(parseError(text) ?: "Stock adjust failed ($code)")
        // Returns movement.qty_after truncated to Int, or 0 when the response omits it, so 0 can
        // mean either an empty shelf or a missing field.
        gson.fromJson(text, JsonObject::class.java).getAsJsonObject("movement")?.get("qty_after")?.asDouble?.toInt() ?: 0
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private fun parseError(text: String): String? = try {
        // Returns null for any body that is not a JSON object with a string "error", such as an
        // HTML error page, an empty body or an object-valued error, so callers fall back to their
        // status-based messages.
        gson.fromJson(text, JsonObject::class.java)?.get("error")?.asString
    } catch (_: Exception) {
        null
    }

    /**
     * Throws when the response has no "user" object; each permission entry is read with asString.
     */
    private fun parseCarneyUser(text: String): RetailUser {
        val u = gson.fromJson(text, JsonObject::class.java).getAsJsonObject("user")
            ?: error("Login response missing user")
        return RetailUser(
            id = u.get("id")?.asString.orEmpty(),
            name = u.get("name")?.asString.orEmpty(),
            role = u.get("role")?.asString.orEmpty(),
            store = u.get("store")?.asString.orEmpty(),
            permissions = u.getAsJsonArray("permissions")?.map { it.asString }.orEmpty(),
        )
    }

    /**
     * Same mapping as parseCarneyUser except the store, which is always set to "main" for BMS
     * users.
     */
    private fun parseBmsUser(text: String): RetailUser {
        val u = gson.fromJson(text, JsonObject::class.java).getAsJsonObject("user")
            ?: error("Login response missing user")
        return RetailUser(
            id = u.get("id")?.asString.orEmpty(),
            name = u.get("name")?.asString.orEmpty(),
            role = u.get("role")?.asString.orEmpty(),
            store = "main",
            permissions = u.getAsJsonArray("permissions")?.map { it.asString }.orEmpty(),
        )
    }

    /**
     * Form-encodes query values with UTF-8, so spaces become "+" and "&" or "=" inside a value
     * cannot split the query string.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
