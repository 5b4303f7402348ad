package store.mixapps.retail.pos.payments

/** Placeholder for integrated providers; purchases always report NEEDS_SETUP. */
class IntegratedStubTerminal(
  override val kind: PaymentProviderKind,
  private val partnerHint: String
) : PaymentTerminal {

  override fun readinessLabel(config: PaymentConfig): String {
    // Either id alone counts as saved credentials, the same test PaymentConfig.display uses for
    // "not paired yet".
    val hasMerchant = config.merchantId.isNotBlank() || config.terminalId.isNotBlank()
    return if (hasMerchant) {
      "Credentials saved — SDK not wired yet (use Manual for live sales)"
    } else {
      "Not paired — need merchant account + $partnerHint"
    }
  }

  /**
   * Always NEEDS_SETUP, yet amountCents still echoes the request, so callers must check status
   * before treating money as taken.
   */
  override suspend fun purchase(config: PaymentConfig, request: PaymentRequest): PaymentResult =
    PaymentResult(
      status = PaymentStatus.NEEDS_SETUP,
      providerId = kind.id,
      amountCents = request.amountCents,
      message = "${kind.title} integration is reserved. Until pairing is complete, switch provider to Manual (any EFTPOS) or Simulate (demo). Setup: $partnerHint"
    )
}
