/*
 * E-mail sign-up: asks the server to send a registration code to the e-mail address. The server
 * keeps the name, address and password for the verify step (RegisterSubmitAction).
 */
package com.velvatro.app.ui.cloud

import com.velvatro.app.data.cloud.CloudApi
import org.json.JSONObject

object EmailAuth {
    suspend fun sendRegisterCode(username: String, email: String, password: String) {
        CloudApi.call(
            "/api/auth/register/start", "POST",
            JSONObject().put("username", username.trim()).put("email", email.trim()).put("password", password)
        )
    }
}
