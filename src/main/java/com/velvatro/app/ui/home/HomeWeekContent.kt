/*
 * Returns the content lambda for an animation keyed by week number. Courses are kept only if
 * enabled and the week is in their week list, recomputed when the list or week changes; dates come
 * from the calendar, or are empty without one. todayIndex is 1-based, e.g. today at dates[2] gives
 * 3, and is null when today is outside the week. Course taps set detail.
 */
package com.velvatro.app.ui.home

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.velvatro.app.data.model.CourseEntity
import com.velvatro.app.ui.AppViewModel
import com.velvatro.app.ui.HomeUiState
import com.velvatro.app.ui.theme.UiQuality
import com.velvatro.app.util.ScheduleCalendar
import java.time.LocalDate

/** 周网格内容：按周过滤启用的课程并渲染周网格。 */
internal fun homeWeekContent(
    calendar: ScheduleCalendar?,
    periods: Int,
    vm: AppViewModel,
    quality: UiQuality,
    state: State<HomeUiState>,
    today: MutableState<LocalDate>,
    selectedDate: MutableState<LocalDate>,
    detail: MutableState<CourseEntity?>,
): @Composable AnimatedContentScope.(Int) -> Unit = { week ->
    val courses = remember(state.value.courses, week) { state.value.courses.filter { it.enabled && week in it.weekList() } }
    val dates = calendar?.dates(week) ?: emptyList()
    val slotTimes = vm.periodTimes()
    val todayIndex = dates.indexOf(today.value).takeIf { it >= 0 }?.plus(1)
    val onCourse: (CourseEntity) -> Unit = remember { { detail.value = it } }
    WeeklyGrid(
        courses,
        periods,
        slotTimes,
        todayIndex,
        dates,
        selectedDate.value,
        {
            // The selected date is stored first; setDay gets its ISO weekday, Monday 1 to Sunday
            // 7.
            selectedDate.value = it
            // 点日期切换选中日期与对应星期
            vm.setDay(it.dayOfWeek.value)
        },
        quality,
        onCourse,
    )
}
