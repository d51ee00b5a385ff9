package com.intellij.cwm.plugin.common.carets

import com.intellij.cwm.plugin.common.control.getBackgroundColor
import com.intellij.cwm.plugin.common.users.isMe
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.CustomHighlighterRenderer
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.codeWithMe.model.RemoteCaretData
import java.awt.Graphics

/** Paints a caret line in the user's colour at the end of the highlighter. */
class RemoteCaretHighlighterRenderer(val remoteCaretData: RemoteCaretData) : CustomHighlighterRenderer {
  /** The local user's own caret is not shown. */
  fun shouldShow() = !isMe(remoteCaretData.user)

  override fun paint(editor: Editor, highlighter: RangeHighlighter, g: Graphics) {
    // The local user's highlighter stays in the markup, but it draws nothing.
    if (!shouldShow()) return
    // A 2-pixel bar one line tall at the end offset, so a selection's caret sits at its end.
    val point = editor.offsetToXY(highlighter.endOffset)
    g.color = remoteCaretData.user.getBackgroundColor()
    g.fillRect(point.x, point.y, 2, editor.lineHeight)
  }
}
