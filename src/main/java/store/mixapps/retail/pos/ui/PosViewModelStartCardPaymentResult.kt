/*
 * Starts a card purchase on the given PaymentTerminal with config and request, suspending until
 * the PaymentResult arrives and returning it unchanged, with no view model involved.
 */
package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.payments.PaymentConfig
import store.mixapps.retail.pos.payments.PaymentRequest
import store.mixapps.retail.pos.payments.PaymentResult
import store.mixapps.retail.pos.payments.PaymentTerminal

internal suspend fun startCardPaymentResult(
    terminal: PaymentTerminal,
    config: PaymentConfig,
    request: PaymentRequest,
): PaymentResult = terminal.purchase(config, request)
