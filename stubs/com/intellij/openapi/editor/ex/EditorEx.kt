// Stand-in for the host IDE: a plain replacement with only what this project calls.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.CaretModelImpl
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.editor.impl.RangeMarkerImpl
import com.intellij.openapi.editor.impl.event.MarkupModelListener
import com.intellij.openapi.editor.markup.CustomHighlighterRenderer
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.awt.Graphics
import java.awt.Point
import java.awt.Rectangle
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.text.DefaultHighlighter

/** The host's text editor: a text area that paints the document's and its own highlighters. */
class EditorEx(override val document: Document, override val project: Project?) : Editor {
  override val markupModel = MarkupModelEx(document)
  private val documentMarkupModel = DocumentMarkupModel.forDocument(document, project, true)!!

  override val contentComponent: JTextArea = object : JTextArea(document.text) {
    override fun paintComponent(g: Graphics) {
      g.color = background
      g.fillRect(0, 0, width, height)
      val highlighters = (documentMarkupModel.allHighlighters + markupModel.allHighlighters).sortedBy { it.layer }
      for (h in highlighters) {
        // Only the key's default background colour is painted, and a highlighter without a key
        // paints no background. The IDE's editor also paints foregrounds and effects, and uses a
        // highlighter's own text attributes.
        val color = h.textAttributesKey?.defaultAttributes?.backgroundColor ?: continue
        DefaultHighlighter.DefaultHighlightPainter(color).paint(g, h.startOffset, h.endOffset, Rectangle(insets.left, insets.top, width, height), this)
      }
      isOpaque = false
      super.paintComponent(g)
      highlighters.forEach { it.customRenderer?.paint(this@EditorEx, it, g) }
    }
  }.apply { isEditable = false }

  override val caretModel = CaretModelImpl(contentComponent)
  val scrollPane = JScrollPane(contentComponent)
  override val lineHeight: Int get() = contentComponent.getFontMetrics(contentComponent.font).height

  override fun offsetToXY(offset: Int): Point = contentComponent.modelToView2D(offset).bounds.location

  init {
    val repaint = object : MarkupModelListener {
      override fun afterAdded(highlighter: RangeHighlighterEx) = contentComponent.repaint()
      override fun afterRemoved(highlighter: RangeHighlighterEx) = contentComponent.repaint()
    }
    markupModel.addMarkupModelListener(caretModel, repaint)
    documentMarkupModel.addMarkupModelListener(caretModel, repaint)
  }
}

interface RangeHighlighterEx : RangeHighlighter {
  var customRenderer: CustomHighlighterRenderer?
  val textAttributesKey: TextAttributesKey?
  val layer: Int
  fun setTextAttributesKey(key: TextAttributesKey)
}

class MarkupModelEx(val document: Document) {
  private val highlighters = ArrayList<RangeHighlighterEx>()
  private val listeners = ArrayList<MarkupModelListener>()
  val allHighlighters: List<RangeHighlighterEx> get() = highlighters.toList()

  /**
   * The stub ignores textAttributes, targetArea and isPersistent, whereas the IDE's markup model
   * uses them in making the highlighter.
   */
  fun addRangeHighlighterAndChangeAttributes(
    textAttributes: TextAttributes?, startOffset: Int, endOffset: Int, layer: Int, targetArea: HighlighterTargetArea,
    isPersistent: Boolean, changeAttributesAction: (RangeHighlighterEx) -> Unit,
  ): RangeHighlighterEx {
    val highlighter = RangeMarkerImpl(this, startOffset, endOffset, layer)
    changeAttributesAction(highlighter)
    highlighters.add(highlighter)
    listeners.toList().forEach { it.afterAdded(highlighter) }
    return highlighter
  }

  internal fun remove(highlighter: RangeHighlighterEx) {
    if (highlighters.remove(highlighter)) listeners.toList().forEach { it.afterRemoved(highlighter) }
  }

  /** Calls [processor] on the highlighters touching start..end in offset order, until it returns false. */
  fun processRangeHighlightersOverlappingWith(start: Int, end: Int, processor: (RangeHighlighterEx) -> Boolean): Boolean =
    highlighters.filter { it.startOffset <= end && start <= it.endOffset }.sortedBy { it.startOffset }.all(processor)

  fun addMarkupModelListener(parent: Disposable, listener: MarkupModelListener) {
    listeners.add(listener)
    Disposer.register(parent) { listeners.remove(listener) }
  }
}
