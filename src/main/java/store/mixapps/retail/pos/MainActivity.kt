package store.mixapps.retail.pos

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import java.io.FileOutputStream
import kotlinx.coroutines.launch
import store.mixapps.retail.pos.ui.MiXRetailPosTheme
import store.mixapps.retail.pos.ui.PosApp
import store.mixapps.retail.pos.ui.PosViewModel

class MainActivity : ComponentActivity() {
    private val model: PosViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MiXRetailPosTheme { PosApp(model) } }
        lifecycleScope.launch { model.printRequests.collect { (pdf, name) -> openPrint(pdf, name) } }
    }

    override fun onResume() {
        super.onResume()
        model.onAppResumed()
    }

    /** Android's print screen for ready-made PDF bytes. */
    private fun openPrint(pdf: ByteArray, jobName: String) {
        val adapter = object : PrintDocumentAdapter() {
            override fun onLayout(
                old: PrintAttributes?, new: PrintAttributes?, cancel: CancellationSignal?,
                callback: LayoutResultCallback, extras: Bundle?,
            ) {
                val info = PrintDocumentInfo.Builder("$jobName.pdf")
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build()
                callback.onLayoutFinished(info, old != new)
            }

            override fun onWrite(
                pages: Array<out PageRange>?, destination: ParcelFileDescriptor, cancel: CancellationSignal?,
                callback: WriteResultCallback,
            ) {
                FileOutputStream(destination.fileDescriptor).use { it.write(pdf) }
                callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
            }
        }
        (getSystemService(Context.PRINT_SERVICE) as PrintManager).print(jobName, adapter, null)
    }
}
