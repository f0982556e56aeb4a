/*
 * Composes the app's root UI, choosing between the login screen and the signed-in shell by whether
 * a cloud session token is stored. The shell owns a single navigation controller. It turns
 * one-shot requests published by widgets, course reminders, notices, updates and the planner inbox
 * into navigation, then resets each request so it fires once. On entry it schedules notices,
 * requests a schedule widget update and refreshes notices and updates. View-model messages become
 * snackbars, and screens move with spring-driven slide and fade transitions tuned by the current
 * UI quality.
 */
package com.velvatro.app

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.IntOffset
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.velvatro.app.data.cloud.CloudSession
import com.velvatro.app.notice.AppNotices
import com.velvatro.app.notice.NoticePopup
import com.velvatro.app.planner.PlannerIncoming
import com.velvatro.app.reminder.CourseReminderPopup
import com.velvatro.app.reminder.CourseReminders
import com.velvatro.app.ui.AppViewModel
import com.velvatro.app.ui.auth.LoginScreen
import com.velvatro.app.ui.theme.AppBackground
import com.velvatro.app.ui.theme.currentBackgroundSpec
import com.velvatro.app.ui.theme.currentUiQuality
import com.velvatro.app.ui.theme.springSpec
import com.velvatro.app.ui.update.AppUpdates
import com.velvatro.app.widget.KnowledgeWidget
import com.velvatro.app.widget.ScheduleWidgetUpdater
import kotlinx.coroutines.CancellationException

@Composable
fun ClassNoteAppRoot() {
    val context = LocalContext.current
    // Seeded once from the stored token and then changed only by the login and logout callbacks,
    // so a token that disappears later does not by itself sign the user out.
    val loggedInState = remember { mutableStateOf(CloudSession(context).token != null) }
    var loggedIn by loggedInState
    if (!loggedIn) {
        LoginScreen({ loggedIn = true })
        // Returning early keeps the shell and all its effects out of composition until login
        // succeeds.
        return
    }
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        AppBackground(currentBackgroundSpec(), currentUiQuality(), MaterialTheme.colorScheme.background.red < 0.2f) { AuthorizedAppShell(ResetAuthenticated(loggedInState)) }
    }
}

@Composable
private fun AuthorizedAppShell(onLogout: () -> Unit) {
    val context = LocalContext.current
    val navController = rememberNavController()
    val knowledgeOpen by KnowledgeWidget.open.collectAsState()
    // The effect is keyed on the request. A review request goes to the review screen. Otherwise a
    // request carrying cardId 42 goes to "knowledge-card/42", and one with no card id goes to the
    // knowledge list.
    LaunchedEffect(knowledgeOpen) {
        knowledgeOpen?.let { request ->
            val route = if (request.review) Dest.Review.route
            else request.cardId?.let { "knowledge-card/$it" } ?: Dest.Knowledge.route
            navController.navigate(route, SingleTopNavOptions)
            // Clearing the request restarts the effect with null, which does nothing, and lets a
            // later request with equal contents trigger navigation again.
            KnowledgeWidget.open.value = null
        }
    }
    val plannerIncomingRevision by PlannerIncoming.revision.collectAsState()
    // The revision this shell was composed with: an item taken before (rotation, re-login) does not
    // navigate again.
    val plannerIncomingSeen = remember { PlannerIncoming.revision.value }
    LaunchedEffect(plannerIncomingRevision) {
        // The revision works as a counter, so each change after the shell was composed navigates
        // to the planner with no reset needed.
        if (plannerIncomingRevision > plannerIncomingSeen) navController.navigate(Dest.Planner.route, PlannerIncomingNavOptions)
    }
    val openSchedule by CourseReminders.openSchedule.collectAsState()
    LaunchedEffect(openSchedule) {
        if (openSchedule) {
            navController.navigate(Dest.Planner.route, ReminderScheduleNavOptions)
            // Resetting to false lets the next true value restart this effect. The notice and
            // update flags below follow the same pattern.
            CourseReminders.openSchedule.value = false
        }
    }
    CourseReminderPopup({ navController.navigate(Dest.Planner.route, ReminderPopupNavOptions) })
    val openNotices by AppNotices.openPage.collectAsState()
    val openUpdates by AppUpdates.openPage.collectAsState()
    LaunchedEffect(openUpdates) {
        if (openUpdates) {
            navController.navigate(Dest.AppUpdate.route, AppUpdateNavOptions)
            AppUpdates.openPage.value = false
        }
    }
    LaunchedEffect(openNotices) {
        if (openNotices) {
            navController.navigate(Dest.Notices.route, NoticesNavOptions)
            AppNotices.openPage.value = false
        }
    }
    NoticePopup({ navController.navigate(Dest.Notices.route) { launchSingleTop = true } })
    val model: AppViewModel = viewModel()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so this startup work runs when the shell enters composition
    // rather than on every recomposition.
    LaunchedEffect(lifecycleOwner) {
        AppNotices.schedule(context)
        ScheduleWidgetUpdater.requestUpdate(context)
        // Cancellation is rethrown so the coroutine still stops when the shell leaves composition.
        // Other failures are ignored, so a failed notice refresh still lets the update refresh
        // run.
        try {
            AppNotices.refresh(context)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
        }
        try {
            AppUpdates.refresh(context)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
        }
    }
    val snackbarHost = remember { SnackbarHostState() }
    val message by model.message.collectAsState()
    val backStackEntry by navController.currentBackStackEntryAsState()
    val route = backStackEntry?.destination?.route ?: Dest.Planner.route
    val motionSpring = springSpec(currentUiQuality())
    // A second spring, typed for offsets, reuses the damping and stiffness so slides and fades
    // move in step.
    val slideSpring = spring<IntOffset>(dampingRatio = motionSpring.dampingRatio, stiffness = motionSpring.stiffness)

    // showSnackbar suspends until the snackbar is dismissed, so the message is consumed only after
    // it has been shown. A new message restarts the effect and cancels the one being shown.
    LaunchedEffect(message) {
        message?.let {
            snackbarHost.showSnackbar(it)
            model.consumeMessage()
        }
    }

    // The transparent container lets the AppBackground behind it show through. Padding is applied
    // and then consumed as insets, so nested screens do not pad again. Forward navigation slides
    // left and back navigation slides right.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        snackbarHost = { SnackbarHost(snackbarHost) },
        containerColor = Color.Transparent
    ) { padding ->
        NavHost(
            navController = navController,
            startDestination = Dest.Planner.route,
            modifier = Modifier.padding(padding).consumeWindowInsets(padding),
            enterTransition = EnterSlideFade(slideSpring, motionSpring),
            exitTransition = ExitSlideFade(slideSpring, motionSpring),
            popEnterTransition = PopEnterSlideFade(slideSpring, motionSpring),
            popExitTransition = PopExitSlideFade(slideSpring, motionSpring),
            builder = { appNavGraph(onLogout, context, navController, model) }
        )
    }
}
