/*
 * Saves the subject and teacher choice to preferences, passes them to the view model, and then
 * marks the filter as saved.
 */
package com.velvatro.app.ui.courses

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.velvatro.app.ui.AppViewModel

internal class ApplyFilterAction(
    private val filterPrefs: SharedPreferences,
    private val vm: AppViewModel,
    private val foreignSubject: MutableState<String>,
    private val selectedEnglishTeacher: MutableState<String?>,
    private val filterDirty: MutableState<Boolean>
): () -> Unit {
    override fun invoke() {
        // A null teacher is stored as an empty string, and apply() writes in the background.
        filterPrefs.edit().putString("foreignSubject", foreignSubject.value).putString("englishTeacher", selectedEnglishTeacher.value ?: "").apply()
        // recognised subject modes; nothing extra is done for either
        when (foreignSubject.value) {
            "all" -> {}
            "foreign" -> {}
        }
        // The view model gets the null teacher, not the stored empty string.
        vm.applyLanguageFilter(foreignSubject.value, selectedEnglishTeacher.value)
        // This is cleared last, after the filter has been applied.
        filterDirty.value = false
    }
}
