/*
 * A charge held in whole cents, with dollar helpers for display and for input.
 */
package store.mixapps.retail.pos.payments

data class PaymentRequest(
  val amountCents: Long,
  val currency: String = "AUD",
  val reference: String = "",
  val registerId: String = "",
  val staffName: String = ""
) {
  val amountDollars: Double get() = amountCents / 100.0
  fun amountLabel(): String = "$%.2f".format(amountDollars)

  companion object {
    // Rounding matters because 19.99 times 100 can land just under 1999, which truncation would
    // turn into 1998 cents; negative amounts clamp to 0.
    fun fromDollars(amount: Double, reference: String = "", registerId: String = "", staffName: String = "") =
      PaymentRequest(
        amountCents = Math.round(amount * 100.0).coerceAtLeast(0L),
        reference = reference,
        registerId = registerId,
        staffName = staffName
      )
  }
}
