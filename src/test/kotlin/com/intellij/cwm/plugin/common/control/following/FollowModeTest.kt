/*
 * Drives the follow mode through the user manager and the overlay's buttons. It checks the overlay
 * texts and the coloured border that marks what the lead is looking at. Changes appear after a
 * delay, so each check sleeps 600 ms in settle and then reads on the event thread. Border checks
 * collect every BorderLineComponent in the layered pane, require Alice's colour on each, and
 * compare the union of their bounds with the target's bounds in layered-pane coordinates.
 */
package com.intellij.cwm.plugin.common.control.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.TestSession
import com.intellij.cwm.plugin.common.control.getBackgroundColor
import com.intellij.cwm.plugin.common.descendants
import com.intellij.cwm.plugin.common.edt
import com.intellij.cwm.plugin.common.users.clientId
import com.jetbrains.rd.platform.codeWithMe.focus.UserFocusManager
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Rectangle
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.SwingUtilities

class FollowModeTest {
  private val session = edt { TestSession() }
  private val users = session.userManager

  @AfterEach
  fun close() = edt { session.close() }

  private fun settle() = Thread.sleep(600)

  /** Once the overlay has settled, it shows the panes with [texts]. */
  private fun assertPanes(vararg texts: String) {
    settle()
    assertEquals(texts.toList(), edt { session.overlayTexts() })
  }

  private fun click(text: String) = edt {
    // single fails unless exactly one showing button has that text.
    session.frame.layeredPane.descendants().filterIsInstance<JButton>().single { it.isShowing && it.text == text }.doClick()
  }

  /** The border in Alice's colour goes round [component]. */
  private fun assertBorderAround(component: JComponent) = edt {
    val lines = session.frame.layeredPane.components.filterIsInstance<BorderLineComponent>()
    assertTrue(lines.all { it.background == session.alice.getBackgroundColor() })
    assertEquals(SwingUtilities.convertRectangle(component.parent, component.bounds, session.frame.layeredPane), lines.map { it.bounds }.reduce(Rectangle::union))
  }

  @Test
  fun `following a guest borders the editor tabs with a following pane, and stopping offers resume for five seconds`() {
    edt {
      session.addCaret(session.alice, 1, 4)
      users.startFollowing(session.alice)
    }
    assertPanes("Following Alice", "Stop")
    // The scroll pane's grandparent stands for the editor tabs area that the border must surround.
    assertBorderAround(session.editor.scrollPane.parent.parent as JComponent)
    // Resizes the frame to check that the border follows the new layout.
    edt { session.frame.setSize(session.frame.width + 60, session.frame.height + 40) }
    settle()
    assertBorderAround(session.editor.scrollPane.parent.parent as JComponent)
    click("Stop")
    assertPanes("Stopped following Alice", "Resume")
    click("Resume")
    settle()
    // Resume makes Alice the lead again.
    assertEquals(session.alice, edt { users.lead.value })
    click("Stop")
    // This 4.9 s plus the 0.6 s in assertPanes passes five seconds, so the stopped pane must be
    // gone.
    Thread.sleep(4900)
    assertPanes()
  }

  @Test
  fun `the lead's active tool window gets the border, opened if hidden`() {
    edt {
      session.toolWindow.hide()
      // Sets Alice's active tool window under her client id, after hiding it, so the test also
      // shows it gets opened.
      ClientId.withClientId(session.alice.clientId) { UserFocusManager.getInstance(session.project).currentActiveToolWindowId = "Terminal" }
      users.startFollowing(session.alice)
    }
    settle()
    assertTrue(edt { session.toolWindow.isVisible })
    assertBorderAround(session.toolWindow.component.parent as JComponent)
  }

  @Test
  fun `followed-by and full sync show their panes`() {
    edt {
      session.addCaret(session.alice, 1, 4)
      // Expects both guests to follow the local user.
      users.requestOtherToFollow()
    }
    assertPanes("Followed by Alice, Bob")
    // Following Alice while she follows back makes this a full sync, shown as its own pane.
    edt { users.startFollowing(session.alice) }
    assertPanes("Full sync with Alice", "Stop")
    click("Stop")
    assertPanes("Stopped full sync with Alice", "Resume")
    click("Resume")
    settle()
    // Resume restores the full sync, not plain following.
    assertTrue(edt { users.isFullSyncWith(session.alice) })
  }
}
