/*
 * Holds a network printer's host, port, label and language, with a readiness check and display
 * text.
 */
package store.mixapps.retail.pos.print

data class PrinterConfig(
    val host: String = "",
    val port: Int = 9100,
    val label: String = "",
    val language: NetworkPrinter.Language = NetworkPrinter.Language.PCL,
) {
    /**
     * A blank host or port 0 counts as unconfigured.
     */
    val isConfigured: Boolean get() = host.isNotBlank() && port in 1..65535

    fun display(): String = when {
        host.isBlank() -> "No printer set"
        label.isNotBlank() -> "$label ($host · ${language.title})"
        else -> "$host · ${language.title}"
    }
}
