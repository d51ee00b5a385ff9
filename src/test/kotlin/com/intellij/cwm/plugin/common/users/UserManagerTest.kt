/*
 * Exercises UserManager through a TestSession holding the local user and two others, built and
 * closed on the Swing thread. The tests cover the user list and lookups, and a user leaving when
 * his lifetime is terminated. They also cover following and full sync, asking others to follow,
 * the per-user actions, and the action name on host and guest. Some checks sit in a later edt
 * block than the call they check, so the test expects those effects only after the calling block
 * has ended.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.TestSession
import com.intellij.cwm.plugin.common.edt
import com.intellij.cwm.plugin.common.toolbar.startFullSync
import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.codeWithMe.model.RdUserId
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class UserManagerTest {
  /**
   * JUnit makes a new instance per test, so each test gets its own session, and its userManager is
   * shared by all the steps of that test.
   */
  private val session = edt { TestSession() }
  private val users = session.userManager

  @AfterEach
  fun close() = edt { session.close() }

  @Test
  fun `the session's users are me and the others until they leave`() = edt {
    assertEquals(session.me, users.me.value)
    assertEquals(listOf(session.alice, session.bob), users.users)
    assertEquals(listOf(session.alice, session.bob), users.getConnectedUsers())
    assertTrue(users.hasGuests.value)
    assertEquals(session.me, users.getUserById(session.me.userId))
    assertEquals(session.bob.properties, users.getUserProperties(session.bob))
    assertNull(users.getUserById(RdUserId("nobody")))
    users.startFollowing(session.bob)
    // Ending Bob's lifetime makes him leave: the lead that was following him must drop to null,
    // and his properties must no longer be found.
    session.bobLifetime.terminate()
    assertEquals(listOf(session.alice), users.users)
    assertNull(users.lead.value)
    assertNull(users.getUserProperties(session.bob))
  }

  @Test
  fun `following, full sync, stopping and asking the others to follow`() {
    edt {
      users.startFollowing(session.alice)
      assertEquals(session.alice, users.lead.value)
      // Following alone is not full sync.
      assertFalse(users.isFullSyncWith(session.alice))
      users.startFullSync(session.bob)
    }
    edt {
      assertTrue(users.isFullSyncWith(session.bob))
      users.stopFollowingOrSync()
      assertNull(users.lead.value)
    }
    edt {
      assertEquals(listOf<Any>(), users.followers)
      // The user whose sync was just stopped still counts as a recent lead, until his lifetime
      // ends.
      assertTrue(users.hasRecentLead(users.users))
      session.bobLifetime.terminate()
      assertFalse(users.hasRecentLead(users.users))
      users.startFollowing(session.alice)
      // Asking the others to follow ends this user's own following, and the user followed before
      // shows up as a follower only in the next edt block.
      users.requestOtherToFollow()
      assertNull(users.lead.value)
    }
    edt { assertEquals(listOf(session.alice), users.followers) }
  }

  @Test
  fun `the actions per user jump to, follow, stop following and sync with that user`() = edt {
    // The caret is given offsets 10 and 14, and jumping to that user must put the local primary
    // caret at 14.
    session.addCaret(session.alice, 10, 14)
    // The destructuring relies on createUserActions returning the actions in this order: jump to,
    // follow, stop, full sync.
    val (jumpTo, follow, stop, fullSync) = users.createUserActions(session.alice)
    jumpTo.actionPerformed(AnActionEvent())
    assertEquals(14, session.editor.caretModel.primaryCaret.offset)
    follow.actionPerformed(AnActionEvent())
    assertEquals(session.alice, users.lead.value)
    stop.actionPerformed(AnActionEvent())
    assertNull(users.lead.value)
    fullSync.actionPerformed(AnActionEvent())
  }.also { edt { assertTrue(users.isFullSyncWith(session.alice)) } }

  @Test
  fun `the plugin's action is named apart on the host and on a guest`() = edt {
    val onHost = users.getCWMActionName()
    // A different owner id makes the code run as on a guest. The finally restores the local id
    // because ownerId is static state that every test shares.
    ClientId.ownerId = ClientId("host")
    try {
      assertNotEquals(onHost, users.getCWMActionName())
    }
    finally {
      ClientId.ownerId = ClientId.localId
    }
  }
}
