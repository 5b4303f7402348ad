package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.print.NetworkPrinter

/** Probes the printer at the given host. */
suspend fun testPrinterAutoProbe(host: String) = NetworkPrinter.probe(host)
