package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.print.NetworkPrinter

/** Clear the printer's job queue. */
suspend fun cancelPrinterQueueResult(host: String): Result<String> =
    NetworkPrinter.cancelQueue(host)
