package com.velvatro.app

import android.content.ComponentName
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.velvatro.app.ui.AppViewModel
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.robolectric.Shadows.shadowOf
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Rules for a Compose screen test: the activity the compose rule launches is registered with the
 * package manager, and [before] (a sign-in, local data) runs ahead of the compose rule.
 * Robolectric empties the main looper as each test sets up. A dispatch that Compose's process-wide
 * UI dispatcher had queued there (a snapshot change as the test before ended) is lost, and the
 * dispatcher, still marked as scheduled, never posts again: snapshot changes are no longer applied,
 * so the screen never recomposes and Compose never goes idle. Its queue is dispatched anew.
 */
fun hostRules(compose: TestRule, before: (ClassNoteApp) -> Unit = {}): RuleChain = RuleChain.outerRule(object : ExternalResource() {
    override fun before() {
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        val scheduled = listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").map { AndroidUiDispatcher::class.java.getDeclaredField(it).apply { isAccessible = true } }
        if (scheduled[0].getBoolean(ui)) { scheduled.forEach { it.setBoolean(ui, false) }; ui.dispatch(EmptyCoroutineContext, Runnable {}) }
        val app = ApplicationProvider.getApplicationContext<ClassNoteApp>()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        before(app)
    }
}).around(compose)

/** The signed-in shell's graph with its own view model, started at [start]. */
@Composable
fun AppGraph(start: String, nav: NavHostController = rememberNavController()) {
    val vm: AppViewModel = viewModel()
    val context = LocalContext.current
    NavHost(nav, start) { appNavGraph({}, context, nav, vm) }
}
