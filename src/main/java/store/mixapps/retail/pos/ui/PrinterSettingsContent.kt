/*
 * Renders a settings screen as one vertically scrolling Compose column with three parts: scanner
 * guidance, a card payment section and a network printer section. The class holds a PosUiState
 * snapshot and a set of callbacks. Every input and chip shows a draft value from that state and
 * reports edits upward through a callback, so the screen keeps no data of its own beyond scroll
 * positions. Committed settings (paymentConfig, printer) are shown next to the drafts. Printer
 * actions are gated on printerBusy, a non-blank draft host and printerAwaitingPick.
 */
package store.mixapps.retail.pos.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import store.mixapps.retail.pos.payments.PaymentProviderKind
import store.mixapps.retail.pos.payments.PaymentTerminals
import store.mixapps.retail.pos.print.NetworkPrinter

/**
 * Every control forwards to one of these callbacks. The screen reads data only through state, so
 * an edit appears only once the caller supplies a state that holds the new draft value.
 */
class PrinterSettingsContent(
    private val state: PosUiState,
    private val onPaymentMerchant: (String) -> Unit,
    private val onPaymentTerminal: (String) -> Unit,
    private val onPaymentNotes: (String) -> Unit,
    private val onSavePayment: () -> Unit,
    private val onHost: (String) -> Unit,
    private val onPort: (String) -> Unit,
    private val onLabel: (String) -> Unit,
    private val onFind: () -> Unit,
    private val onTestAuto: () -> Unit,
    private val onSave: () -> Unit,
    private val onCancelQueue: () -> Unit,
    private val onClear: () -> Unit,
    private val onPaymentProvider: (PaymentProviderKind) -> Unit,
    private val onLanguage: (NetworkPrinter.Language) -> Unit,
    private val onSelectFound: (NetworkPrinter.FoundPrinter) -> Unit,
    private val onTestPcl: () -> Unit,
    private val onTestText: () -> Unit,
    private val onConfirmLanguage: (NetworkPrinter.Language) -> Unit,
) {

    /**
     * Declared without the operator modifier, so callers must write invoke(...) explicitly rather
     * than calling the instance like a function.
     */
    @Composable
    fun invoke(padding: PaddingValues) {
    // The outer padding is applied before fillMaxSize and verticalScroll, so both paddings sit
    // outside the scrolled area. The remembered scroll state keeps the position across
    // recompositions.
    Column(
        modifier = Modifier
            .padding(padding)
            .padding(16.dp)
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Barcode scanners", style = MaterialTheme.typography.titleMedium)
        Text(
            "Most shop scanners (Bluetooth or USB) act as a keyboard: pair in Android Settings → " +
                "Connected devices, then tap Scan / barcode on the sell screen and scan. " +
                "No special “scanner app” is required (unlike printers). Wi‑Fi “network” scanners are rare — prefer Bluetooth HID. " +
                "Camera scan is built-in as a fallback.",
            style = MaterialTheme.typography.bodyMedium,
        )

        Text("EFTPOS / card", style = MaterialTheme.typography.titleMedium)
        Text(
            "No single API covers every Australian terminal. Default is Manual (any brand — staff confirm). " +
                "Integrated slots (Tyro, Linkly, Windcave, Shift4) are reserved until a merchant is paired.",
            style = MaterialTheme.typography.bodyMedium,
        )
        // Shows the committed paymentConfig, not the draft being edited below.
        Text(
            "Active: ${state.paymentConfig.display()}",
            style = MaterialTheme.typography.titleSmall,
        )
        // The terminal helper is chosen from the draft provider, not the saved one, so the
        // readiness text follows chip taps at once.
        val draftHw = PaymentTerminals.forKind(state.paymentDraftProvider)
        // The readiness text is computed on a copy of the saved config with the four draft fields
        // laid over it. Any other config fields keep their saved values. If the saved provider is
        // Manual and the draft is another kind, the label judges that other kind with the draft
        // merchant and terminal IDs.
        Text(
            draftHw.readinessLabel(
                state.paymentConfig.copy(
                    provider = state.paymentDraftProvider,
                    merchantId = state.paymentDraftMerchantId,
                    terminalId = state.paymentDraftTerminalId,
                    notes = state.paymentDraftNotes,
                ),
            ),
            style = MaterialTheme.typography.bodySmall,
        )
        // Horizontal scroll keeps chips that overflow the screen width reachable instead of
        // clipping them.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One chip per enum entry, in declaration order. A chip is selected by equality with
            // the draft provider, so at most one is highlighted.
            PaymentProviderKind.entries.forEach { kind ->
                FilterChip(
                    selected = state.paymentDraftProvider == kind,
                    onClick = { onPaymentProvider(kind) },
                    label = { PaymentProviderChipLabel(kind) },
                )
            }
        }
        // These fields are controlled: the value comes from state, so typed text shows only after
        // the callback updates the draft.
        OutlinedTextField(
            value = state.paymentDraftMerchantId,
            onValueChange = onPaymentMerchant,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Merchant ID") },
            singleLine = true,
        )
        OutlinedTextField(
            value = state.paymentDraftTerminalId,
            onValueChange = onPaymentTerminal,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Terminal ID") },
            singleLine = true,
        )
        // Unlike the ID fields, notes are not singleLine, so line breaks are allowed; minLines 2
        // only sets the starting height.
        OutlinedTextField(
            value = state.paymentDraftNotes,
            onValueChange = onPaymentNotes,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Notes") },
            minLines = 2,
        )
        // Always enabled. Nothing here checks the drafts before onSavePayment runs.
        Button(
            onClick = onSavePayment,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
        ) { PaymentSaveButtonLabel() }

        Text("Printer", style = MaterialTheme.typography.titleMedium)
        Text(
            "Day-to-day printing uses Android’s print screen + manufacturer print services " +
                "(same path as Chrome/Gmail). Optional: direct LAN IP tests below for " +
                "advanced setups only.",
            style = MaterialTheme.typography.bodyLarge,
        )
        Text(
            "If Brother appears but Epson does not on the print sheet:\n" +
                "1) Same Wi‑Fi as the tablet (not guest / IoT VLAN).\n" +
                "2) Install “Epson Print Enabler” (or Epson iPrint) from Play Store, then " +
                "Settings → Connected devices → Connection preferences → Printing → turn it on.\n" +
                "3) Or Default Print Service → add printer / scan.\n" +
                "4) “Find printers on Wi‑Fi” below finds LAN IPs for advanced tests — sale receipts still use Android print, not raw 9100.",
            style = MaterialTheme.typography.bodyMedium,
        )
        // The committed printer, shown separately from the draft host, port and label fields
        // below.
        Text(
            "Current: ${state.printer.display()}",
            style = MaterialTheme.typography.titleSmall,
        )

        OutlinedTextField(
            value = state.printerDraftHost,
            onValueChange = onHost,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Printer IP") },
            placeholder = { Text("IP address") },
            singleLine = true,
        )
        // Port stays a String. The number keyboard is only a hint and does not filter input, so
        // non-digit text can still reach onPort.
        OutlinedTextField(
            value = state.printerDraftPort,
            onValueChange = onPort,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Port") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )
        OutlinedTextField(
            value = state.printerDraftLabel,
            onValueChange = onLabel,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Label") },
            singleLine = true,
        )

        // The language chips follow the same pattern as the provider chips, matching against
        // printerDraftLanguage.
        Text("Language", style = MaterialTheme.typography.labelLarge)
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            NetworkPrinter.Language.entries.forEach { lang ->
                FilterChip(
                    selected = state.printerDraftLanguage == lang,
                    onClick = { onLanguage(lang) },
                    label = { LanguageChipLabel(lang) },
                )
            }
        }

        // Disabled while printerBusy, so a second search cannot start while one is running. The
        // label receives the whole state.
        Button(
            onClick = onFind,
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.printerBusy,
        ) { FindPrintersButtonLabel(state) }

        // One button per found printer, in list order. An empty list renders nothing here.
        state.printerFound.forEach { p ->
            OutlinedButton(
                onClick = { onSelectFound(p) },
                modifier = Modifier.fillMaxWidth(),
            ) { FoundPrinterButtonLabel(p) }
        }

        // Needs both an idle printer and a host. isNotBlank treats a host of only spaces as empty.
        Button(
            onClick = onTestAuto,
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            enabled = !state.printerBusy && state.printerDraftHost.isNotBlank(),
        ) { AutoTestButtonLabel(state) }

        Text(
            "Lasers often print blank on plain text. Auto test tries PCL first (Brother/Epson).",
            style = MaterialTheme.typography.bodyMedium,
        )
        // weight(1f) on each button splits the row width evenly between the two manual tests.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Same enablement rule as the auto test, so all three tests are gated the same way.
            OutlinedButton(
                onClick = onTestPcl,
                modifier = Modifier.weight(1f),
                enabled = !state.printerBusy && state.printerDraftHost.isNotBlank(),
            ) { PclTestButtonLabel() }
            OutlinedButton(
                onClick = onTestText,
                modifier = Modifier.weight(1f),
                enabled = !state.printerBusy && state.printerDraftHost.isNotBlank(),
            ) { TextCheckButtonLabel() }
        }
        // The pick row exists only while printerAwaitingPick is true. Each button passes a fixed
        // language, TEXT or PCL, whatever the chips above show.
        if (state.printerAwaitingPick) {
            Text("Which test page worked?", style = MaterialTheme.typography.titleSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Button(onClick = { onConfirmLanguage(NetworkPrinter.Language.TEXT) }) { TextPickButtonLabel() }
                Button(onClick = { onConfirmLanguage(NetworkPrinter.Language.PCL) }) { PclPickButtonLabel() }
            }
        }

        // Gated on the host alone, not on printerBusy, so it can be pressed while a search or test
        // is still running.
        Button(
            onClick = onSave,
            modifier = Modifier.fillMaxWidth(),
            enabled = state.printerDraftHost.isNotBlank(),
        ) { SavePrinterDraftButtonLabel() }

        // Always enabled, even when nothing is busy.
        OutlinedButton(
            onClick = onCancelQueue,
            modifier = Modifier.fillMaxWidth(),
        ) { CancelPrintQueueButtonLabel() }

        // A low-emphasis TextButton with no enabled condition, so it can be pressed at any time.
        TextButton(onClick = onClear) { ClearPrinterButtonLabel() }

        // A fixed note shown after the save and clear controls; it reads no state.
        Text(
            "After save: Cash/Card → Send all (or Print) sends silently to this IP.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
    }
}
