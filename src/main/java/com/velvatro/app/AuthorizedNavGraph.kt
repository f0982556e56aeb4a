/*
 * Builds the navigation graph for the signed-in part of the app. Because it is a function of
 * NavGraphBuilder, it can be handed to a navigation host as its graph builder. Each composable
 * call pairs a route string with the screen drawn for it. All screens share one NavHostController,
 * and those that take the AppViewModel get the same instance, so state kept there carries across
 * these screens. Only the planner receives the logout callback, and only the planner and admin
 * screens receive the Context.
 */
package com.velvatro.app

import android.content.Context
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.velvatro.app.ui.AppViewModel

/**
 * The constructor values are captured by the screen lambdas below and passed on each time a
 * destination is composed.
 */
private class AuthorizedNavGraph(
    private val onLogout: () -> Unit,
    private val context: Context,
    private val nav: NavHostController,
    private val vm: AppViewModel
) : (NavGraphBuilder) -> kotlin.Unit {
    /**
     * with(builder) makes each composable call add its destination to the graph that this builder
     * is assembling.
     */
    override fun invoke(builder: NavGraphBuilder) {
        with(builder) {
    composable(Dest.Planner.route) { PlannerScreen(onLogout, context, nav) }
    composable(Dest.Home.route) { HomeScreen(nav) }
    composable(Dest.Courses.route) { CoursesScreen(nav) }
    composable(Dest.Import.route) { ImportScreen(vm = vm) }
    composable(Dest.Account.route) { AccountScreen(nav = nav) }
    composable(Dest.Settings.route) { SettingsScreen(vm, nav) }
    // This route is a literal rather than a Dest entry, so a navigate call must use exactly this
    // string to reach it.
    composable("settings/reminders") { RemindersScreen(vm, nav) }

    // ── 功能模块 ──

    composable(Dest.More.route) { MoreScreen(nav) }
    composable(Dest.CampusRun.route) { CampusRunScreen(nav) }
    composable(Dest.ClassCircle.route) { ClassCircleScreen(nav) }
    composable(Dest.PaperStudy.route) { PaperStudyScreen(nav) }
    composable(Dest.Exams.route) { ExamsScreen(nav) }
    composable(Dest.Knowledge.route) { KnowledgeScreen(nav) }
    // {cardId} is a path argument, so a route such as knowledge-card/42 matches here with cardId
    // set to 42 in the back stack entry's arguments.
    composable("knowledge-card/{cardId}") { KnowledgeCardScreen(nav) }
    composable(Dest.Notices.route) { NoticesScreen(nav) }
    composable(Dest.Review.route) { ReviewScreen(nav) }
    composable(Dest.Vocabulary.route) { VocabularyScreen(nav) }
    composable(Dest.VocabularyFlashcards.route) { VocabularyFlashcardsScreen(nav) }
    composable(Dest.VocabularyWordbook.route) { VocabularyWordbookScreen(nav) }
    composable(Dest.AiChat.route) { AiChatScreen(vm, nav) }
    composable(Dest.MathLab.route) { MathLabScreen(vm, nav) }
    composable(Dest.Admin.route) { AdminScreen(context, nav) }
    composable(Dest.AppUpdate.route) { AppUpdateScreen(nav) }

    // ── 笔记模块 ──

    composable(Dest.AllNotes.route) { AllNotesScreen(vm, nav) }
    composable(Dest.CourseDetail.route) { CourseDetailScreen(vm, nav) }
    composable(Dest.NoteList.route) { NoteListScreen(vm, nav) }
    composable(Dest.NoteDetail.route) { NoteDetailScreen(vm, nav) }
    composable(Dest.Handwriting.route) { HandwritingScreen(vm, nav) }

        }
    }
}
