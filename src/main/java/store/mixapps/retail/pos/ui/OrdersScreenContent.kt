/*
 * Shows the open-orders board: a sideways-scrolling row of three filter chips, then either a
 * message or a list of order rows. Chip clicks write "all", "action" or "ready" into the shared
 * filter state. The caller turns that value into the filtered list, because this function never
 * filters anything itself. Chip counts come from state.openOrders, while the list below comes from
 * filtered. Per-order callbacks are bound to each row's order, and onStatus and onPaymentStatus
 * are passed through unchanged.
 */
package store.mixapps.retail.pos.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import store.mixapps.retail.pos.data.RetailApi.OpenOrder

/**
 * Reads filter to highlight a chip and to pick the empty message, and writes it on chip clicks, so
 * filtered must already match filter.value.
 */
@Composable
fun OrdersScreenContent(
    state: PosUiState,
    filter: MutableState<String>,
    filtered: List<OpenOrder>,
    onAdvance: (OpenOrder) -> Unit,
    onReadyAndText: (OpenOrder) -> Unit,
    onText: (OpenOrder) -> Unit,
    onStatus: (String, String) -> Unit,
    onPaymentStatus: (String, String) -> Unit,
    onDeliver: (OpenOrder) -> Unit,
    padding: PaddingValues,
) {
    Column(
        Modifier
            .padding(padding)
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // horizontalScroll lets the chips scroll sideways when the three labels are wider than the
        // screen.
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A chip shows a spinner instead of a count only while ordersStartBackground is true
            // and openOrders is still empty. A background load with orders already present keeps
            // the counts, and an empty list with no load shows "(0)".
            FilterChip(
                selected = filter.value == "all",
                onClick = { filter.value = "all" },
                label = {
                    if (state.ordersStartBackground && state.openOrders.isEmpty()) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("All ")
                            CircularProgressIndicator(modifier = Modifier.size(12.dp), strokeWidth = 2.dp)
                        }
                    } else {
                        Text("All (${state.openOrders.size})")
                    }
                },
            )
            FilterChip(
                selected = filter.value == "action",
                onClick = { filter.value = "action" },
                label = {
                    if (state.ordersStartBackground && state.openOrders.isEmpty()) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("Action ")
                            CircularProgressIndicator(modifier = Modifier.size(12.dp), strokeWidth = 2.dp)
                        }
                    } else {
                        // Action counts every status except "completed", so ready orders appear
                        // here and under Ready too. For example, statuses new, ready and completed
                        // give All (3), Action (2) and Ready (1).
                        Text("Action (${state.openOrders.count { it.status != "completed" }})")
                    }
                },
            )
            FilterChip(
                selected = filter.value == "ready",
                onClick = { filter.value = "ready" },
                label = {
                    if (state.ordersStartBackground && state.openOrders.isEmpty()) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("Ready ")
                            CircularProgressIndicator(modifier = Modifier.size(12.dp), strokeWidth = 2.dp)
                        }
                    } else {
                        Text("Ready (${state.openOrders.count { it.status == "ready" }})")
                    }
                },
            )
        }
        // The check uses filtered, not openOrders, so the message also appears when orders exist
        // but the current filter excludes all of them.
        if (filtered.isEmpty()) {
            // Any value other than "action" or "ready", "all" included, falls to the general
            // message.
            val emptyMsg = when (filter.value) {
                "action" -> "Nothing to pack — new web orders appear here."
                "ready" -> "Nothing waiting for pickup."
                else -> "No open orders. Place a test order from the web shop to try this board."
            }
            Text(emptyMsg, modifier = Modifier.padding(16.dp), style = MaterialTheme.typography.bodyLarge)
        } else {
            // weight(1f) gives the list the height left below the chip row inside the Column.
            LazyColumn(
                Modifier
                    .weight(1f)
                    .padding(horizontal = 12.dp)
                    .fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keying rows by id keeps each row's state with its order when the list changes.
                // Ids must be unique within filtered, or LazyColumn throws.
                items(
                    items = filtered,
                    key = { it.id },
                ) { o ->
                    OrderRow(
                        o = o,
                        onAdvance = { onAdvance(o) },
                        onReadyAndText = { onReadyAndText(o) },
                        onText = { onText(o) },
                        onStatus = onStatus,
                        onPaymentStatus = onPaymentStatus,
                        onDeliver = { onDeliver(o) },
                    )
                }
            }
        }
    }
}
