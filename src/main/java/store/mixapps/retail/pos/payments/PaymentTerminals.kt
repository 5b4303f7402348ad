/*
 * Maps a provider kind to its terminal implementation. Each terminal is created once with this
 * object and is reused on every lookup. The four integrated providers share one stub class and
 * differ only by their kind and setup hint.
 */
package store.mixapps.retail.pos.payments

object PaymentTerminals {
    private val manual = ManualCardTerminal()
    private val simulate = SimulatedCardTerminal()
    private val tyro = IntegratedStubTerminal(
        PaymentProviderKind.TYRO,
        "Tyro merchant + Cloud API / terminal pair"
    )
    private val linkly = IntegratedStubTerminal(
        PaymentProviderKind.LINKLY,
        "Linkly/Worldline site + API key"
    )
    private val windcave = IntegratedStubTerminal(
        PaymentProviderKind.WINDCAVE,
        "Windcave REST/Tupelo credentials"
    )
    private val shift4 = IntegratedStubTerminal(
        PaymentProviderKind.SHIFT4,
        "Shift4 SmartConnect merchant"
    )

    /**
     * This when has no else branch, so a new kind without its own branch here will not compile.
     */
    fun forKind(kind: PaymentProviderKind): PaymentTerminal = when (kind) {
        PaymentProviderKind.MANUAL -> manual
        PaymentProviderKind.SIMULATE -> simulate
        PaymentProviderKind.TYRO -> tyro
        PaymentProviderKind.LINKLY -> linkly
        PaymentProviderKind.WINDCAVE -> windcave
        PaymentProviderKind.SHIFT4 -> shift4
    }
}
