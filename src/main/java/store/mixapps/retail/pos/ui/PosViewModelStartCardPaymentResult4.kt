package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.payments.PaymentConfig
import store.mixapps.retail.pos.payments.PaymentRequest
import store.mixapps.retail.pos.payments.PaymentResult
import store.mixapps.retail.pos.payments.PaymentTerminal

/**
 * Same purchase call as startCardPaymentResult; the PaymentResult comes back without any change.
 */
internal suspend fun startCardPaymentResult4(
    terminal: PaymentTerminal,
    config: PaymentConfig,
    request: PaymentRequest,
): PaymentResult = terminal.purchase(config, request)
