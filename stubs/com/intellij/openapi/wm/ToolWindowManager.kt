// Stand-in for the host IDE: a plain replacement with only what this project calls.
package com.intellij.openapi.wm

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.toolWindow.InternalDecoratorImpl
import java.awt.GridLayout
import javax.swing.JComponent
import javax.swing.JPanel

class ToolWindowManager {
  private val toolWindows = HashMap<String, ToolWindow>()
  val component = JPanel(GridLayout(1, 0))

  /**
   * A repeated id just replaces the entry here; the IDE refuses a duplicate tool window id.
   */
  fun registerToolWindow(id: String, content: JComponent): ToolWindow = ToolWindow(id, content).also {
    toolWindows[id] = it
    component.add(content.parent)
  }

  fun getToolWindow(id: String): ToolWindow? = toolWindows[id]

  companion object {
    fun getInstance(project: Project): ToolWindowManager = project.service()
  }
}

class ToolWindow(id: String, val component: JComponent) {
  private val decorator = InternalDecoratorImpl(id, component)
  val isVisible: Boolean get() = decorator.isVisible

  fun show() = setVisible(true)
  fun hide() = setVisible(false)

  private fun setVisible(visible: Boolean) {
    decorator.isVisible = visible
    decorator.parent?.revalidate()
  }
}
