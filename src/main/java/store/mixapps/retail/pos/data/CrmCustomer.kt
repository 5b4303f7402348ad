/*
 * Holds a customer record in which every field has a default, and builds a one-line label from its
 * non-blank parts.
 */
package store.mixapps.retail.pos.data

data class CrmCustomer(
    val id: String = "",
    val name: String = "",
    val businessName: String = "",
    val tradingAs: String = "",
    val abn: String = "",
    val phone: String = "",
    val email: String = "",
    val address: String = "",
    val city: String = "",
    val state: String = "",
    val postcode: String = "",
    val notes: String = "",
    val orderCount: Int = 0,
    val lifetimeValue: String = "",
    val accountEnabled: Boolean = false,
    val priceLevel: String = "retail",
    val creditLimit: Double = 0.0,
    val balanceDue: Double = 0.0,
) {
    /** Single-line label summarising the customer. */
    fun displayLabel(): String {
        // Uses name if set, then businessName, then "Customer" when both are blank or whitespace.
        val left = name.ifBlank { businessName.ifBlank { "Customer" } }
        return buildString {
            append(left)
            // Adds businessName only when name came first, so it never shows twice; name "Ann"
            // with "Acme" gives "Ann · Acme".
            if (businessName.isNotBlank() && name.isNotBlank()) append(" · $businessName")
            if (phone.isNotBlank()) append(" · $phone")
            if (abn.isNotBlank()) append(" · ABN $abn")
            if (accountEnabled) append(" · ACCOUNT")
            // The match ignores case, so "Trade" also adds the tag.
            if (priceLevel.equals("trade", ignoreCase = true)) append(" · TRADE")
        }
    }
}
