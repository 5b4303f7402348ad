/*
 * Implements a payment terminal that approves every purchase at once for the requested amount,
 * returning a fixed auth code, scheme and card digits with a clock-based reference.
 */
package store.mixapps.retail.pos.payments

class SimulatedCardTerminal : PaymentTerminal {
  override val kind: PaymentProviderKind = PaymentProviderKind.SIMULATE

  override fun readinessLabel(config: PaymentConfig) = "Demo only — no real money moves"

  override suspend fun purchase(config: PaymentConfig, request: PaymentRequest): PaymentResult {
    // The reference number is the millisecond clock modulo one billion, so it has at most nine
    // digits and repeats over time.
    val ref = "SIM-${System.currentTimeMillis() % 1_000_000_000}"
    return PaymentResult(
      status = PaymentStatus.APPROVED,
      providerId = kind.id,
      amountCents = request.amountCents,
      transactionRef = ref,
      authCode = "SIMOK",
      cardScheme = "demo",
      cardLast4 = "0000",
      message = "Simulated approval"
    )
  }
}
