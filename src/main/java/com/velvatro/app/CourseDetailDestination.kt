/*
 * Shows one course's details for a back-stack entry; back pops the stack and the second callback
 * opens the note list for that course.
 */
package com.velvatro.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velvatro.app.ui.AppViewModel
import com.velvatro.app.ui.courses.CourseDetailScreen

internal class CourseDetailDestination(private val vm: AppViewModel, private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing or non-numeric "id" argument yields 0L instead of throwing.
        val courseId = entry.arguments?.getString("id")?.toLongOrNull() ?: 0L
        CourseDetailScreen(vm, courseId, { nav.popBackStack() }, { nav.navigate("notes/$courseId") })
    }
}
