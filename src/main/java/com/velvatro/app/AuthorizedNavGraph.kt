/*
 * Builds the navigation graph for the signed-in part of the app. Because it is a function of
 * NavGraphBuilder, it can be handed to a navigation host as its graph builder. Each composable
 * call pairs a route string with the screen drawn for it. All screens share one NavHostController,
 * and those that take the AppViewModel get the same instance, so state kept there carries across
 * these screens. Only the planner and account receive the logout callback, and only the planner and admin
 * screens receive the Context.
 */
package com.velvatro.app

import android.content.Context
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.velvatro.app.ui.AppViewModel
import com.velvatro.app.ui.cloud.AccountScreen
import com.velvatro.app.ui.courses.CourseListScreen
import com.velvatro.app.ui.home.HomeScreen

/**
 * The constructor values are captured by the screen lambdas below and passed on each time a
 * destination is composed.
 */
private class AuthorizedNavGraph(
    private val onLogout: () -> Unit,
    private val context: Context,
    private val nav: NavHostController,
    private val vm: AppViewModel
) : (NavGraphBuilder) -> Unit {
    /**
     * with(builder) makes each composable call add its destination to the graph that this builder
     * is assembling.
     */
    override fun invoke(builder: NavGraphBuilder) {
        with(builder) {
    composable(Dest.Planner.route) { PlannerRoute(onLogout, context, nav)(this, it) }
    composable(Dest.Home.route) { HomeScreen(vm, { nav.navigate("course/$it") }, { NavigateToNotes(nav, it)() }) { nav.navigate(Dest.Settings.route) } }
    composable(Dest.Courses.route) { CourseListScreen(vm, PopBackAction(nav), { nav.navigate("course/0") }, { nav.navigate("course/$it") }, { NavigateToNotes(nav, it)() }) }
    composable(Dest.Import.route) { ImportDestination(vm)(this, it) }
    composable(Dest.Account.route) { AccountScreen(onLogout, PopBackAction(nav), vm::refreshWeek) }
    composable(Dest.Settings.route) { SettingsDestinationContent(vm, nav) }
    // This route is a literal rather than a Dest entry, so a navigate call must use exactly this
    // string to reach it.
    composable("settings/reminders") { RemindersDestinationContent(vm, nav) }

    // ── 功能模块 ──

    composable(Dest.More.route) { PlannerRedirectDestination(nav)(this, it) }
    composable(Dest.CampusRun.route) { CampusRunContent(nav) }
    composable(Dest.ClassCircle.route) { ClassCircleRoute(nav)(this, it) }
    composable(Dest.PaperStudy.route) { PaperStudyRoute(nav)(this, it) }
    composable(Dest.Exams.route) { ExamsEntry(nav)(this, it) }
    composable(Dest.Knowledge.route) { KnowledgeEntry(nav)(this, it) }
    // {cardId} is a path argument, so a route such as knowledge-card/42 matches here with cardId
    // set to 42 in the back stack entry's arguments.
    composable("knowledge-card/{cardId}") { KnowledgeDetailEntry(nav)(this, it) }
    composable(Dest.Notices.route) { NoticeEntry(nav)(this, it) }
    composable(Dest.Review.route) { ReviewEntry(nav)(this, it) }
    composable(Dest.Vocabulary.route) { VocabularyEntry(nav)(this, it) }
    composable(Dest.VocabularyFlashcards.route) { VocabularyFlashcardEntry(nav)(this, it) }
    composable(Dest.VocabularyWordbook.route) { VocabularyWordbookEntry(nav)(this, it) }
    composable(Dest.AiChat.route) { AiChatDestination(vm, nav)(this, it) }
    composable(Dest.MathLab.route) { MathLabDestination(vm, nav)(this, it) }
    composable(Dest.Admin.route) { AdminDestination(context, nav)(this, it) }
    composable(Dest.AppUpdate.route) { AppUpdateDestination(nav)(this, it) }

    // ── 笔记模块 ──

    composable(Dest.AllNotes.route) { NotesHubDestination(vm, nav)(this, it) }
    composable(Dest.CourseDetail.route) { CourseDetailDestination(vm, nav)(this, it) }
    composable(Dest.NoteList.route) { NoteListDestination(vm, nav)(this, it) }
    composable(Dest.NoteDetail.route) { NoteDetailDestination(vm, nav)(this, it) }
    composable(Dest.Handwriting.route) { HandwritingDestination(vm, nav)(this, it) }

        }
    }
}

/** The graph of the signed-in shell, built by [AuthorizedNavGraph]. */
internal fun NavGraphBuilder.appNavGraph(onLogout: () -> Unit, context: Context, nav: NavHostController, vm: AppViewModel) =
    AuthorizedNavGraph(onLogout, context, nav, vm)(this)
