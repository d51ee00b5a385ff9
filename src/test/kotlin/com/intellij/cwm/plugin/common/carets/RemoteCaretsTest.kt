/*
 * Checks remote carets in the session's editor in two ways. It paints the editor into an image and
 * reads pixel colours, and it queries the highlighter service directly. One test looks at a
 * guest's caret, selection and delayed name label. One checks which caret findRemoteCaret picks
 * when carets overlap or are hidden. One checks that a caret led by the local user mirrors the
 * local selection until its highlighter is disposed.
 */
package com.intellij.cwm.plugin.common.carets

import com.intellij.cwm.plugin.common.TestSession
import com.intellij.cwm.plugin.common.control.getBackgroundColor
import com.intellij.cwm.plugin.common.descendants
import com.intellij.cwm.plugin.common.edt
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Color
import java.awt.Window
import java.awt.image.BufferedImage
import javax.swing.JLabel

class RemoteCaretsTest {
  private val session = edt { TestSession() }

  @AfterEach
  fun close() = edt { session.close() }

  /**
   * Repaints the whole editor, then samples at the offset's x plus dx, halfway down that line.
   */
  private fun paintedColor(offset: Int, dx: Int): Color = with(session.editor) {
    val image = BufferedImage(contentComponent.width, contentComponent.height, BufferedImage.TYPE_INT_RGB)
    contentComponent.paint(image.graphics)
    val point = offsetToXY(offset)
    Color(image.getRGB(point.x + dx, point.y + lineHeight / 2))
  }

  /**
   * Searches every window, so a popup label counts as well as the frame's labels.
   */
  private fun shownLabels() = Window.getWindows().flatMap { it.descendants() }.filter { it.isShowing }.mapNotNull { (it as? JLabel)?.text }

  @Test
  fun `a guest's caret shows its selection and caret in the guest's colour, then the guest's name`() {
    edt {
      // Selects "line" on the second line, from 9 to 13, with the caret at 13.
      session.addCaret(session.alice, 9, 13)
      assertEquals(session.alice.getBackgroundColor(), paintedColor(13, 0))
      assertNotEquals(Color.WHITE, paintedColor(9, 0))
      // Offset 15 falls inside "two", past the selection's end, so it stays unpainted.
      assertEquals(Color.WHITE, paintedColor(15, 0))
      // The name is not shown at once.
      assertTrue("Alice" !in shownLabels())
    }
    // Waits 1.5 s before expecting Alice's name.
    Thread.sleep(1500)
    edt { assertTrue("Alice" in shownLabels()) }
  }

  @Test
  fun `findRemoteCaret returns the first visible caret at an offset`() = edt {
    val service = RemoteCaretHighlighterService.getInstance(session.project)
    // This caret covers 0..14 but is the local user's own, so it is not shown and must be skipped
    // at offset 11.
    session.addCaret(session.me, 0, 14, lead = session.alice)
    session.addCaret(session.bob, 20, 22)
    val alices = session.addCaret(session.alice, 9, 13)
    val found = service.findRemoteCaret(11, session.editor)!!
    assertEquals(session.alice, found.remoteCaretData.user)
    assertEquals(alices, found.highlighter)
    // Offset 22 is Bob's end offset, so a caret's end counts as inside its range.
    assertEquals(session.bob, service.findRemoteCaret(22, session.editor)!!.remoteCaretData.user)
    // Offset 4 lies only in the hidden local caret's range, so nothing is found.
    assertNull(service.findRemoteCaret(4, session.editor))
  }

  @Test
  fun `a caret led by the local user follows the local carets until its highlighter is removed`() = edt {
    val caret = session.editor.caretModel.primaryCaret
    caret.setSelection(2, 5)
    // With the local user as lead, the highlighter takes the local selection 2..5, not the 0..0
    // passed here.
    val highlighter = session.addCaret(session.alice, 0, 0, lead = session.me)
    fun mirrored() = session.editor.markupModel.allHighlighters.map { it.startOffset to it.endOffset }
    assertEquals(listOf(2 to 5), mirrored())
    caret.setSelection(10, 17)
    assertEquals(listOf(10 to 17), mirrored())
    assertEquals(session.alice, (session.editor.markupModel.allHighlighters[0].customRenderer as RemoteCaretHighlighterRenderer).remoteCaretData.user)
    highlighter.dispose()
    // After the dispose, moving the local caret must not bring a highlighter back.
    caret.moveToOffset(3)
    assertEquals(listOf<Pair<Int, Int>>(), mirrored())
  }
}
