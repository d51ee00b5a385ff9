package com.intellij.cwm.plugin.common.users

import com.intellij.cwm.plugin.common.carets.RemoteCaretHighlighterRenderer
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import javax.swing.SwingUtilities

class UserManagerImpl(project: Project) : UserManager(project) {
  /** The session calls this when [user], the local one or another, joins; the user stays until [lifetime] ends. */
  fun userJoined(lifetime: Lifetime, user: RdUserModel) {
    // When the lifetime ends, the user stops following us, and following stops if the user was the
    // lead.
    lifetime.onTermination {
      followersList.remove(user)
      if (lead.value == user) stopFollowing()
    }
    registerUser(lifetime, user)
  }

  override fun startFollowing(user: RdUserModel) = leadProperty.set(user)

  override fun stopFollowing() {
    // The current lead is saved in recentLead before the lead is cleared.
    lead.value?.let { recentLead = Property(it) }
    leadProperty.set(null)
  }

  // the user answers a request after the current event, as a remote user does
  override fun requestFollowing(user: RdUserModel, force: Boolean) = SwingUtilities.invokeLater {
    // Skips users who have left or already follow, so the list holds no duplicates.
    if (user !in followersList && user in users) followersList.add(user)
  }

  override fun requestStopFollowing(user: RdUserModel) = SwingUtilities.invokeLater {
    followersList.remove(user)
  }

  /**
   * Looks at me as well as users. Null when neither has the id.
   */
  override fun getUserById(id: RdUserId): RdUserModel? = (listOfNotNull(me.value) + users).firstOrNull { it.userId == id }

  /**
   * Properties come from the registered user with that id, not from the copy passed in.
   */
  override fun getUserProperties(user: RdUserModel): RdUserProperties? = getUserById(user.userId)?.properties

  /** Moves the local caret to the user's visible remote caret in the open editors. */
  override fun jumpTo(user: RdUserModel) {
    // Only text editors are searched. The first editor with a visible caret of the user wins, and
    // nothing moves when none is found.
    for (editor in FileEditorManager.getInstance(project).allEditors.filterIsInstance<TextEditor>().map { it.editor }) {
      // With false, a document that has no markup model is skipped instead of being given one.
      val caret = DocumentMarkupModel.forDocument(editor.document, project, false)?.allHighlighters?.firstOrNull {
        (it.customRenderer as? RemoteCaretHighlighterRenderer)?.run { remoteCaretData.user == user && shouldShow() } == true
      } ?: continue
      editor.caretModel.primaryCaret.moveToOffset(caret.endOffset)
      return
    }
  }
}
