/*
 * Moves an order to the ready status through api, skipping the request when the order is already
 * ready.
 */
package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.data.PosSession
import store.mixapps.retail.pos.data.RetailApi

internal suspend fun PosViewModel.markReadyAndTextResult(
    order: RetailApi.OpenOrder,
    session: PosSession,
): Result<RetailApi.OpenOrder> {
    // Trimming and lowercasing make " Ready " match too, so the order is returned as a success
    // without a request.
    val normalizedStatus = order.status.trim().lowercase()
    return if (normalizedStatus == "ready") {
        Result.success(order)
    } else {
        api.updateOrderStatus(session.pin, session.tenant, order.id, "ready")
    }
}
