// Stand-in for the host IDE: a plain replacement with only what this project calls.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.ui.tabs.impl.JBEditorTabs
import com.intellij.ui.tabs.impl.JBTabsImpl
import java.awt.BorderLayout
import javax.swing.JPanel

/** The editor area: editor tabs holding the open editors. */
class FileEditorManagerImpl : FileEditorManager() {
  private val editors = ArrayList<TextEditor>()
  private val tabs = JBEditorTabs()
  val component = JPanel(BorderLayout()).apply { add(tabs) }
  /**
   * Makes new wrapper objects on every read, whereas the IDE returns one lasting splitters
   * instance.
   */
  val splitters get() = EditorsSplitters(EditorWindow(EditorTabbedContainer(tabs)))
  override val selectedEditor: FileEditor? get() = editors.getOrNull(tabs.selectedIndex)
  override val allEditors: Array<FileEditor> get() = editors.toTypedArray()

  fun openEditor(editor: EditorEx, title: String): TextEditor = TextEditor(editor).also {
    editors.add(it)
    tabs.addTab(title, editor.scrollPane)
    tabs.selectedIndex = editors.size - 1
  }
}

class EditorsSplitters(val currentWindow: EditorWindow?)

class EditorWindow(val tabbedPane: EditorTabbedContainer?)

class EditorTabbedContainer(val tabs: JBTabsImpl)
