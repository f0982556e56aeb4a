package com.velvatro.app.data.cloud

import android.content.Context

/** The application context CloudApi loads its pinned certificate with; ClassNoteApp.onCreate sets it. */
object CloudApiContext {
    lateinit var context: Context
        private set

    fun init(context: Context) {
        this.context = context.applicationContext
    }
}
