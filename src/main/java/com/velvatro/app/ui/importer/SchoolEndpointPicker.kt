/*
 * Shows a dialog where the user picks or types a school's academic login address, then passes the
 * chosen URL to onOpen. Bundled endpoints for the school come from NationalSchools and user-saved
 * ones from SchoolDirectory. endpointChoices merges the two lists. Every selection goes through
 * the local open helper, which validates the address. A plain HTTP address is parked in
 * pendingHttp, which raises a second confirmation dialog; only after that confirmation is it saved
 * (for typed URLs) and opened. Validation and storage failures land in error, which is shown in
 * red under the text field.
 */
package com.velvatro.app.ui.importer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velvatro.app.data.importer.AcademicUrl

@Composable
internal fun SchoolEndpointPicker(
    schoolName: String,
    onDismiss: () -> Unit,
    onOpen: (String) -> Unit
) {
    val context = LocalContext.current
    // Keyed on schoolName, so the bundled list is reloaded only when the school changes; a school
    // with no match yields an empty list.
    val officialEndpoints = remember(schoolName) {
        NationalSchools.load(context).firstOrNull { it.name == schoolName }?.endpoints.orEmpty()
    }
    // Held as state so a deletion can replace it and recompose the list; it is also reset when
    // schoolName changes.
    var customSchools by remember(schoolName) {
        mutableStateOf(SchoolDirectory.loadCustom(context).filter { it.name == schoolName })
    }
    // Recomputed on every recomposition, so a removed custom entry disappears from the buttons at
    // once.
    val endpoints = endpointChoices(customSchools, officialEndpoints)
    var typedUrl by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    // Holds the validated HTTP URL and whether to save it; while it is non-null the confirmation
    // dialog is shown.
    var pendingHttp by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // Plain HTTP targets are held back until the user confirms them.
    fun open(target: String, save: Boolean = false) {
        // validate may throw, and its message becomes the error text; an exception without a
        // message sets a blank error, which the blank check below then hides.
        try {
            val url = AcademicUrl.validate(target)
            if (AcademicUrl.isHttp(url)) {
                pendingHttp = url to save
            } else {
                // Only the typed URL passes save = true; choosing an existing entry opens it
                // without storing it again.
                if (save) SchoolDirectory.save(context, schoolName, url)
                onOpen(url)
            }
        } catch (e: Exception) {
            error = e.message ?: ""
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("$schoolName · 教务登录") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.verticalScroll(rememberScrollState())
            ) {
                Text(
                    if (endpoints.isEmpty()) {
                        "该校教务入口尚待核实，可填写学校公布的HTTP或HTTPS教务网址。"
                    } else {
                        "请选择学校教务入口。HTTP入口也可访问；网址收录不代表已完成该校课表适配实测。"
                    }
                )
                endpoints.forEach { choice ->
                    val endpoint = choice.endpoint
                    // A failing origin call becomes null, which disables the button and labels it
                    // invalid; custom entries skip the validate filter in endpointChoices, so this
                    // is where a bad saved URL is caught.
                    val scheme = runCatching { AcademicUrl.origin(endpoint.url).substringBefore(':').uppercase() }.getOrNull()
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        OutlinedButton(
                            onClick = { open(endpoint.url) },
                            modifier = Modifier.weight(1f),
                            enabled = scheme != null
                        ) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                // The label is chosen from the scheme string: "HTTPS" gives the
                                // secure label, "HTTP" the campus-network warning, and anything
                                // else, including null, the invalid label.
                                val transport = when (scheme) {
                                    "HTTPS" -> "HTTPS安全"
                                    "HTTP" -> "HTTP仅限可信校园网"
                                    else -> "地址无效"
                                }
                                Text("${endpoint.status} · $transport")
                                val suffix = if (choice.userAdded) " · 本机学校" else ""
                                Text(
                                    "${endpoint.url}$suffix",
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 2
                                )
                            }
                        }
                        // Only user-added entries get a delete button; bundled entries cannot be
                        // removed.
                        if (choice.userAdded) {
                            TextButton(
                                onClick = {
                                    runCatching {
                                        SchoolDirectory.remove(
                                            context,
                                            schoolName,
                                            endpoint.url
                                        )
                                    }
                                        .onSuccess {
                                            // The list is reloaded from storage rather than edited
                                            // in place, so the shown entries match what was
                                            // actually persisted.
                                            customSchools = SchoolDirectory.loadCustom(context)
                                                .filter { it.name == schoolName }
                                            error = ""
                                        }
                                        .onFailure { error = it.message ?: "删除失败，未成功保存学校出处" }
                                }
                            ) { Text("删除") }
                        }
                    }
                }
                OutlinedTextField(
                    value = typedUrl,
                    onValueChange = { typedUrl = it },
                    label = { Text("或填写学校教务登录网址") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                if (error.isNotBlank()) {
                    Text(error, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { open(typedUrl, save = true) }, enabled = typedUrl.isNotBlank()) {
                Text("保存网址并打开教务登录")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
    // The pair carries the URL and the save flag from open; each button and the dismiss request
    // clear pendingHttp, which closes this dialog.
    pendingHttp?.let { (target, save) ->
        AlertDialog(
            onDismissRequest = { pendingHttp = null },
            title = { Text("检测到未加密HTTP连接") },
            text = {
                Text("${AcademicUrl.origin(target)} 使用未加密HTTP连接。请确认这是学校公布的入口，并尽量使用可信的校园网络；网络中的其他人可能读取或修改传输内容。")
            },
            confirmButton = {
                TextButton(onClick = {
                    pendingHttp = null
                    try {
                        // pendingHttp was already cleared above, so the dialog closes even if save
                        // throws; the message then appears in the main dialog.
                        if (save) SchoolDirectory.save(context, schoolName, target)
                        onOpen(target)
                    } catch (e: Exception) {
                        error = e.message ?: ""
                    }
                }) { Text("仍要打开") }
            },
            dismissButton = { TextButton(onClick = { pendingHttp = null }) { Text("返回") } }
        )
    }
}

/**
 * Bundled endpoints whose URL fails validate are dropped, while custom ones are kept unchecked.
 * Because custom choices come first, distinctBy keeps the custom copy when both lists hold the
 * same URL, so that entry stays marked userAdded and deletable.
 */
fun endpointChoices(custom: List<AcademicSchool>, official: List<SchoolEndpoint>): List<EndpointChoice> {
    val customChoices = custom.map {
        EndpointChoice(SchoolEndpoint(it.name, it.url, it.status), userAdded = true)
    }
    val officialChoices = official
        .filter { runCatching { AcademicUrl.validate(it.url) }.isSuccess }
        .map { EndpointChoice(it, userAdded = false) }
    // Example: custom [a] and official [a, b] give [a (user-added), b (official)].
    return (customChoices + officialChoices).distinctBy { it.endpoint.url }
}
