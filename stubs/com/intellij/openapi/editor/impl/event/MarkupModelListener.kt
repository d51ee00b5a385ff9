// Stand-in for the host IDE: a plain replacement with only what this project calls.
package com.intellij.openapi.editor.impl.event

import com.intellij.openapi.editor.ex.RangeHighlighterEx

interface MarkupModelListener {
  fun afterAdded(highlighter: RangeHighlighterEx) {}
  fun afterRemoved(highlighter: RangeHighlighterEx) {}
}
