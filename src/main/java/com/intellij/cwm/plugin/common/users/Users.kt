package com.intellij.cwm.plugin.common.users

import com.intellij.codeWithMe.ClientId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.util.reactive.IPropertyView

/**
 * Two users share a ClientId exactly when their client id strings are equal.
 */
val RdUserModel.clientId: ClientId get() = ClientId(userId.clientIdValue)

/** The user of the local client. */
fun isMe(user: RdUserModel) = user.clientId == ClientId.localId

/** The user of the session owner's client. */
fun isOwner(user: RdUserModel) = user.clientId == ClientId.ownerId

/**
 * The host is the session owner, by the same check.
 */
fun isHost(user: RdUserModel) = isOwner(user)

data class ConnectableUser(val user: RdUserModel, val connected: IPropertyView<Boolean>)
