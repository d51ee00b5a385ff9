// Stand-in for the host IDE: a plain replacement with only what this project calls.
package com.intellij.openapi.editor.markup

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import java.awt.Color
import java.awt.Graphics

enum class HighlighterTargetArea { EXACT_RANGE }

class TextAttributes(val backgroundColor: Color?)

interface RangeHighlighter {
  val document: Document
  val startOffset: Int
  val endOffset: Int
  fun dispose()
}

fun interface CustomHighlighterRenderer {
  fun paint(editor: Editor, highlighter: RangeHighlighter, g: Graphics)
}
