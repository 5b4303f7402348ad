/*
 * Payment providers, each with a stored id, a display title and an integrated flag.
 */
package store.mixapps.retail.pos.payments

enum class PaymentProviderKind(val id: String, val title: String, val integrated: Boolean) {
  MANUAL("manual", "Manual (any EFTPOS)", false),
  SIMULATE("simulate", "Demo simulate", false),
  TYRO("tyro", "Tyro (integrated)", true),
  LINKLY("linkly", "Linkly / Worldline", true),
  WINDCAVE("windcave", "Windcave", true),
  SHIFT4("shift4", "Shift4 / Smartpay", true);

  companion object {
    fun fromId(raw: String?): PaymentProviderKind {
      // Trimming and lowercasing lets " Tyro " match tyro; null, blank or unknown ids fall back to
      // MANUAL.
      val clean = raw.orEmpty().trim().lowercase()
      return values().firstOrNull { it.id == clean } ?: MANUAL
    }
  }
}
