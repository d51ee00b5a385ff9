/*
 * Records, per project, which document each client works in, and answers questions about the lead
 * user that UserManager reports. serverNotify keeps only the latest document per client. The lead
 * is looked up on every call, so answers follow lead changes. With no lead, or a lead with no
 * recorded document, isLeadEditor is false; with no lead, the tool window id is null.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.codeWithMe.focus.UserFocusManager

@Service(Service.Level.PROJECT)
class CWMUserFocusHost(private val project: Project) {
  companion object {
    fun getInstance(project: Project): CWMUserFocusHost = project.service()
  }

  private val documents = HashMap<ClientId, Document>()

  private val leadClientId get() = UserManager.getInstance(project).lead.value?.clientId

  /** Records that [clientId] works in [document]. */
  fun serverNotify(document: Document, clientId: ClientId) {
    // Replaces any document recorded earlier for the same client.
    documents[clientId] = document
  }

  /** The editor shows the document that the lead works in. */
  fun isLeadEditor(editor: Editor) = leadClientId?.let { documents[it] } == editor.document

  /**
   * Asks UserFocusManager under the lead's client id, so the answer is the lead's active tool
   * window, not the local one.
   */
  fun getLeadActiveToolWindowId(): String? =
    leadClientId?.let { ClientId.withClientId(it) { UserFocusManager.getInstance(project).currentActiveToolWindowId } }
}
