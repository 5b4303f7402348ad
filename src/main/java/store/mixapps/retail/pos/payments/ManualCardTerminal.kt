package store.mixapps.retail.pos.payments

/** Staff takes the card on their own EFTPOS, then confirms on the tablet. */
class ManualCardTerminal : PaymentTerminal {
  override val kind = PaymentProviderKind.MANUAL

  override fun readinessLabel(config: PaymentConfig): String =
    "Use any standalone EFTPOS — staff confirms Approved on tablet"

  /**
   * Reports APPROVED at once with an empty authCode; the card is charged on separate EFTPOS, so
   * the sale rests on staff confirming that result.
   */
  override suspend fun purchase(config: PaymentConfig, request: PaymentRequest): PaymentResult =
    PaymentResult(
      status = PaymentStatus.APPROVED,
      providerId = kind.id,
      amountCents = request.amountCents,
      authCode = "",
      message = "Awaiting staff confirmation"
    )
}
