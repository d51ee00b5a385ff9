/*
 * Sets up the host's side for tests, as the example does: a project with an open editor over a
 * three-line document, a Terminal tool window, a visible frame, and three joined users. Tests
 * build and close it through edt, which runs a block on the event thread, waits for it and
 * rethrows its failure on the calling thread. Only Bob's lifetime is kept, so a test can end it.
 * addCaret and overlayTexts give tests remote carets and the overlay's visible texts.
 */
package com.intellij.cwm.plugin.common

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.carets.RemoteCaretHighlighterService
import com.intellij.cwm.plugin.common.carets.RemoteCaretModel
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.UserManagerImpl
import com.intellij.cwm.plugin.common.users.clientId
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.impl.IdeFrameImpl
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RemoteCaretData
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.awt.Component
import java.awt.Container
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JLayeredPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities

/**
 * runCatching keeps a failure inside the event thread's block, so getOrThrow rethrows it to the
 * caller.
 */
fun <T> edt(block: () -> T): T {
  var result: Result<T>? = null
  SwingUtilities.invokeAndWait { result = runCatching(block) }
  return result!!.getOrThrow()
}

/**
 * Lists depth-first with the component first: a panel holding a label and a button gives panel,
 * label, button.
 */
fun Component.descendants(): List<Component> = listOf(this) + ((this as? Container)?.components?.flatMap { it.descendants() } ?: listOf())

/** The host's part, as the example plays it: a project in its window, with me and two guests in the session. */
class TestSession : AutoCloseable {
  val project = Project("test")
  // The lines start at offsets 0, 9 and 18, so 9..13 is "line" on the second line.
  val editor = EditorEx(Document("line one\nline two\nline three\n"), project)
  val toolWindow = ToolWindowManager.getInstance(project).registerToolWindow("Terminal", JTextArea("$"))
  val frame = IdeFrameImpl(project)
  val userManager = UserManager.getInstance(project) as UserManagerImpl
  // The local client id makes isMe true for this user.
  val me = RdUserModel(RdUserId(ClientId.localId.value), "Me")
  val alice = RdUserModel(RdUserId("alice"), "Alice")
  val bob = RdUserModel(RdUserId("bob"), "Bob")
  // Kept so a test can end it and make Bob leave.
  val bobLifetime = LifetimeDefinition()

  init {
    project.service<FileEditorManagerImpl>().openEditor(editor, "text")
    frame.isVisible = true
    userManager.userJoined(LifetimeDefinition(), me)
    userManager.userJoined(LifetimeDefinition(), alice)
    userManager.userJoined(bobLifetime, bob)
  }

  /** [user]'s caret with a selection, added on its behalf. */
  fun addCaret(user: RdUserModel, start: Int, end: Int, lead: RdUserModel? = user) = ClientId.withClientId(user.clientId) {
    // Each caret gets a fresh lifetime that the session never ends. The result is whatever
    // addRemoteCaret returns.
    RemoteCaretHighlighterService.getInstance(project).addRemoteCaret(LifetimeDefinition(), editor, RemoteCaretModel(RemoteCaretData(user, lead, false), start, end))
  }

  /** The texts of the panes that the window shows over its content. */
  fun overlayTexts() = frame.layeredPane.components.filter { frame.layeredPane.getLayer(it) in 1 until JLayeredPane.POPUP_LAYER }.flatMap { it.descendants() }
    .filter { it.isShowing }.mapNotNull { (it as? JLabel)?.text ?: (it as? JButton)?.text }

  // Closes the project first, then disposes the frame.
  override fun close() {
    project.close()
    frame.dispose()
  }
}
