/*
 * Builds a user's toolbar actions, each an AnAction that calls the user manager when triggered:
 * jump to the user, follow, stop, or full sync. startFullSync is follow plus a request that the
 * other user follow back.
 */
package com.intellij.cwm.plugin.common.toolbar

import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.codeWithMe.model.RdUserModel

private fun action(text: String, perform: () -> Unit): AnAction = object : AnAction(text) {
  override fun actionPerformed(e: AnActionEvent) = perform()
}

fun createJumpToAction(userManager: UserManager, user: RdUserModel) = action("Jump to ${user.name}") { userManager.jumpTo(user) }

fun createFollowAction(userManager: UserManager, user: RdUserModel) = action("Follow ${user.name}") { userManager.startFollowing(user) }

fun createStopFollowingAction(userManager: UserManager, user: RdUserModel) = action("Stop Following") { userManager.stopFollowingOrSync() }

fun createFullSyncAction(userManager: UserManager, user: RdUserModel) = action("Full Sync with ${user.name}") { userManager.startFullSync(user) }

/** Follows [user] and has [user] follow back. */
fun UserManager.startFullSync(user: RdUserModel) {
  // Follows first, then asks the user to follow back. In UserManagerImpl that request is granted
  // on a later event, not during this call.
  startFollowing(user)
  requestFollowing(user, true)
}
