// Stand-in for the host IDE: a plain replacement with only what this project calls.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.project.Project

abstract class FileEditorManager {
  abstract val selectedEditor: FileEditor?
  abstract val allEditors: Array<FileEditor>
  val selectedTextEditor: Editor? get() = (selectedEditor as? TextEditor)?.editor

  companion object {
    fun getInstance(project: Project): FileEditorManager = project.service<FileEditorManagerImpl>()
  }
}

interface FileEditor

class TextEditor(val editor: Editor) : FileEditor
