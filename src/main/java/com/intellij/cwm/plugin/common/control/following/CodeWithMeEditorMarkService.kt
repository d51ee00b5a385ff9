/*
 * Works out the session's collaboration state (following, full sync, followed by others, or a
 * stopped variant) and marks the UI component that state refers to: a tool window decorator or the
 * container of the editor tabs. Nothing is wired until at least one user is present. From then on,
 * checkState derives the state from the lead and followers. While the state is not NONE, a 200 ms
 * timer re-resolves the marked component and StatePaneController draws on it. When the lead is
 * dropped, a stopped state is shown for up to five seconds before the state is recomputed.
 */
package com.intellij.cwm.plugin.common.control.following

import com.intellij.cwm.plugin.common.users.CWMUserFocusHost
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.ui.ComponentUtil
import com.intellij.ui.tabs.impl.JBEditorTabs
import com.intellij.ui.tabs.impl.JBTabsImpl
import com.intellij.util.ui.JBUI
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.focus.UserFocusManager
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseWithPrev
import java.awt.event.ActionListener
import javax.swing.JComponent
import javax.swing.Timer
import javax.swing.event.AncestorEvent
import javax.swing.event.AncestorListener

@Service(Service.Level.PROJECT)
internal class CodeWithMeEditorMarkService(project: Project) {
  companion object {
    fun getInstance(project: Project): CodeWithMeEditorMarkService = project.service()
  }

  private val userFocusManager = UserFocusManager.getInstance(project)
  private val toolWindowManager = ToolWindowManager.getInstance(project)
  private val userManager = UserManager.getInstance(project)
  private val cwmUserFocusHost = CWMUserFocusHost.getInstance(project)

  private val fileEditorManager = FileEditorManager.getInstance(project) as FileEditorManagerImpl

  /**
   * Only checkState and the lead-change handler write this. The component lookups and
   * StatePaneController read it.
   */
  private val state = Property(State.NONE)

  private val active = Property(false)

  // periodically refreshes the marked component while active
  private var activeComponentUpdater: Timer? = null

  /**
   * Each new value ends the view lifetime of the previous component, which removes its pane.
   */
  private val markedComponent = Property<JComponent?>(null)

  private val statePaneController: StatePaneController

  init {
    val projectLifetime = project.lifetime
    val start = Property(false)
    userManager.users.advise(projectLifetime) {
      // start once there are users
      start.set(userManager.users.isNotEmpty())
    }
    val userForResume = Property<RdUserModel?>(null)
    // The lambda supplies the border thickness of the current window's tabs. It falls back to
    // JBUI.scale(1) when there is no current window or the tabs are not a JBTabsImpl.
    statePaneController = StatePaneController(userManager, state, {
      val tabs = fileEditorManager.splitters.currentWindow?.tabbedPane?.tabs
      if (tabs is JBTabsImpl) tabs.borderThickness else JBUI.scale(1)
    }, userForResume)
    // If the user list becomes empty again, this lifetime ends and every subscription made below
    // is dropped with it.
    start.view(projectLifetime) { lifetime, started ->
      if (!started) return@view
      userManager.followers.advise(lifetime) { checkState() }
      val lifetimes = SequentialLifetimes(lifetime)
      // listen for lead changes
      userManager.lead.adviseWithPrev(lifetime) { pr, curr ->
        val definition = lifetimes.next()
        val prev = pr.asNullable
        // The stopped display applies only when the lead changed to none and the previous lead is
        // still connected. Any other change recomputes the state at once.
        if (curr != null || prev == null || prev !in userManager.users) {
          checkState(true)
          return@adviseWithPrev
        }
        val component = markedComponent.value
        if (component == null) {
          checkState(true)
          return@adviseWithPrev
        }
        // The previous lead being in followers means the session was in full sync, so the matching
        // stopped state is chosen.
        if (prev in userManager.followers) {
          state.set(State.FULL_SYNC_STOPPED)
        }
        else {
          state.set(State.FOLLOWING_STOPPED)
        }
        userForResume.set(prev)

        // The timer ends the current lifetime after 5000 ms, and the termination handler stops it,
        // so it fires at most once.
        val timer = Timer(5000, ActionListener { lifetimes.terminateCurrent() })
        val ancestorListener = object : AncestorListener {
          override fun ancestorAdded(event: AncestorEvent?) {
          }

          override fun ancestorRemoved(event: AncestorEvent?) {
            lifetimes.terminateCurrent()
          }

          override fun ancestorMoved(event: AncestorEvent?) {
          }
        }
        // stop if the component is detached
        component.addAncestorListener(ancestorListener)
        // checkState(true) is needed here because, without clear, checkState returns early while a
        // stopped state is set, and that state would never end.
        definition.onTermination {
          component.removeAncestorListener(ancestorListener)
          timer.stop()
          checkState(true)
          userForResume.set(null)
        }
        // The pane is started on the component that was marked before the lead left, and it lives
        // only as long as this stopped display.
        statePaneController.start(component, definition)
        timer.start()
        // stop if the previous lead disconnected
        userManager.users.adviseAddRemove(definition) { addRemove, idx, user ->
          if (addRemove == AddRemove.Remove && user == prev) {
            lifetimes.terminateCurrent()
          }
        }
      }
      active.view(lifetime) { activeLT, value ->
        if (value) {
          // update marked component every 200ms
          activeComponentUpdater = Timer(200, ActionListener {
            checkMarkedComponent()
            activeComponentUpdater?.start()
          })
          activeComponentUpdater?.start()

          // stop updating when no longer active
          activeLT.onTerminationIfAlive {
            // Clearing markedComponent also ends the pane started for the last component.
            activeComponentUpdater?.stop()
            activeComponentUpdater = null
            markedComponent.set(null)
          }
        }
        markedComponent.view(activeLT) { componentLifetime, component ->
          if (component != null) {
            // Only the active states restart the pane here. The stopped states get their pane from
            // the lead-change handler instead.
            state.view(componentLifetime) { pl, st ->
              // update active decorator for component
              if (st == State.FULL_SYNC || st == State.FOLLOWING || st == State.FOLLOWED_BY) {
                statePaneController.start(component, pl)
              }
            }
          }
        }
      }
    }
  }

