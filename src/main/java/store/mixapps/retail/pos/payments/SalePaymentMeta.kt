/*
 * Holds a flat copy of one payment outcome, with empty-string or zero defaults for every field;
 * the from factory fills it from a PaymentResult field by field.
 */
package store.mixapps.retail.pos.payments

data class SalePaymentMeta(
  val provider: String = "",
  val status: String = "",
  val transactionRef: String = "",
  val authCode: String = "",
  val cardScheme: String = "",
  val cardLast4: String = "",
  val amountCents: Long = 0L,
  val message: String = ""
) {
  companion object {
    /**
     * The status enum is kept by its name in lower case, so APPROVED is stored as approved.
     */
    fun from(result: PaymentResult): SalePaymentMeta =
      SalePaymentMeta(
        provider = result.providerId,
        status = result.status.name.lowercase(),
        transactionRef = result.transactionRef,
        authCode = result.authCode,
        cardScheme = result.cardScheme,
        cardLast4 = result.cardLast4,
        amountCents = result.amountCents,
        message = result.message
      )
  }
}
