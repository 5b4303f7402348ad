/*
 * Holds the outcome of one card payment attempt, including its status, amount in cents and
 * provider details. Helper members derive whether it was approved and build a short receipt line
 * from these fields.
 */
package store.mixapps.retail.pos.payments

data class PaymentResult(
    val status: PaymentStatus,
    val providerId: String = PaymentProviderKind.MANUAL.id,
    val amountCents: Long = 0,
    val transactionRef: String = "",
    val authCode: String = "",
    val cardScheme: String = "",
    val cardLast4: String = "",
    val message: String = "",
    val rawProviderCode: String = ""
) {
    val approved: Boolean get() = status == PaymentStatus.APPROVED

    fun tenderLabel(): String = when (status) {
        PaymentStatus.APPROVED -> "card"
        else -> "card"
    }

    /**
     * Appends only the non-blank fields, each after " · ". For example, scheme "visa", last4
     * "4242" and ref "T1" give "Card · VISA · 4242 · ref T1", and all-blank fields give just
     * "Card".
     */
    fun receiptNote(): String = buildString {
        append("Card")
        if (cardScheme.isNotBlank()) append(" · ${cardScheme.uppercase()}")
        if (cardLast4.isNotBlank()) append(" · $cardLast4")
        if (transactionRef.isNotBlank()) append(" · ref $transactionRef")
        if (authCode.isNotBlank()) append(" · auth $authCode")
    }
}
