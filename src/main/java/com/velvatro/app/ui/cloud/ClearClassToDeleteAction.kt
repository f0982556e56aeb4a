/*
 * A no-argument callback that cancels a pending class deletion by setting the shared selection to
 * null.
 */
package com.velvatro.app.ui.cloud

import androidx.compose.runtime.MutableState
import com.velvatro.app.data.cloud.CloudClass

internal class ClearClassToDeleteAction(
    private val classToDelete: MutableState<CloudClass?>,
) : () -> Unit {
    override fun invoke() {
        classToDelete.value = null
    }
}
