// Stand-in for the host IDE: a plain replacement with only what this project calls.
package com.intellij.openapi.wm.impl

import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import java.awt.BorderLayout
import javax.swing.JFrame

/** The project's window: the editor area above the tool windows. */
class IdeFrameImpl(project: Project) : JFrame(project.name) {
  init {
    add(project.service<FileEditorManagerImpl>().component)
    add(ToolWindowManager.getInstance(project).component, BorderLayout.SOUTH)
    setSize(900, 600)
  }
}
