/*
 * Sets out what each payment provider must implement, namely purchase and readiness text. Refund
 * has a default that returns an ERROR result tagged with the provider's id.
 */
package store.mixapps.retail.pos.payments

interface PaymentTerminal {
    val kind: PaymentProviderKind

    suspend fun purchase(config: PaymentConfig, request: PaymentRequest): PaymentResult

    fun readinessLabel(config: PaymentConfig): String

    suspend fun refund(
        config: PaymentConfig,
        request: PaymentRequest,
        originalRef: String
    ): PaymentResult = PaymentResult(
        status = PaymentStatus.ERROR,
        providerId = kind.id,
        amountCents = request.amountCents,
        message = "Refunds not enabled for ${kind.title} yet"
    )
}
