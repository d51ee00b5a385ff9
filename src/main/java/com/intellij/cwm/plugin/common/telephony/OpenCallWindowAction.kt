package com.intellij.cwm.plugin.common.telephony

import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.util.lifetime
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.SwingConstants

object OpenCallWindowAction {
  private val windows = HashMap<Project, JFrame>()

  /** Opens the project's call window, or brings it to the front when it is open. */
  fun openCallWindow(project: Project) {
    // One window per project. A second call only shows and raises it.
    val window = windows.getOrPut(project) {
      JFrame("Call: ${project.name}").apply {
        // the conference is an outside service, not rebuilt here: the window holds a placeholder
        add(JLabel("Conference", SwingConstants.CENTER))
        setSize(400, 300)
        // When the project ends, the entry is dropped and the window disposed, so a later call
        // builds a new window.
        project.lifetime.onTermination {
          windows.remove(project)
          dispose()
        }
      }
    }
    window.isVisible = true
    window.toFront()
  }
}
