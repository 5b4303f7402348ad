package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.print.NetworkPrinter

/** Probes the printer at the given host. */
suspend fun testPrinterLanguageProbe(host: String) = NetworkPrinter.probe(host)
