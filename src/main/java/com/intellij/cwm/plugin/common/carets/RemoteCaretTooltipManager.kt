/*
 * Shows at most one name label at a time, under a remote caret and in that user's colour, and
 * hides it after a timeout. A single shared instance holds the current popup and a one-shot timer.
 * Each show first hides the previous popup and then restarts the timer with the new delay, so the
 * timeout counts from the latest show.
 */
package com.intellij.cwm.plugin.common.carets

import com.intellij.cwm.plugin.common.control.getBackgroundColor
import com.intellij.openapi.editor.Editor
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.Popup
import javax.swing.PopupFactory
import javax.swing.SwingUtilities
import javax.swing.Timer

class RemoteCaretTooltipManager private constructor() {
  companion object {
    private val instance = RemoteCaretTooltipManager()

    fun getInstance() = instance
  }

  private var popup: Popup? = null
  /**
   * Fires only once. Its delay is set again on each show.
   */
  private val hideTimer = Timer(0) { hideTooltip() }.apply { isRepeats = false }

  /** Shows the caret user's name under the caret for [timeoutMs]. */
  fun showUserTooltip(editor: Editor, remoteCaret: RemoteCaret, timeoutMs: Int) {
    hideTooltip()
    val component = editor.contentComponent
    // When the editor is not on screen nothing is shown, and any earlier tooltip has already been
    // hidden by the call above.
    if (!component.isShowing) return
    val user = remoteCaret.remoteCaretData.user
    val label = JLabel(user.name).apply {
      isOpaque = true
      background = user.getBackgroundColor()
      border = BorderFactory.createEmptyBorder(1, 4, 1, 4)
    }
    // Places the label one line below the caret's end offset.
    val point = editor.offsetToXY(remoteCaret.highlighter.endOffset).apply { y += editor.lineHeight }
    // Popups take screen coordinates, so the editor-relative point is converted first.
    SwingUtilities.convertPointToScreen(point, component)
    popup = PopupFactory.getSharedInstance().getPopup(component, label, point.x, point.y).apply { show() }
    hideTimer.initialDelay = timeoutMs
    hideTimer.restart()
  }

  private fun hideTooltip() {
    popup?.hide()
    popup = null
  }
}
