/*
 * Checks three behaviours on real Swing frames. The call window opens only when the call is not in
 * the browser, and at most once per project. Resetting the joining flag joins the conference only
 * when that flag was set. The plugin.xml balloon-ids extension lists every notification display
 * id.
 */
package com.intellij.cwm.plugin.common.telephony

import com.intellij.cwm.plugin.common.CommonNotifications
import com.intellij.cwm.plugin.common.statistics.CwmBalloonIdsHolder
import com.intellij.internal.statistic.collectors.fus.ui.BalloonIdsHolder
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Frame
import javax.swing.SwingUtilities
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

class CallWindowAndStatisticsTest {
  private val scope = object : CoroutineScope {}

  /**
   * Starts the suspend block on the Swing thread and returns once invokeAndWait does. The
   * completion calls getOrThrow, so a failure before the block's first suspension fails the test.
   * Work after a suspension is not awaited.
   */
  private fun run(block: suspend () -> Unit) = SwingUtilities.invokeAndWait {
    block.startCoroutine(Continuation(EmptyCoroutineContext) { it.getOrThrow() })
  }

  /**
   * Only showing frames with this project's call title count, so a disposed window drops out of
   * the list.
   */
  private fun callWindows(project: Project) = Frame.getFrames().filter { it.isShowing && it.title == "Call: ${project.name}" }

  @Test
  fun `one call window per project, opened only when the call is not in the browser`() {
    val telephony = TelephonySession(Project("call"))
    telephony.isCallInBrowser.set(true)
    run { telephony.openCallWindowIfNotInBrowser(scope) }
    assertEquals(listOf<Frame>(), callWindows(telephony.project))
    telephony.isCallInBrowser.set(false)
    run { telephony.openCallWindowIfNotInBrowser(scope) }
    val window = callWindows(telephony.project).single()
    // A second open, this time without the browser check, must reuse the existing window rather
    // than add a frame.
    run { telephony.openCallWindow(scope) }
    assertEquals(listOf(window), callWindows(telephony.project))
    // Project.close disposes the project's Disposable services and terminates its lifetime, and
    // one of these must dispose the window.
    SwingUtilities.invokeAndWait { telephony.project.close() }
    assertFalse(window.isDisplayable)
  }

  @Test
  fun `resetting the joining call joins the conference only while joining`() {
    val telephony = TelephonySession(Project("call"))
    // With joiningCall unset, the reset must leave conferenceJoined false.
    run { telephony.resetJoiningCall(scope) }
    assertFalse(telephony.conferenceJoined.value)
    telephony.joiningCall.set(true)
    run { telephony.resetJoiningCall(scope) }
    assertTrue(telephony.conferenceJoined.value)
    assertFalse(telephony.joiningCall.value)
  }

  @Test
  fun `the balloon ids extension from plugin xml lists every display id`() {
    // The stub reads the extensions from META-INF/plugin.xml on the test class path, so this also
    // checks that exactly one holder is registered there.
    val holder = BalloonIdsHolder.getExtensions().single()
    assertTrue(holder is CwmBalloonIdsHolder)
    // Order matters: the ids must follow the DisplayId entries in declaration order.
    assertEquals(CommonNotifications.DisplayId.entries.map { it.value }, holder.getBalloonIds())
  }
}
