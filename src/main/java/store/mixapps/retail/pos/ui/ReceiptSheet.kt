/*
 * Shows the sheet for sending the last sale's receipt, where the cashier enters a mobile number
 * and email and starts delivery. ReceiptSheet takes the receipt, contact values and status flags
 * from PosUiState and wires each edit and button to PosViewModel. DeliveryForm is a stateless
 * layout that draws whatever it is passed. Text edits go back through model.edit as state copies,
 * so the fields only show typed text once the new state is passed back in.
 */
package store.mixapps.retail.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/** Sends the last sale's receipt by SMS, email (tax invoice PDF) and print. */
@Composable
fun ReceiptSheet(state: PosUiState, model: PosViewModel) {
    // With no receipt yet, the composable returns early and draws nothing.
    val receipt = state.lastReceipt ?: return
    // In the title the first dollar sign is literal and the second starts a template, so a total
    // of 12.50 reads as "$12.50".
    DeliveryForm(
        title = "Receipt ${receipt.id} · $${receipt.total}",
        details = listOf(receipt.asShareText()),
        phoneLabel = "Receipt mobile", phone = state.receiptPhone, onPhone = { v -> model.edit { it.copy(receiptPhone = v) } },
        emailLabel = "Receipt email", email = state.receiptEmail, onEmail = { v -> model.edit { it.copy(receiptEmail = v) } },
        busy = state.receiptDeliverBusy, sendAllLabel = "Send all", onSendAll = model::sendReceiptAll,
        actions = listOf(
            Triple("Text receipt", state.receiptSmsOk, model::sendReceiptSms),
            Triple("Email receipt", state.receiptEmailOk, model::emailReceipt),
            Triple("Print receipt", state.receiptPrintOk, model::printReceipt),
        ),
        doneLabel = "Done", onDone = { model.edit { it.copy(showReceipt = false) } },
    )
}

/** Contact fields and delivery buttons of the receipt and docket sheets; a done action gets a tick. */
@Composable
internal fun DeliveryForm(
    title: String,
    details: List<String>,
    phoneLabel: String,
    phone: String,
    onPhone: (String) -> Unit,
    emailLabel: String,
    email: String,
    onEmail: (String) -> Unit,
    busy: Boolean,
    sendAllLabel: String,
    onSendAll: () -> Unit,
    actions: List<Triple<String, Boolean, () -> Unit>>,
    doneLabel: String,
    onDone: () -> Unit,
) {
    // Vertical scrolling keeps every button reachable when the keyboard or a long receipt text
    // takes up the screen.
    Column(
        Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(title, style = MaterialTheme.typography.titleLarge)
        // Blank entries are skipped, so an empty share text adds no empty line.
        details.filter { it.isNotBlank() }.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
        // The field is controlled: if onPhone does not write the value back into state, typing
        // shows nothing.
        OutlinedTextField(
            value = phone,
            onValueChange = onPhone,
            label = { Text(phoneLabel) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = email,
            onValueChange = onEmail,
            label = { Text(emailLabel) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
        )
        // While busy, Send all and each action button below are disabled, so a second send cannot
        // start during one in progress.
        Button(onClick = onSendAll, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
            Text(if (busy) "Sending…" else sendAllLabel)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each triple gives a label, a done flag and a handler; a true flag turns "Text
            // receipt" into "Text receipt ✓".
            actions.forEach { (label, ok, onClick) ->
                OutlinedButton(onClick = onClick, enabled = !busy) { Text(label + if (ok) " ✓" else "") }
            }
        }
        // Done is never disabled, so the sheet can be closed while a send is still busy.
        TextButton(onClick = onDone) { Text(doneLabel) }
    }
}
