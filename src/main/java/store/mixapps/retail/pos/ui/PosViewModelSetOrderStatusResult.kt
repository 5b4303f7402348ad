/*
 * Updates an order's status through the view model's api with the session's pin and tenant,
 * returning the OpenOrder Result as is.
 */
package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.data.PosSession
import store.mixapps.retail.pos.data.RetailApi

internal fun setOrderStatusResult(
    viewModel: PosViewModel,
    session: PosSession,
    orderId: String,
    clean: String,
): Result<RetailApi.OpenOrder> =
        viewModel.api.updateOrderStatus(session.pin, session.tenant, orderId, clean)
