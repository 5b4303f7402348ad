/*
 * Lists the two backends a session can target; CARNEY is the session default.
 */
package store.mixapps.retail.pos.data

enum class BackendMode {
    CARNEY,

    BMS,
}
