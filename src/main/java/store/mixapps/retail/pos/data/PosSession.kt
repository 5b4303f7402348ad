/*
 * Holds one register session's state; by default the store is "gympie", the backend is CARNEY and
 * there is no user.
 */
package store.mixapps.retail.pos.data

data class PosSession(
    val pin: String = "",
    val store: String = "gympie",
    val registerId: String = "",
    val user: RetailUser? = null,
    val backend: BackendMode = BackendMode.CARNEY,
    val tenant: String = "",
)
