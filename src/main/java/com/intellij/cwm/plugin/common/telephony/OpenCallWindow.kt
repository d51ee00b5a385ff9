/*
 * Opens the call window for the session's project by delegating to OpenCallWindowAction.
 */
package com.intellij.cwm.plugin.common.telephony

import kotlinx.coroutines.CoroutineScope

internal suspend fun TelephonySession.openCallWindow(scope: CoroutineScope) = OpenCallWindowAction.openCallWindow(project)
