/*
 * Runs a two-step email sign-up form and provides a dropdown that picks a class by id.
 * RegisterScreen keeps all form state in remembered Compose state. The first button asks EmailAuth
 * for a code and sets `sent`, which locks the account fields and shows the code field and finish
 * button. The second verifies the code through RegisterSubmitAction, which signs in, clears the
 * password and calls onRegistered. A shared `busy` flag disables controls while a request
 * runs, a 60-second `cooldown` limits resends, and errors from either call go to `status`.
 */
package com.velvatro.app.ui.cloud

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.velvatro.app.data.cloud.CloudClass
import com.velvatro.app.ui.theme.GlassSurface
import com.velvatro.app.ui.theme.currentUiQuality
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The button shows the name of the class whose id equals `selected`, or else a placeholder that
 * differs when the list is empty. It is disabled when there are no classes, so the menu never
 * opens empty. Picking an item reports its id, not its name, and closes the menu.
 */
@Composable
fun ClassPicker(classes: List<CloudClass>, selected: String, onSelected: (String) -> Unit) {
    val expanded = remember { mutableStateOf(false) }
    Box {
        OutlinedButton(
            onClick = { expanded.value = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = classes.isNotEmpty(),
        ) { Text(classes.firstOrNull { it.id == selected }?.name ?: if (classes.isEmpty()) "暂无已发布班级" else "选择班级") }
        // The dismiss callback closes the menu when the user taps outside it.
        DropdownMenu(expanded.value, { expanded.value = false }) {
            classes.forEach { item ->
                DropdownMenuItem(
                    text = { Text(item.name) },
                    onClick = { onSelected(item.id); expanded.value = false },
                )
            }
        }
    }
}

@Composable
fun RegisterScreen(onBack: () -> Unit, onRegistered: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val username = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val sent = remember { mutableStateOf(false) }
    // Seconds left before another code may be sent; 0 allows sending.
    val cooldown = remember { mutableStateOf(0) }
    val status = remember { mutableStateOf("") }

    // The effect is keyed on the cooldown value, so each decrement restarts it. Starting at 60, it
    // waits a second and sets 59, then relaunches, and so on down to 0, where the body does
    // nothing. This gives a countdown without an explicit loop.
    LaunchedEffect(cooldown.value) {
        if (cooldown.value > 0) {
            delay(1000L)
            cooldown.value -= 1
        }
    }

    Column(
        modifier = androidx.compose.ui.Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        TextButton(onClick = onBack) { Text("返回") }
        GlassSurface(currentUiQuality()) {
            Column(
                modifier = androidx.compose.ui.Modifier.padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text("创建账号", style = MaterialTheme.typography.headlineMedium)
                Text("验证邮箱即可注册，登录后可从学校教务系统或文件导入个人课表。")
                // The account fields freeze once a code is sent, so the email passed to
                // verifyRegister is the one the code went to. The edit-email button clears `sent`
                // to unlock them.
                OutlinedTextField(username.value, { username.value = it }, Modifier.fillMaxWidth(), enabled = !busy.value && !sent.value, label = { Text("用户名") }, singleLine = true)
                OutlinedTextField(email.value, { email.value = it }, Modifier.fillMaxWidth(), enabled = !busy.value && !sent.value, label = { Text("邮箱") }, singleLine = true)
                OutlinedTextField(password.value, { password.value = it }, Modifier.fillMaxWidth(), enabled = !busy.value && !sent.value, label = { Text("密码") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
                if (sent.value) OutlinedTextField(code.value, { code.value = it }, Modifier.fillMaxWidth(), label = { Text("注册验证码") }, singleLine = true)

                // Sending needs an idle screen, no cooldown, a username of at least 3 characters,
                // a password of at least 10 and an email containing '@'. For example, a
                // 9-character password keeps the button disabled.
                val ready = !busy.value && cooldown.value == 0 && username.value.length >= 3 &&
                    password.value.length >= 10 && email.value.contains("@")
                Button({
                    // `busy` is set before the suspend call and cleared after it. runCatching
                    // turns any exception into a status message, with a default text when the
                    // exception has none.
                    scope.launch {
                        busy.value = true
                        runCatching { EmailAuth.sendRegisterCode(username.value, email.value, password.value) }
                            .onSuccess { sent.value = true; cooldown.value = 60; status.value = "验证码已发送，请输入邮箱收到的 6 位数字。" }
                            .onFailure { status.value = it.message ?: "验证码发送失败，请稍后重试。" }
                        busy.value = false
                    }
                }, Modifier.fillMaxWidth(), enabled = ready) {
                    // During cooldown the label counts down the seconds; after a first successful
                    // send it offers a resend.
                    Text(if (cooldown.value > 0) "${cooldown.value} 秒后重发" else if (sent.value) "重发验证码" else "发送验证码")
                }
                if (sent.value) {
                    // Finishing requires exactly 6 characters, matching the six-digit prompt set
                    // on a successful send.
                    Button(RegisterSubmitAction(scope, context, onRegistered, busy, email, code, username, password, status), Modifier.fillMaxWidth(), enabled = !busy.value && code.value.length == 6) { Text("完成注册") }
                    // This resets the code but leaves the cooldown running, so a new send still
                    // waits for it to reach 0.
                    TextButton({ sent.value = false; code.value = "" }, enabled = !busy.value) { Text("修改邮箱") }
                }
                if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                // The status text stays until a later result replaces it.
                if (status.value.isNotBlank()) Text(status.value, color = MaterialTheme.colorScheme.primary)
            }
        }
    }
}
