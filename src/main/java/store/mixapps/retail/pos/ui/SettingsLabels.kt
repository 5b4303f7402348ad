package store.mixapps.retail.pos.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import store.mixapps.retail.pos.data.RetailApi
import store.mixapps.retail.pos.payments.PaymentProviderKind
import store.mixapps.retail.pos.print.NetworkPrinter

// Labels of PrinterSettingsContent's chips and buttons.

@Composable
fun PaymentProviderChipLabel(kind: PaymentProviderKind) = Text(kind.title)

@Composable
fun PaymentSaveButtonLabel() = Text("Save payment terminal")

@Composable
fun LanguageChipLabel(lang: NetworkPrinter.Language) = Text(lang.title)

@Composable
fun FindPrintersButtonLabel(state: PosUiState) =
    Text(if (state.printerBusy) "Working…" else "Find printers on Wi‑Fi")

@Composable
fun FoundPrinterButtonLabel(p: NetworkPrinter.FoundPrinter) = Text(p.label())

@Composable
fun AutoTestButtonLabel(state: PosUiState) = Text(if (state.printerBusy) "Testing…" else "Auto test")

@Composable
fun PclTestButtonLabel() = Text("Test PCL")

@Composable
fun TextCheckButtonLabel() = Text("Test plain text")

@Composable
fun TextPickButtonLabel() = Text("${NetworkPrinter.Language.TEXT.title} worked")

@Composable
fun PclPickButtonLabel() = Text("${NetworkPrinter.Language.PCL.title} worked")

@Composable
fun SavePrinterDraftButtonLabel() = Text("Save printer")

@Composable
fun CancelPrintQueueButtonLabel() = Text("Cancel print queue")

@Composable
fun ClearPrinterButtonLabel() = Text("Clear printer")

// Labels of SmsScreenContent.

@Composable
fun SmsScreenSentNote(onDone: () -> Unit) = Column(Modifier.padding(14.dp)) {
    Text("Back from Messages — tap Done if the SMS went out.", style = MaterialTheme.typography.bodyMedium)
    TextButton(onClick = onDone) { Text("Done") }
}

@Composable
fun SmsScreenOrderLabel(o: RetailApi.OpenOrder) =
    Text("${o.displayRef()} · ${o.customerName.ifBlank { "Customer" }} · ${o.customerPhone}")

@Composable
fun SmsScreenBodyLabel(campaign: Boolean) =
    Text(if (campaign) "Campaign message ({name}, {shop})" else "Message")

@Composable
fun SmsScreenSendLabel(state: PosUiState, campaign: Boolean, selectedCount: Int) = Text(
    when {
        state.busy -> "Sending…"
        campaign -> "Send to $selectedCount selected"
        else -> "Send via SIM"
    },
)
