package com.velvatro.app.data.cloud

/** A failure coming back from the cloud backend. */
class CloudException(message: String, val status: Int = 0, val code: String = "") : Exception(message)
