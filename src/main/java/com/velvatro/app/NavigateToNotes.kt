/*
 * Function object that stores an id and navigates to notes/<id> when called, so 7 gives notes/7.
 */
package com.velvatro.app

import androidx.navigation.NavHostController

class NavigateToNotes(
    private val nav: NavHostController,
    private val id: Long,
) : () -> Unit {
    override fun invoke() {
        nav.navigate("notes/$id")
    }
}
