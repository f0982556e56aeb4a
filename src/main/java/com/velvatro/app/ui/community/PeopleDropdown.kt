/*
 * Lists each person in the shared array as a dropdown item. Clicking an item goes through
 * PersonPick to record the peer and close the menu.
 */
package com.velvatro.app.ui.community

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONArray

@Composable
private fun ColumnScope.PeopleDropdown(people: MutableState<JSONArray>, peerId: MutableState<String>, peopleMenu: MutableState<Boolean>) {
    // The count is read from people.value on every pass, so the items follow the current array,
    // and an empty array shows nothing.
    repeat(people.value.length()) {
        val person = people.value.getJSONObject(it)
        DropdownMenuItem(text = { PersonName(person) }, onClick = PersonPick(person, peerId, peopleMenu))
    }
}
