// The start: plays the host IDE's part. It opens the project's window, lets the host user and two guests join,
// follows one guest and shows that guest's caret and selection in the editor.
package example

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
import com.jetbrains.rd.platform.util.lifetime
import javax.swing.JFrame
import javax.swing.JTextArea
import javax.swing.SwingUtilities

/**
 * Runs all setup on the Swing event thread, because it builds the window and the editor and
 * changes users, carets and follow state.
 */
fun main() = SwingUtilities.invokeLater {
  val project = Project("example")
  // The second line of this text starts at offset 13, so the caret below, with its selection from
  // 19 to 35, lies on that line and begins at `greeting`.
  val editor = EditorEx(Document("fun main() {\n  val greeting = \"Hello\"\n  println(greeting)\n}\n"), project)
  project.service<FileEditorManagerImpl>().openEditor(editor, "Main.kt")
  ToolWindowManager.getInstance(project).registerToolWindow("Terminal", JTextArea("$ mvn verify"))
  IdeFrameImpl(project).apply {
    defaultCloseOperation = JFrame.EXIT_ON_CLOSE
    isVisible = true
  }

  // Casts to UserManagerImpl because userJoined exists only on that class.
  val userManager = UserManager.getInstance(project) as UserManagerImpl
  val guest = RdUserModel(RdUserId("guest-1"), "Alice")
  // The host gets the local client id, so isMe is true for it and its own caret is not painted.
  // The two guests get ids of their own.
  for (user in listOf(RdUserModel(RdUserId(ClientId.localId.value), "Host"), guest, RdUserModel(RdUserId("guest-2"), "Bob"))) {
    // Each user stays in the session until the project's lifetime ends.
    userManager.userJoined(project.lifetime, user)
  }
  userManager.startFollowing(guest)
  // Adds the caret under the guest's client id. The guest is both its user and its lead, and the
  // caret is not set manually.
  ClientId.withClientId(guest.clientId) {
    RemoteCaretHighlighterService.getInstance(project).addRemoteCaret(project.lifetime, editor, RemoteCaretModel(RemoteCaretData(guest, guest, false), 19, 35))
  }
}
