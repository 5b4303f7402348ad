/*
 * Updates an order's payment status through the view model's api, taking pin and tenant from the
 * session and passing the Result through unchanged.
 */
package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.data.PosSession
import store.mixapps.retail.pos.data.RetailApi

internal fun setOrderPaymentStatusResult(
    viewModel: PosViewModel,
    session: PosSession,
    orderId: String,
    clean: String,
): Result<RetailApi.OpenOrder> =
        viewModel.api.updateOrderPaymentStatus(session.pin, session.tenant, orderId, clean)
