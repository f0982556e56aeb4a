/*
 * Launches MainActivity without signing in first and checks that it runs in a ClassNoteApp and
 * shows the login page in a web view with its login text.
 */
package com.velvatro.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @Test
    fun signedOutStartShowsLoginPage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle(3)
        assertTrue(activity.application is ClassNoteApp)
        val web = findWeb(activity.window.decorView)
        // The full loaded URL is compared here, not only the asset path.
        assertEquals("https://appassets.androidplatform.net/assets/login/index.html", shadowOf(web).lastLoadedUrl)
        assertTrue(screenText(activity.window.decorView).contains("登录"))
    }
}
