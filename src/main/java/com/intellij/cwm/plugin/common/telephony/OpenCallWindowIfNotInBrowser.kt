/*
 * Opens the session project's call window only when the call isn't already shown in a browser.
 */
package com.intellij.cwm.plugin.common.telephony

import kotlinx.coroutines.CoroutineScope

internal suspend fun TelephonySession.openCallWindowIfNotInBrowser(scope: CoroutineScope) {
  if (!isCallInBrowser.value) OpenCallWindowAction.openCallWindow(project)
}
