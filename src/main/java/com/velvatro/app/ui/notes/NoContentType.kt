/*
 * Content-type function that returns null for every note it receives.
 */
package com.velvatro.app.ui.notes

import com.velvatro.app.data.model.NoteEntity

internal object NoContentType : (NoteEntity) -> Any? {

    override fun invoke(item: NoteEntity): Any? = null
}
