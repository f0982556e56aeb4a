/*
 * The signed-out screen: the login page (login/index.html) in an EmbeddedWeb. Its register link shows
 * RegisterScreen and its recover link the recover.html page; back from either returns to the login.
 */
package com.velvatro.app.ui.auth

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.velvatro.app.ui.cloud.RegisterScreen
import com.velvatro.app.ui.components.EmbeddedWeb

@Composable
fun LoginScreen(onLoggedIn: () -> Unit) {
    val context = LocalContext.current
    var page by rememberSaveable { mutableStateOf("login") }
    if (page != "login") BackHandler { page = "login" }
    when (page) {
        "register" -> RegisterScreen(onBack = { page = "login" }, onRegistered = onLoggedIn)
        "recover" -> EmbeddedWeb("recover.html", onClose = { page = "login" })
        else -> EmbeddedWeb(
            "login/index.html",
            onClose = { (context as? Activity)?.finish() },
            onLoggedIn = onLoggedIn,
            onRegister = { page = "register" },
            onRecover = { page = "recover" }
        )
    }
}
