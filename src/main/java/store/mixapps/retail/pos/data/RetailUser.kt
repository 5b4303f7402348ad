/*
 * Holds a signed-in user's role and permission list and answers access checks from them; a "*"
 * permission passes every check that goes through can.
 */
package store.mixapps.retail.pos.data

data class RetailUser(
    val id: String = "",
    val name: String = "",
    val role: String = "",
    val store: String = "",
    val permissions: List<String> = emptyList(),
) {
    fun can(perm: String): Boolean =
        permissions.contains("*") || permissions.contains(perm)

    fun canRunPos(mode: BackendMode): Boolean = when (mode) {
        // CARNEY mode looks for run_pos directly, so "*" does not grant it; an owner passes only
        // when the permission list is empty, and the role must match case exactly.
        BackendMode.CARNEY -> permissions.contains("run_pos") || (permissions.isEmpty() && role == "owner")
        BackendMode.BMS -> can("pos.sell") || role.equals("owner", ignoreCase = true)
    }

    /** Device hardware settings. */
    fun canManageHardware(): Boolean =
        can("settings.manage") || can("*") || role.trim().lowercase() in setOf(
            "owner", "manager", "admin", "administrator",
        )

    /** Create/send customer SMS campaigns. */
    fun canSendMarketingSms(): Boolean =
        can("settings.manage") || can("reports.view") || can("*") ||
            role.trim().lowercase() in setOf(
                "owner", "manager", "admin", "administrator",
            )

    /** Human-readable role. */
    fun roleLabel(): String = role.trim().ifBlank { "staff" }.replaceFirstChar {
        // A blank role shows as "Staff", and "manager" becomes "Manager".
        if (it.isLowerCase()) it.titlecase() else it.toString()
    }
}
