package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.print.NetworkPrinter

/** Test print with automatic language selection; returns the result. */
suspend fun testPrinterAutoResult(host: String, port: Int) =
    NetworkPrinter.testAuto(host, port)
