/*
 * Menu-item callback that stores the person's id as the selected peer and then closes the people
 * menu.
 */
package com.velvatro.app.ui.community

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal data class PersonPick(
    private val person: JSONObject,
    private val peerId: MutableState<String>,
    private val peopleMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // getString throws if the person has no id.
        peerId.value = person.getString("id")
        peopleMenu.value = false
    }
}
