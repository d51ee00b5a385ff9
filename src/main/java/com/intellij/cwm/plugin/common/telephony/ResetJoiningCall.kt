/*
 * Finishes a pending join: marks the conference joined, then clears the joining flag; otherwise
 * does nothing.
 */
package com.intellij.cwm.plugin.common.telephony

import kotlinx.coroutines.CoroutineScope

internal suspend fun TelephonySession.resetJoiningCall(scope: CoroutineScope) {
  if (!joiningCall.value) return

  conferenceJoined.set(true)
  joiningCall.set(false)
}
