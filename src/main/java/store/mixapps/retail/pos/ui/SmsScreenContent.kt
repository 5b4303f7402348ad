/*
 * Draws the body of the SMS screen. The user picks between sending one receipt and a manager-only
 * bulk campaign, fills in the inputs for that mode, then uses a shared message field and the send
 * buttons. Everything shown is read from PosUiState and selectedCount, and every action goes back
 * out through a callback parameter, so the caller owns all state changes and the actual sending.
 * The campaign flag decides which middle section is drawn. The same flag, together with busy, the
 * body, the phone and selectedCount, decides which send buttons are enabled.
 */
package store.mixapps.retail.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import store.mixapps.retail.pos.data.RetailApi

/**
 * selectedCount is passed in on its own, not counted here from smsSelectedCustomerIds. It drives
 * the "Selected" counter, the campaign send check and the send button label.
 */
@Composable
internal fun SmsScreenContent(
    padding: PaddingValues,
    state: PosUiState,
    campaign: Boolean,
    isManager: Boolean,
    selectedCount: Int,
    onMode: (String) -> Unit,
    onSelectOrder: (RetailApi.OpenOrder) -> Unit,
    onTemplate: (String) -> Unit,
    onPhone: (String) -> Unit,
    onBody: (String) -> Unit,
    onDone: () -> Unit,
    onCampaignFilter: (String) -> Unit,
    onSelectAllCustomers: () -> Unit,
    onClearCustomerSelection: () -> Unit,
    onToggleCustomer: (String) -> Unit,
    onCampaignTemplate: () -> Unit,
    onRequestPermission: () -> Unit,
    onSendSim: () -> Unit,
    onOpenMessages: () -> Unit,
) {
    // The whole column scrolls, because campaign mode can stack up to 40 customer rows on top of
    // the fields. The scaffold's padding is applied first, then another 16dp inside it.
    Column(
        Modifier
            .padding(padding)
            .padding(16.dp)
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Card(
            Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
        ) {
            Row(
                Modifier.padding(14.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Default.Sms, null, Modifier.size(24.dp))
                Text(
                    "SMS — single receipt or manager campaign (SIM1, multi-part)",
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // This chip shows as selected whenever campaign is false, and tapping it only asks the
            // caller to switch by calling onMode with "order".
            FilterChip(
                selected = !campaign,
                onClick = { onMode("order") },
                label = { Text("Single receipt") },
                modifier = Modifier.weight(1f),
            )
            // The chip is disabled for non-managers, so onMode("campaign") can only come from a
            // manager's tap. For non-managers a lock icon is placed before the same label text.
            FilterChip(
                selected = campaign,
                onClick = { onMode("campaign") },
                enabled = isManager,
                label = {
                    if (!isManager) Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.Lock, null, Modifier.size(14.dp))
                        Spacer(Modifier.size(4.dp))
                        Text("Bulk campaign")
                    } else Text("Bulk campaign")
                },
                modifier = Modifier.weight(1f),
            )
        }
        // The note card appears only while the state flags a return from the Messages app; onDone
        // is handed to the note to clear it.
        if (state.smsReturnedFromMessages) {
            Card(Modifier.fillMaxWidth()) {
                SmsScreenSentNote(onDone)
            }
        }

        if (!campaign) {
            Text(
                "Staff: choose an open order (or type a mobile), pick Ready/Received, send. " +
                    "Carriers cannot attach PDF — invoice links only.",
                style = MaterialTheme.typography.bodyMedium,
            )
            if (state.smsOrders.isNotEmpty()) {
                Text("Open orders with phone", style = MaterialTheme.typography.labelLarge)
                // At most the first 10 orders become chips. A chip is highlighted when its id
                // equals state.smsOrderId, and the whole order object goes to onSelectOrder, so
                // the caller decides which fields to copy into the form.
                state.smsOrders.take(10).forEach { o ->
                    FilterChip(
                        selected = state.smsOrderId == o.id,
                        onClick = { onSelectOrder(o) },
                        label = { SmsScreenOrderLabel(o) },
                    )
                }
            } else {
                Text(
                    "No open orders with phone right now — enter a number below, or open Orders.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text("Template", style = MaterialTheme.typography.labelLarge)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The keys "order_ready" and "order_received" are both sent to onTemplate and
                // compared with smsTemplateKey. If the key is anything else, neither chip shows as
                // selected.
                FilterChip(
                    selected = state.smsTemplateKey == "order_ready",
                    onClick = { onTemplate("order_ready") },
                    label = { Text("Order ready") },
                )
                FilterChip(
                    selected = state.smsTemplateKey == "order_received",
                    onClick = { onTemplate("order_received") },
                    label = { Text("Order received") },
                )
            }
            // No number check happens here. Any non-blank text, even "abc", satisfies the
            // single-mode send checks further down.
            OutlinedTextField(
                value = state.smsPhone,
                onValueChange = onPhone,
                label = { Text("Mobile") },
                placeholder = { Text("0123456789 or +27…") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Phone,
                ),
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            Text(
                "Manager: tick customers (or Select all with phone), write one message, send to selected. " +
                    "Use {name} and {shop} for personalisation. Keep bulk lists reasonable — SIM send is sequential.",
                style = MaterialTheme.typography.bodyMedium,
            )
            // Typed text only goes to onCampaignFilter. This composable lists smsCrmList exactly
            // as given and filters nothing itself.
            OutlinedTextField(
                value = state.smsCampaignFilter,
                onValueChange = onCampaignFilter,
                label = { Text("Search customers") },
                placeholder = { Text("Name or mobile…") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedButton(
                    onClick = onSelectAllCustomers,
                    modifier = Modifier.weight(1f),
                ) { Text("Select all with phone") }
                OutlinedButton(
                    onClick = onClearCustomerSelection,
                    modifier = Modifier.weight(1f),
                ) { Text("Clear") }
            }
            // "Listed" is the full list size, which can be larger than the rows drawn. For
            // example, 55 customers shows "Listed: 55" but only 40 rows.
            Text(
                "Selected: ${selectedCount} · Listed: ${state.smsCrmList.size}",
                style = MaterialTheme.typography.labelLarge,
            )
            if (state.smsCrmList.isEmpty()) {
                Text(
                    "No customers with phone in CRM yet. They appear after POS/web sales.",
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                // Each row is checked by testing whether the customer id is in
                // smsSelectedCustomerIds. A blank phone disables the checkbox, but a customer
                // without a phone who is already in the set still shows as ticked and cannot be
                // unticked here.
                state.smsCrmList.take(40).forEach { c ->
                    val hasPhone = c.phone.isNotBlank()
                    val checked = c.id in state.smsSelectedCustomerIds
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The new checked value is ignored and only the id is passed, so the
                        // caller must flip that id's membership in the selection.
                        Checkbox(
                            checked = checked,
                            onCheckedChange = { onToggleCustomer(c.id) },
                            enabled = hasPhone,
                        )
                        Column(Modifier.weight(1f)) {
                            Text(c.displayLabel(), style = MaterialTheme.typography.bodyLarge, maxLines = 2)
                            if (!hasPhone) {
                                Text(
                                    "No phone — cannot SMS",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.error,
                                )
                            }
                        }
                    }
                }
                // The hint matches the take(40) above and appears only when rows were cut off.
                if (state.smsCrmList.size > 40) {
                    Text(
                        "Showing first 40 — filter to narrow the list.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            OutlinedButton(
                onClick = onCampaignTemplate,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Insert sale thank-you template") }
        }

        // The body field is shared by both modes, so switching mode keeps the typed text. Only the
        // label changes, chosen by the campaign flag.
        OutlinedTextField(
            value = state.smsBody,
            onValueChange = onBody,
            label = { SmsScreenBodyLabel(campaign) },
            minLines = 4,
            modifier = Modifier.fillMaxWidth(),
        )
        // Progress text from a bulk send is shown whenever the state holds any non-blank text,
        // whatever the current mode.
        if (state.smsBulkProgress.isNotBlank()) {
            Text(
                state.smsBulkProgress,
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.primary,
            )
        }
        // The permission button appears only while the state says the send permission is missing.
        // It does not disable the SIM send button.
        if (state.smsNeedsPermission) {
            OutlinedButton(
                onClick = onRequestPermission,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Allow Send SMS permission") }
        }
        // Sending needs a non-busy state and a non-blank body, plus at least one selected customer
        // in campaign mode or a non-blank phone in single mode. For example, in campaign mode with
        // body "Hi" and selectedCount 0, canSend is false. In single mode with phone "  ", canSend
        // is false because isNotBlank ignores spaces.
        val canSend =
            !state.busy &&
                state.smsBody.isNotBlank() &&
                if (campaign) selectedCount > 0 else state.smsPhone.isNotBlank()
        Button(
            onClick = onSendSim,
            enabled = canSend,
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
        ) {
            // The label is built from the full state, the mode and selectedCount, so it can
            // reflect how many recipients a campaign send will reach.
            SmsScreenSendLabel(state, campaign, selectedCount)
        }
        // The Messages fallback exists only in single mode and uses the same checks as single-mode
        // canSend, so both buttons turn on together.
        if (!campaign) {
            OutlinedButton(
                onClick = onOpenMessages,
                enabled = !state.busy && state.smsPhone.isNotBlank() && state.smsBody.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Open in Messages (fallback)") }
        }
    }
}
