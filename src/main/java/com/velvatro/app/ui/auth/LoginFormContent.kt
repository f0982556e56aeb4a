/*
 * Renders a login form as a composable function object whose state lives entirely in MutableState
 * holders owned by the caller. Reads during invoke subscribe the form to recomposition, and writes
 * from the fields, the visibility toggle and the register button flow back to the caller. Both the
 * keyboard Done action and the button call the caller's submit. A status banner picks its colors
 * and icon by matching substrings in the message. The button and its springPress modifier share
 * one interaction source, so the press animation tracks the button's own presses.
 */
package com.velvatro.app.ui.auth

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.filled.EventNote
import androidx.compose.material.icons.filled.PersonOff
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.velvatro.app.ui.theme.UiQuality
import com.velvatro.app.ui.theme.springPress

/**
 * Implements the composable function type, so an instance can go wherever a composable lambda is
 * expected. It keeps no state of its own; every holder parameter is read and written in place, so
 * the caller sees each change.
 */
private class LoginFormContent(
    private val username: MutableState<String>,
    private val submit: () -> Unit,
    private val status: MutableState<String?>,
    private val password: MutableState<String>,
    private val visible: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val quality: UiQuality,
    private val interaction: MutableInteractionSource,
    private val register: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Surface(
                shape = RoundedCornerShape(20.dp),
                color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.72f),
            ) { Icon(Icons.Filled.School, null, modifier = Modifier.padding(16.dp)) }
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    "欢迎回来",
                    style = MaterialTheme.typography.headlineLarge,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    "登录后查看你的班级课表与云端笔记。",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Each edit also clears status, so a stale failure or success banner disappears as
            // soon as the user starts correcting input. The field is disabled while loading, so
            // the text cannot change while a submit is in flight.
            OutlinedTextField(
                value = username.value,
                onValueChange = { username.value = it; status.value = null },
                modifier = Modifier.fillMaxWidth(),
                enabled = !loading.value,
                label = { Text("账号") },
                singleLine = true,
                shape = RoundedCornerShape(18.dp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
            )
            // The Done action calls submit without the blank-field check the button applies.
            // Submit can therefore run with an empty account or password and must handle that case
            // itself.
            OutlinedTextField(
                value = password.value,
                onValueChange = { password.value = it; status.value = null },
                modifier = Modifier.fillMaxWidth(),
                enabled = !loading.value,
                label = { Text("密码") },
                trailingIcon = {
                    IconButton(onClick = { visible.value = !visible.value }) {
                        // The icon shows what a tap will do next: VisibilityOff while the password
                        // is shown as plain text, Visibility while it is masked.
                        Icon(
                            if (visible.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                            "显示/隐藏密码"
                        )
                    }
                },
                visualTransformation = if (visible.value) VisualTransformation.None else PasswordVisualTransformation(),
                singleLine = true,
                shape = RoundedCornerShape(18.dp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { submit() }),
            )
            // The banner is present only while status is non-null. Because every edit in either
            // field nulls status, typing hides it with the exit animation.
            AnimatedVisibility(status.value != null) {
                // During the exit animation status is already null, so this content can still
                // compose with no message. orEmpty turns that into an empty string, which matches
                // no keyword and falls through to the neutral primary styling.
                val msg = status.value.orEmpty()
                // The message is classified by its text alone. Any message containing 失败, 错误 or 空
                // counts as an error. Because isError is tested before isSuccess in every when
                // below, a message containing both 成功 and 失败 is styled as an error.
                val isError = msg.contains("失败") || msg.contains("错误") || msg.contains("空")
                val isSuccess = msg.contains("成功")
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = when {
                        // The container, icon, tint and text color below all use the same
                        // three-way order: error, then success, then neutral. A new category must
                        // be added to each when to stay consistent.
                        isError -> MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.72f)
                        isSuccess -> MaterialTheme.colorScheme.tertiaryContainer.copy(alpha = 0.72f)
                        else -> MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.72f)
                    },
                    modifier = Modifier.align(Alignment.Start),
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Icons carry no content description here; the adjacent Text carries the
                        // message, so screen readers still get it.
                        Icon(
                            when {
                                isError -> Icons.Filled.PersonOff
                                isSuccess -> Icons.Filled.School
                                else -> Icons.Filled.EventNote
                            },
                            null,
                            modifier = Modifier.size(18.dp),
                            tint = when {
                                isError -> MaterialTheme.colorScheme.error
                                isSuccess -> MaterialTheme.colorScheme.tertiary
                                else -> MaterialTheme.colorScheme.primary
                            },
                        )
                        Text(
                            msg,
                            color = when {
                                isError -> MaterialTheme.colorScheme.onErrorContainer
                                isSuccess -> MaterialTheme.colorScheme.onTertiaryContainer
                                else -> MaterialTheme.colorScheme.onPrimaryContainer
                            },
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            // The button is enabled only when not loading and both fields hold at least one
            // non-whitespace character. For example, account "a" with password "   " keeps it
            // disabled, since isNotBlank is false for the password. The same interaction drives
            // both the button and springPress.
            Button(
                onClick = submit,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp)
                    .springPress(quality, interactionSource = interaction),
                enabled = !loading.value && username.value.isNotBlank() && password.value.isNotBlank(),
                shape = RoundedCornerShape(27.dp),
                interactionSource = interaction,
            ) {
                // While loading, the label is swapped for a small onPrimary spinner. The button is
                // disabled in the same state, so the spinner never sits on a tappable button.
                if (loading.value) {
                    CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.onPrimary)
                } else {
                    Icon(Icons.AutoMirrored.Filled.Login, null)
                    Spacer(Modifier.width(8.dp))
                    Text("登录", fontWeight = FontWeight.Bold)
                }
            }
            // Only sets register to true; nothing in this class resets it, so the caller must
            // clear it after handling navigation. The button is disabled while loading, so the
            // user cannot leave mid-submit.
            TextButton(onClick = { register.value = true }, modifier = Modifier.fillMaxWidth(), enabled = !loading.value) {
                Text("没有账号？去注册")
            }
        }
    }
}