  private fun checkMarkedComponent() {
    // A resolvable tool window always takes precedence over the editor.
    markedComponent.set(getToolWindowComponent() ?: getEditorComponent())
  }

  private fun getEditorComponent(): JComponent? {
    val selectedEditor = (fileEditorManager.selectedEditor as? TextEditor)?.editor

    // In the states where the local user's own view matters, the selected editor is used.
    // Otherwise the lead's editor is wanted: the selected one if the host reports it as the
    // lead's, else the first open text editor that the host reports as the lead's.
    val editor = when {
      isSelectedEditorActive() -> selectedEditor
      selectedEditor == null -> null
      cwmUserFocusHost.isLeadEditor(selectedEditor) -> selectedEditor
      else -> fileEditorManager.allEditors.filterIsInstance<TextEditor>().map {
        it.editor
      }.filter { cwmUserFocusHost.isLeadEditor(it) }.firstOrNull()
    } ?: return null
    // What gets marked is the parent of the JBEditorTabs holding the editor's scroll pane, not the
    // editor itself. A non-EditorEx editor yields null.
    return (editor as? EditorEx)?.let { e ->
      val tabs = ComponentUtil.getParentOfType(JBEditorTabs::class.java, e.scrollPane)
      tabs?.parent as? JComponent
    }
  }

  private fun isSelectedEditorActive(): Boolean {
    return state.value == State.FOLLOWED_BY || state.value == State.FOLLOWING_STOPPED || state.value == State.FULL_SYNC_STOPPED
  }

  private fun getToolWindowComponent(): JComponent? {
    // When following, the lead's active tool window is used. In the followed and stopped states,
    // the local user's active tool window is used.
    val toolWindowId = when (state.value) {
      State.FULL_SYNC, State.FOLLOWING -> cwmUserFocusHost.getLeadActiveToolWindowId()
      State.FOLLOWED_BY, State.FOLLOWING_STOPPED, State.FULL_SYNC_STOPPED -> userFocusManager.currentActiveToolWindowId
      else -> null
    } ?: return null
    val toolWindow = toolWindowManager.getToolWindow(toolWindowId) ?: return null
    // A hidden tool window is shown only while following or in full sync. Its decorator is
    // returned either way.
    if (!toolWindow.isVisible) {
      if (state.value == State.FOLLOWING) {
        CodeWithMeToolWindowCookie.autoOpen {
          toolWindow.show()
        }
      }
      if (state.value == State.FULL_SYNC) {
        CodeWithMeToolWindowCookie.autoOpen {
          toolWindow.show()
        }
      }
    }
    return toolWindow.component.parent as? InternalDecoratorImpl
  }

  private fun checkState(clear: Boolean = false) {
    if (!clear && (state.value == State.FOLLOWING_STOPPED || state.value == State.FULL_SYNC_STOPPED)) {
      return
    }
    state.set(when {
      // For example, with users present, no lead and one follower, the state is FOLLOWED_BY. With
      // users present, no lead and no followers, it is NONE.
      userManager.users.size <= 0 -> State.NONE
      else -> {
        val lead = userManager.lead.value
        when {
          lead != null -> {
            if (userManager.isFullSyncWith(lead)) {
              State.FULL_SYNC
            }
            else {
              State.FOLLOWING
            }
          }
          userManager.followers.isEmpty() -> State.NONE
          else -> State.FOLLOWED_BY
        }
      }
    })
    // This flag drives the polling in the init block. Reaching NONE ends the active lifetime and
    // clears the marked component.
    active.set(state.value != State.NONE)
  }
}
