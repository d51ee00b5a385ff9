/*
 * Holds a project's call state as three observable flags, all false at the start.
 */
package com.intellij.cwm.plugin.common.telephony

import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.reactive.Property

class TelephonySession(val project: Project) {
  val isCallInBrowser = Property(false)
  val joiningCall = Property(false)
  val conferenceJoined = Property(false)
}
