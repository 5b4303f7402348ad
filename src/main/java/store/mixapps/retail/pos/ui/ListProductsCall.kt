/*
 * Fetches the product list from model.api.listProducts with the session's pin and tenant,
 * returning the api's Result unchanged.
 */
package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.data.PosSession
import store.mixapps.retail.pos.data.RetailProduct

internal class ListProductsCall(
    private val model: PosViewModel,
    private val session: PosSession,
) {
    suspend operator fun invoke(): Result<List<RetailProduct>> =
        model.api.listProducts(session.pin, session.tenant)
}
