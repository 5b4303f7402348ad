package store.mixapps.retail.pos.ui

import kotlinx.coroutines.flow.update

import store.mixapps.retail.pos.print.NetworkPrinter
import store.mixapps.retail.pos.print.PrinterConfig

/**
 * Saves the printer config with the confirmed working language and marks the
 * printer as ready in the UI state.
 */
suspend fun PosViewModel.saveWorkingLanguage(
    host: String, port: Int, label: String, proven: NetworkPrinter.Language
) {
    // Persist first: if saving throws, the state is never marked ready.
    val saved = PrinterConfig(host, port, label, proven).also { printerStore.save(it) }
    // One update clears busy and closes the picker together.
    _state.update {
        it.copy(
            printer = saved, printerDraftLanguage = proven, printerBusy = false, printerAwaitingPick = false,
            message = "Printer ready (${proven.title}). One-tap print on receipts."
        )
    }
}
