// Stand-in for the host IDE: a plain replacement with only what this project calls.
package com.jetbrains.rd.platform.codeWithMe.focus

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

class UserFocusManager {
  private val activeToolWindows = HashMap<ClientId, String?>()

  /** The tool window active for the current client. */
  var currentActiveToolWindowId: String?
    get() = activeToolWindows[ClientId.current]
    set(value) {
      activeToolWindows[ClientId.current] = value
    }

  companion object {
    fun getInstance(project: Project): UserFocusManager = project.service()
  }
}
