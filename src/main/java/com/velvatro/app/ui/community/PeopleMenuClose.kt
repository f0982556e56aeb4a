/*
 * Click callback that closes the people menu by setting its shared flag to false.
 */
package com.velvatro.app.ui.community

import androidx.compose.runtime.MutableState

private data class PeopleMenuClose(private val peopleMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        peopleMenu.value = false
    }
}
