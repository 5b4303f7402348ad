/*
 * Builds a printer config from the entered values, saves it to the printer store, then puts it
 * into the UI state with a confirmation message.
 */
package store.mixapps.retail.pos.ui

import kotlinx.coroutines.flow.update

import store.mixapps.retail.pos.print.NetworkPrinter
import store.mixapps.retail.pos.print.PrinterConfig

internal suspend fun savePrinterSettings(
    model: PosViewModel,
    host: String,
    port: Int,
    label: String,
    language: NetworkPrinter.Language,
) {
    val cfg = PrinterConfig(host, port, label, language)
    // Saved before the state update, so if save throws, the state keeps its old printer and
    // message.
    model.printerStore.save(cfg)
    model._state.update {
        it.copy(printer = cfg, message = "Printer saved: ${cfg.display()}", showPrinter = false)
    }
}
