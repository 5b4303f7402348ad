/*
 * Fetches a tenant's shop brand through api, passing its Result back unchanged.
 */
package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.data.ShopBrand

internal suspend fun PosViewModel.loadShopBrandResult(tenant: String): Result<ShopBrand> {
    return api.fetchShopBrand(tenant)
}
