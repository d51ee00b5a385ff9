// Stand-in for the host IDE: a plain replacement with only what this project calls.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.ex.MarkupModelEx
import com.intellij.openapi.editor.impl.CaretModelImpl
import com.intellij.openapi.project.Project
import java.awt.Point
import javax.swing.JComponent
import javax.swing.text.JTextComponent

interface Editor {
  val document: Document
  val project: Project?
  val caretModel: CaretModelImpl
  val markupModel: MarkupModelEx
  val contentComponent: JComponent
  val lineHeight: Int
  fun offsetToXY(offset: Int): Point
}

class Document(val text: String) {
  internal val markupModels = HashMap<Project?, MarkupModelEx>()
}

/** The editor's caret: the caret and selection of its text component. */
class Caret(private val text: JTextComponent) {
  val offset: Int get() = text.caretPosition
  val selectionStart: Int get() = text.selectionStart
  val selectionEnd: Int get() = text.selectionEnd

  fun moveToOffset(offset: Int) {
    text.caretPosition = offset
  }

  fun setSelection(start: Int, end: Int) = text.select(start, end)
}
