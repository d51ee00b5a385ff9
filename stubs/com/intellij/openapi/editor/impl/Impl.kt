// Stand-in for the host IDE: a plain replacement with only what this project calls.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.ex.MarkupModelEx
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.markup.CustomHighlighterRenderer
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import javax.swing.text.JTextComponent

class CaretModelImpl(text: JTextComponent) : Disposable {
  private val listeners = ArrayList<() -> Unit>()
  val primaryCaret = Caret(text)
  /**
   * Always a single caret here, unlike the IDE, which supports several.
   */
  val allCarets: List<Caret> get() = listOf(primaryCaret)

  init {
    text.addCaretListener { listeners.toList().forEach { it() } }
  }

  /** [listener] is called as the carets move, until [parent] is disposed. */
  fun addCaretListener(parent: Disposable, listener: () -> Unit) {
    listeners.add(listener)
    Disposer.register(parent) { listeners.remove(listener) }
  }

  override fun dispose() {}
}

object DocumentMarkupModel {
  fun forDocument(document: Document, project: Project?, create: Boolean): MarkupModelEx? =
    if (create) document.markupModels.getOrPut(project) { MarkupModelEx(document) } else document.markupModels[project]
}

open class RangeMarkerImpl(private val model: MarkupModelEx, override val startOffset: Int, override val endOffset: Int, override val layer: Int) : RangeHighlighterEx {
  /**
   * Never read in this stub; in the IDE it decides how the marker shifts on an insertion at its
   * offset.
   */
  var isStickingToRight = false
  override var customRenderer: CustomHighlighterRenderer? = null
  private var key: TextAttributesKey? = null
  override val textAttributesKey: TextAttributesKey? get() = key
  override val document: Document get() = model.document

  override fun setTextAttributesKey(key: TextAttributesKey) {
    this.key = key
  }

  override fun dispose() = model.remove(this)
}
