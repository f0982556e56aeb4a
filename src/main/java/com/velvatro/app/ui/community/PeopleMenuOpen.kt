/*
 * Click callback that opens the people menu by setting its shared flag to true.
 */
package com.velvatro.app.ui.community

import androidx.compose.runtime.MutableState

private data class PeopleMenuOpen(private val peopleMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        peopleMenu.value = true
    }
}
