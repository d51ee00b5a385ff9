package com.jetbrains.codeWithMe.model

/**
 * The clientIdValue string also seeds the user's palette colour.
 */
data class RdUserId(val clientIdValue: String)

data class RdUserProperties(val readOnly: Boolean = false)

data class RdUserModel(val userId: RdUserId, val name: String, val properties: RdUserProperties = RdUserProperties())

/** A caret of [user]; [lead] is the user whose carets it shows, unless it was set manually. */
data class RemoteCaretData(val user: RdUserModel, val lead: RdUserModel?, val isSetManually: Boolean)
