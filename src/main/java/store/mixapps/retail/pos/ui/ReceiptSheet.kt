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
    val receipt = state.lastReceipt ?: return
    val tick = { ok: Boolean -> if (ok) " ✓" else "" }
    Column(
        Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Receipt ${receipt.id} · $${receipt.total}", style = MaterialTheme.typography.titleLarge)
        Text(receipt.asShareText(), style = MaterialTheme.typography.bodySmall)
        OutlinedTextField(
            value = state.receiptPhone,
            onValueChange = { v -> model.edit { it.copy(receiptPhone = v) } },
            label = { Text("Receipt mobile") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = state.receiptEmail,
            onValueChange = { v -> model.edit { it.copy(receiptEmail = v) } },
            label = { Text("Receipt email") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
        )
        val idle = !state.receiptDeliverBusy
        Button(onClick = model::sendReceiptAll, enabled = idle, modifier = Modifier.fillMaxWidth()) {
            Text(if (state.receiptDeliverBusy) "Sending…" else "Send all")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = model::sendReceiptSms, enabled = idle) { Text("Text receipt" + tick(state.receiptSmsOk)) }
            OutlinedButton(onClick = model::emailReceipt, enabled = idle) { Text("Email receipt" + tick(state.receiptEmailOk)) }
            OutlinedButton(onClick = model::printReceipt, enabled = idle) { Text("Print receipt" + tick(state.receiptPrintOk)) }
        }
        TextButton(onClick = { model.edit { it.copy(showReceipt = false) } }) { Text("Done") }
    }
}
