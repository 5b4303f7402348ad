/*
 * Returns the printers that NetworkPrinter.findPrinters reports, using the view model's
 * application as context.
 */
package store.mixapps.retail.pos.ui

import android.app.Application
import store.mixapps.retail.pos.print.NetworkPrinter

internal suspend fun PosViewModel.findPrintersOnLanList(): List<NetworkPrinter.FoundPrinter> {
    return NetworkPrinter.findPrinters(getApplication<Application>())
}
