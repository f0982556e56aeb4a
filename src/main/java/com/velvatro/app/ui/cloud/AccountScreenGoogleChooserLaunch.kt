/*
 * Opens the system account chooser, limited to accounts of type "com.google", through a result
 * launcher supplied by the caller.
 */
package com.velvatro.app.ui.cloud

import android.accounts.AccountManager
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult

internal class AccountScreenGoogleChooserLaunch(
    private val googleChooser: ManagedActivityResultLauncher<Intent, ActivityResult>
) : () -> Unit {
    override operator fun invoke() =
        googleChooser.launch(AccountManager.newChooseAccountIntent(null, null, arrayOf("com.google"), null, null, null, null))
}
