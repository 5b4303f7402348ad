package store.mixapps.retail.pos.payments

/**
 * Per-terminal payment settings. Manual works with any EFTPOS; integrated providers
 * show as not paired until a merchant or terminal id is set.
 */
data class PaymentConfig(
  val provider: PaymentProviderKind = PaymentProviderKind.MANUAL,
  val merchantId: String = "",
  val terminalId: String = "",
  val host: String = "",
  val port: Int = 0,
  val notes: String = ""
) {
  fun display(): String =
    buildString {
      append(provider.title)
      // Only one id is shown and TID wins, e.g. Windcave with merchantId "M1" and terminalId "T7"
      // gives "Windcave · TID T7".
      when {
        terminalId.isNotBlank() -> append(" · TID ").append(terminalId)
        merchantId.isNotBlank() -> append(" · mid ").append(merchantId)
      }
      // Non-integrated providers never get this suffix.
      if (provider.integrated && merchantId.isBlank() && terminalId.isBlank()) {
        append(" · not paired yet")
      }
    }
}
