/*
 * Shows a full-screen dialog where the user types a query and picks a school from a list loaded
 * through NationalSchools. When the dialog first appears, one effect loads the directory off the
 * main thread and sets ready so the spinner gives way to results. It then loads again through
 * refresh and swaps that list in. The visible list is derived from the loaded directory and the
 * query together, so a new directory or a new query filters it again. Choosing a row hands its
 * display name and site to onPick, while the top link and a dismiss request go to onDismiss.
 */
package com.velvatro.app.ui.importer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Full-screen dialog that lets the user search the national school directory and pick a school.
 */
@Composable
fun SchoolPicker(onDismiss: () -> Unit, onPick: (String, String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Holds the whole directory; results are always filtered from this list.
    var all by remember { mutableStateOf<List<SchoolEntry>>(emptyList()) }
    var query by remember { mutableStateOf("") }
    // False until the first load has finished; a spinner is shown meanwhile.
    var ready by remember { mutableStateOf(false) }

    // Keyed on Unit, so this runs once while the picker stays in composition. Setting ready
    // between the two loads lets the user see the first list without waiting for the refresh.
    LaunchedEffect(Unit) {
        // Load the directory first …
        all = withContext(Dispatchers.IO) { NationalSchools.load(ctx) }
        ready = true
        // … then replace it with a refreshed one.
        all = withContext(Dispatchers.IO) { NationalSchools.refresh(ctx) }
    }
    // Recomputed only when all or query changes, so search runs during composition rather than on
    // a background dispatcher.
    val results = remember(all, query) { NationalSchools.search(all, query) }
    // A new query rebuilds the results; scroll back to the top.
    LaunchedEffect(query) { listState.scrollToItem(0) }

    // Turning off the platform default width lets the Surface below fill the whole screen.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = androidx.compose.ui.Modifier.fillMaxSize()) {
            Column(modifier = androidx.compose.ui.Modifier.fillMaxSize().padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // This link only calls onDismiss and passes nothing to onPick.
                    Text(
                        "手動填寫",
                        color = androidx.compose.ui.graphics.Color(0xFF0096FA),
                        modifier = androidx.compose.ui.Modifier.clickable { onDismiss() }.padding(4.dp),
                    )
                    Text(
                        "選擇你的學校",
                        style = MaterialTheme.typography.titleMedium,
                        modifier = androidx.compose.ui.Modifier.weight(1f).padding(start = 12.dp),
                    )
                }
                Spacer(Modifier.height(8.dp))
                TextField(
                    value = query,
                    onValueChange = { query = it },
                    singleLine = true,
                    placeholder = { Text("輸入學校名（如 建國）") },
                    leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                    trailingIcon = if (query.isNotEmpty()) {
                        { IconButton(onClick = { query = "" }) { Icon(Icons.Filled.Clear, "清除") } }
                    } else null,
                    modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(12.dp))
                // The spinner case is checked first, so an empty result before the first load
                // finishes never shows the not-found message.
                when {
                    !ready -> Box(
                        modifier = androidx.compose.ui.Modifier.fillMaxWidth().weight(1f)
                            .padding(vertical = 40.dp),
                        contentAlignment = Alignment.Center,
                    ) { CircularProgressIndicator() }
                    // Shown whenever search returns nothing after loading, including when the
                    // loaded directory itself is empty.
                    results.isEmpty() -> Box(
                        modifier = androidx.compose.ui.Modifier.fillMaxWidth().padding(vertical = 32.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "找不到 \"$query\"，試試錯字或縮短關鍵字（如 \"桃\"）",
                            color = androidx.compose.ui.graphics.Color.Gray,
                        )
                    }
                    else -> LazyColumn(state = listState) {
                        // The hint is item 0, so scrolling to index 0 on a new query brings it
                        // back above the first school.
                        item {
                            Text(
                                "試試看搜尋 \"市內\" 看看→)",
                                fontSize = 12.sp,
                                color = androidx.compose.ui.graphics.Color.Gray,
                                modifier = androidx.compose.ui.Modifier.padding(horizontal = 4.dp, vertical = 4.dp),
                            )
                        }
                        // Site is the item key, so site values must be unique within results,
                        // because LazyColumn rejects duplicate keys.
                        items(results, key = { it.site }) { entry ->
                            SchoolRow(entry, onClick = { onPick(entry.displayName, entry.site) })
                            HorizontalDivider()
                        }
                    }
                }
            }
        }
    }
}
