/*
 * Queues sales in the local database while offline and uploads them later, one at a time in the
 * order the DAO's all() returns them. syncAll parses each stored JSON payload through
 * parsePayload, saleFromJson and parseLines into a SaleRequest, a backend and a tenant, then posts
 * it. A successful upload deletes the row; the first failure records the attempt and ends the run.
 * Payloads that cannot be read, or that have no usable lines, are deleted without being posted.
 * The JSON helpers accept both camelCase and snake_case keys and turn missing or wrong-typed
 * values into defaults instead of throwing.
 */
package store.mixapps.retail.pos.sync

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import store.mixapps.retail.pos.data.BackendMode
import store.mixapps.retail.pos.data.RetailApi
import store.mixapps.retail.pos.data.SaleLineRequest
import store.mixapps.retail.pos.data.SaleRequest
import store.mixapps.retail.pos.db.AppDatabase
import store.mixapps.retail.pos.db.PendingSaleEntity

class SaleSync(
    private val db: AppDatabase,
    private val api: RetailApi = RetailApi(),
    private val gson: Gson = Gson(),
) {
    suspend fun pendingCount(): Int = db.pendingSaleDao().count()

    /**
     * This reads the first row returned by all(), so it is the oldest only if that DAO query
     * orders by age; an empty queue or a null error gives "".
     */
    suspend fun oldestPendingError(): String =
        db.pendingSaleDao().all().firstOrNull()?.lastError.orEmpty()

    suspend fun queueSale(entity: PendingSaleEntity) { db.pendingSaleDao().insert(entity) }

    /**
     * Returns how many sales were uploaded in this run, how many rows remain, and the last error,
     * which stays "" when nothing went wrong. Example: with three queued sales where the first
     * posts and the second fails, the result is SyncResult(1, 2, message) and the third is never
     * tried.
     */
    suspend fun syncAll(): SyncResult {
        var synced = 0
        var lastError = ""
        // The queue is read once, so rows inserted during the loop wait for the next call.
        val pending = db.pendingSaleDao().all()
        for (item in pending) {
            val parsed = parsePayload(item.payloadJson)
            if (parsed == null) {
                lastError = "Corrupt offline sale (could not read cart) — removed"
                db.pendingSaleDao().delete(item)
                continue
            }
            val (sale, backend, tenant) = parsed
            if (sale.lines.isEmpty()) {
                lastError = "Offline sale had no line items — removed"
                db.pendingSaleDao().delete(item)
                continue
            }
            val pin = item.pin.orEmpty()
            // The store saved on the row takes priority; the store inside the payload is used only
            // when the row's value is blank.
            val store = item.store.orEmpty().ifBlank { sale.store }
            // getOrThrow inside runCatching means both an exception and a failed Result from
            // postSale end up as a failed result here.
            val result = runCatching {
                api.postSale(backend, pin, store, tenant, sale).getOrThrow()
            }
            if (result.isSuccess) {
                db.pendingSaleDao().delete(item)
                synced++
            } else {
                lastError = humanError(result.exceptionOrNull())
                // The row stays queued with its attempt count raised by one and the error text
                // saved, which oldestPendingError reads later.
                db.pendingSaleDao().markAttempt(item.localId, item.attempts + 1, lastError)
                // Stop at the first failed upload; the remaining sales stay queued.
                break
            }
        }
        // The remaining count is queried again rather than computed, so corrupt rows that were
        // deleted and rows added in the meantime are both reflected.
        val remaining = db.pendingSaleDao().count()
        return SyncResult(synced, remaining, lastError)
    }

    /**
     * Checks are substring matches in order, and the first match wins. A null throwable gives
     * "Sync failed", a blank message gives the exception's simple class name, and any other
     * message is cut to 160 characters.
     */
    private fun humanError(t: Throwable?): String {
        val raw = t?.message.orEmpty()
        return when {
            raw.contains("Parameter specified as non-null is null", ignoreCase = true) ->
                "Offline sale data had a blank field (fixed in app — tap Sync again after update)"
            raw.contains("Unable to resolve host", ignoreCase = true) ->
                "No internet — check Starlink / Wi‑Fi"
            raw.contains("timeout", ignoreCase = true) ->
                "Server timed out — try Sync again"
            raw.isBlank() -> t?.javaClass?.simpleName ?: "Sync failed"
            else -> raw.take(160)
        }
    }

    // Accepts either a wrapper object {"sale", "backend", "tenant"} or a bare sale object.
    private fun parsePayload(json: String): Triple<SaleRequest, BackendMode, String>? {
        // Any exception, including malformed JSON, returns null, which syncAll treats as a corrupt
        // sale and deletes.
        return try {
            val root = gson.fromJson(json, JsonElement::class.java) ?: return null
            if (root.isJsonObject && root.asJsonObject.has("sale")) {
                val obj = root.asJsonObject
                val sale = saleFromJson(obj.get("sale")) ?: return null
                // Any value other than "BMS" (ignoring case), including a missing field, selects
                // CARNEY.
                val backend = when (obj.get("backend")?.asStringSafe()?.uppercase()) {
                    "BMS" -> BackendMode.BMS
                    else -> BackendMode.CARNEY
                }
                val tenant = obj.get("tenant")?.asStringSafe().orEmpty()
                Triple(sale, backend, tenant)
            } else if (root.isJsonObject) {
                // A bare sale object with no wrapper always gets CARNEY and an empty tenant.
                val sale = saleFromJson(root) ?: return null
                Triple(sale, BackendMode.CARNEY, "")
            } else null
        } catch (_: Exception) { null }
    }

    private fun saleFromJson(el: JsonElement?): SaleRequest? {
        if (el == null || !el.isJsonObject) return null
        val o = el.asJsonObject
        // The "lines" and "items" arrays are joined, so a payload that has both keeps every entry
        // from each, duplicates included.
        val lines = parseLines(o.get("lines")) + parseLines(o.get("items"))
        // Payment falls back from "payment" to "tender" and then to "cash".
        val payment = o.stringField("payment").ifBlank { o.stringField("tender").ifBlank { "cash" } }
        // Each field tries the camelCase key first and the snake_case key when that is blank.
        // paymentAmountCents uses the snake_case value whenever the camelCase value is zero or
        // below, so 0 and 1250 give 1250.
        return SaleRequest(
            store = o.stringField("store"),
            channel = o.stringField("channel").ifBlank { "pos" },
            payment = payment,
            register_id = o.stringField("register_id").ifBlank { o.stringField("registerId") },
            lines = lines,
            customerId = o.stringField("customerId").ifBlank { o.stringField("customer_id") },
            customerName = o.stringField("customerName").ifBlank { o.stringField("customer_name") },
            customerPhone = o.stringField("customerPhone").ifBlank { o.stringField("customer_phone") },
            customerEmail = o.stringField("customerEmail").ifBlank { o.stringField("customer_email") },
            customerBusinessName = o.stringField("customerBusinessName").ifBlank { o.stringField("customer_business_name") },
            customerAbn = o.stringField("customerAbn").ifBlank { o.stringField("customer_abn") },
            customerAddress = o.stringField("customerAddress").ifBlank { o.stringField("customer_address") },
            clientSaleId = o.stringField("clientSaleId").ifBlank { o.stringField("client_sale_id") },
            offline = o.get("offline")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false,
            paymentProvider = o.stringField("paymentProvider").ifBlank { o.stringField("payment_provider") },
            paymentStatus = o.stringField("paymentStatus").ifBlank { o.stringField("payment_status") },
            paymentTransactionRef = o.stringField("paymentTransactionRef").ifBlank { o.stringField("payment_transaction_ref") },
            paymentAuthCode = o.stringField("paymentAuthCode").ifBlank { o.stringField("payment_auth_code") },
            paymentCardScheme = o.stringField("paymentCardScheme").ifBlank { o.stringField("payment_card_scheme") },
            paymentCardLast4 = o.stringField("paymentCardLast4").ifBlank { o.stringField("payment_card_last4") },
            paymentAmountCents = o.longField("paymentAmountCents").takeIf { it > 0 }
                ?: o.longField("payment_amount_cents"),
            paymentMessage = o.stringField("paymentMessage").ifBlank { o.stringField("payment_message") },
        )
    }

    /**
     * Entries that are not objects, or that have neither a barcode nor a productId, are skipped. A
     * quantity that is missing, zero or negative becomes 1.
     */
    private fun parseLines(el: JsonElement?): List<SaleLineRequest> {
        if (el == null || el.isJsonNull || !el.isJsonArray) return emptyList()
        val out = mutableListOf<SaleLineRequest>()
        for (child in el.asJsonArray) {
            if (!child.isJsonObject) continue
            val lo = child.asJsonObject
            val barcode = lo.stringField("barcode")
            val productId = lo.stringField("productId").ifBlank { lo.stringField("product_id") }
            val qty = lo.intField("qty").coerceAtLeast(1)
            if (barcode.isBlank() && productId.isBlank()) continue
            // Each id fills in for the other when blank, so {"barcode":"","product_id":"P9"}
            // produces a barcode of P9 and a productId of P9.
            val best = barcode.ifBlank { productId }
            val pid = productId.ifBlank { barcode }
            out.add(SaleLineRequest(barcode = best, qty = qty, productId = pid))
        }
        return out
    }

    /**
     * A missing key, a JSON null, an object or an array all give "".
     */
    private fun JsonObject.stringField(key: String): String {
        val el = get(key) ?: return ""
        return el.asStringSafe().orEmpty()
    }

    private fun JsonObject.intField(key: String): Int {
        return try {
            val el = get(key) ?: return 0
            if (el.isJsonNull) return 0
            if (!el.isJsonPrimitive) return 0
            // Numeric strings are parsed, so "3" gives 3, while "2.5" fails toIntOrNull and gives
            // 0, which parseLines then raises to a quantity of 1.
            if (el.asJsonPrimitive.isNumber) el.asInt else el.asString.toIntOrNull() ?: 0
        } catch (_: Exception) { 0 }
    }

    private fun JsonObject.longField(key: String): Long {
        return try {
            val el = get(key) ?: return 0L
            if (el.isJsonNull) return 0L
            if (!el.isJsonPrimitive) return 0L
            // Follows the same rules as intField, but as a Long, so "1250" gives 1250 and an
            // unparseable string gives 0.
            if (el.asJsonPrimitive.isNumber) el.asLong else el.asString.toLongOrNull() ?: 0L
        } catch (_: Exception) { 0L }
    }

    /**
     * Number and boolean primitives come back as their text, for example true becomes "true"; JSON
     * nulls, objects and arrays give null.
     */
    private fun JsonElement.asStringSafe(): String? {
        return try {
            if (isJsonNull) return null
            if (isJsonPrimitive) asString else null
        } catch (_: Exception) { null }
    }
}
