package com.velvatro.app

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.robolectric.Shadows.shadowOf

/**
 * Rules for a Compose screen test: the activity the compose rule launches is registered with the
 * package manager, and [before] (a sign-in, local data) runs ahead of the compose rule.
 */
fun hostRules(compose: TestRule, before: (ClassNoteApp) -> Unit = {}): RuleChain = RuleChain.outerRule(object : ExternalResource() {
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<ClassNoteApp>()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        before(app)
    }
}).around(compose)
