package store.mixapps.retail.pos.ui

import store.mixapps.retail.pos.print.NetworkPrinter

/** Single-language test print; returns the result. */
suspend fun testPrinterLanguageResult(
    host: String,
    port: Int,
    lang: NetworkPrinter.Language,
) = NetworkPrinter.testOnce(host, port, lang)
