/*
 * Shows an overlay for the current following or full-sync state on the root layered pane of a
 * watched component. start stores that layered pane and subscribes to state. For each state value,
 * onLayerState picks a status pane and adds its view at the component's bottom-right corner. For
 * FULL_SYNC and FOLLOWING it also frames the component with four lines in the lead user's color.
 * Everything added is removed when that state's lifetime ends, a component listener keeps
 * positions in step with moves and resizes, and the panes' callbacks call into UserManager to
 * resume or stop following and sync.
 */
package com.intellij.cwm.plugin.common.control.following

import com.intellij.cwm.plugin.common.control.getBackgroundColor
import com.intellij.cwm.plugin.common.toolbar.startFullSync
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.ui.awt.RelativeRectangle
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import java.awt.Rectangle
import java.awt.event.ComponentEvent
import java.awt.event.ComponentListener
import javax.swing.JComponent
import javax.swing.JLayeredPane

class StatePaneController(
  val userManager: UserManager,
  val state: IProperty<State>,
  val getTabThickness: () -> Int,
  private val userForResume: IProperty<RdUserModel?>,
) {
  /**
   * Holds the pane matching the latest state, set by onStateChanged; states without a pane leave
   * it null.
   */
  private val statePane: Property<StatePane?> = Property(null)

  /**
   * Root layered pane the overlays go into; viewing it drives onLayeredPaneChanged, and null means
   * nothing is drawn.
   */
  private val layeredPane: Property<JLayeredPane?> = Property(null)
  /**
   * Each pane gets the callback it runs with a user: the stopped panes resume for that user, the
   * active panes stop.
   */
  private val followingStoppedPane = FollowingStoppedPane(::followingStoppedPaneOnUser)
  private val fullSyncStoppedPane = FullSyncStoppedPane(::fullSyncStoppedPaneOnUser)
  private val followingPane = FollowingPane(::followingPaneOnUser)

  /**
   * Four frame lines shared by the FOLLOWING and FULL_SYNC states; updateBorderBounds positions
   * them.
   */
  private val top = createBorderLine()
  private val bottom = createBorderLine()
  private val left = createBorderLine()
  private val right = createBorderLine()

  private fun createBorderLine(): JComponent {
    return BorderLineComponent()
  }

  private val fullSyncPane = FullSyncPane(::fullSyncPaneOnUser)
  private val followedByPane = FollowedByPane()

  /**
   * Line thickness scaled for the display; getBounds also shrinks the component rectangle by it.
   */
  private val borderThickness = JBUI.scale(3)

  fun start(component: JComponent, lifetime: Lifetime) {
    // Null when the component is not yet inside a root pane.
    val rootLayeredPane = UIUtil.getRootPane(component)?.layeredPane
    if (layeredPane.value != rootLayeredPane) {
      layeredPane.set(rootLayeredPane)
    }

    state.view(lifetime) { slt, st -> onStateChanged(slt, st) }
    // Each non-null layered pane gets its own state subscription in onLayeredPaneChanged.
    layeredPane.view(lifetime) { paneLifetime, pane -> onLayeredPaneChanged(component, lifetime, paneLifetime, pane) }
  }

  /**
   * Maps the component into layer coordinates, less one thickness on each axis, so lines drawn at
   * the far edge end on the real edge. Example: component at (10,20) sized 100x50 with thickness 3
   * gives (10,20,97,47).
   */
  private fun getBounds(component: JComponent, layer: JLayeredPane): Rectangle {
    return RelativeRectangle(component).getRectangleOn(layer).apply {
      width -= borderThickness
      height -= borderThickness
    }
  }

  /**
   * Anchors the view at the component's bottom-right corner. Example: bounds maxX 107 plus
   * thickness 3 is the real right edge 110, so a 40-wide view gets x = 70 and spans 70 to 110.
   */
  internal fun updatePaneBounds(component: JComponent, layer: JLayeredPane, view: JComponent) {
    val bounds = getBounds(component, layer)
    val preferredSize = view.preferredSize
    view.bounds = Rectangle(
      (bounds.maxX - preferredSize.width + borderThickness).toInt(),
      (bounds.maxY - preferredSize.height + borderThickness).toInt(),
      preferredSize.width,
      preferredSize.height
    )
  }

  /**
   * Top and left start at the origin; bottom and right start just past the shrunk height and
   * width, so with bounds (10,20,97,47) the right line covers x 107 to 110.
   */
  internal fun updateBorderBounds(component: JComponent, layer: JLayeredPane) {
    val bounds = getBounds(component, layer)
    top.setBounds(bounds.x, bounds.y, bounds.width, borderThickness)
    bottom.setBounds(bounds.x, bounds.y + bounds.height, bounds.width, borderThickness)
    left.setBounds(bounds.x, bounds.y, borderThickness, bounds.height)
    right.setBounds(bounds.x + bounds.width, bounds.y, borderThickness, bounds.height)
  }

  private fun followingStoppedPaneOnUser(user: RdUserModel) {
    // Resumes only for a user still in the user list; otherwise nothing happens.
    if (userManager.users.contains(user)) {
      userManager.startFollowing(user)
    }
  }

  private fun fullSyncStoppedPaneOnUser(user: RdUserModel) {
    if (userManager.users.contains(user)) {
      userManager.startFullSync(user)
    }
  }

  private fun followingPaneOnUser(user: RdUserModel) {
    userManager.stopFollowingOrSync()
  }

  private fun fullSyncPaneOnUser(user: RdUserModel) {
    userManager.stopFollowingOrSync()
  }

  /**
   * Any other State value clears the pane to null.
   */
  private fun onStateChanged(slt: Lifetime, st: State) {
    statePane.set(
      when (st) {
        State.FOLLOWING_STOPPED -> followingStoppedPane
        State.FULL_SYNC_STOPPED -> fullSyncStoppedPane
        State.FULL_SYNC -> fullSyncPane
        State.FOLLOWING -> followingPane
        State.FOLLOWED_BY -> followedByPane
        else -> null
      })
  }

  private fun onLayeredPaneChanged(component: JComponent, lifetime: Lifetime, paneLifetime: Lifetime, pane: JLayeredPane?) {
    // Without a layered pane there is nowhere to draw, so no subscription is made.
    val layer: JLayeredPane = pane ?: return
    state.view(lifetime) { lt, state ->
      onLayerState(component, layer, lt, state)
    }
  }

  /**
   * Runs for each state value; stLT ends when the state changes, so the bracket below undoes every
   * addition then.
   */
  private fun onLayerState(component: JComponent, layer: JLayeredPane, stLT: Lifetime, st: State) {
    val pane = when (st) {
      State.FOLLOWING_STOPPED -> followingStoppedPane
      State.FULL_SYNC_STOPPED -> fullSyncStoppedPane
      State.FULL_SYNC -> fullSyncPane
      State.FOLLOWING -> followingPane
      State.FOLLOWED_BY -> followedByPane
      else -> null
    } ?: return

    // States without a pane have already returned above.
    val view = pane.view
    // Moves and resizes both re-place the view and the frame; showing and hiding need no work.
    val listener = object : ComponentListener {
      override fun componentResized(e: ComponentEvent?) = componentMoved(e)
      override fun componentMoved(e: ComponentEvent?) {
        updatePaneBounds(component, layer, view)
        updateBorderBounds(component, layer)
      }
      override fun componentShown(e: ComponentEvent?) {}
      override fun componentHidden(e: ComponentEvent?) {}
    }

    // The first block runs now and the second when stLT terminates.
    stLT.bracket(
      {
        // JLayeredPane layer for the overlay components, raised as they are added
        var overlayLayer = 12
        // Traced: with a non-null lead, top goes on layer 12, bottom on 12, left on 13, right on
        // 14, leaving 15 for the view; with no lead the view takes 12.
        when (st) {
          State.FULL_SYNC, State.FOLLOWING -> userManager.lead.view(stLT) { leadLT, user ->
            if (user != null) {
              top.background = user.getBackgroundColor()
              bottom.background = user.getBackgroundColor()
              left.background = user.getBackgroundColor()
              right.background = user.getBackgroundColor()
              layer.add(top, overlayLayer as Any)
              layer.add(bottom, overlayLayer++ as Any)
              layer.add(left, overlayLayer++ as Any)
              layer.add(right, overlayLayer++ as Any)
              updateBorderBounds(component, layer)
              leadLT.onTermination {
                layer.remove(top)
                layer.remove(bottom)
                layer.remove(left)
                layer.remove(right)
              }
            }
          }
          else -> {}
        }
        layer.add(view, overlayLayer++ as Any)
        // Each pane refreshes from its source on every change and is re-anchored, since its
        // preferred size can change with its content.
        when (pane) {
          is FollowingPane -> userManager.lead.advise(stLT) {
            pane.setUser(userManager.lead.value)
            updatePaneBounds(component, layer, view)
          }
          is FollowedByPane -> userManager.followers.advise(stLT) {
            pane.setFollowers(userManager.followers)
            updatePaneBounds(component, layer, view)
          }
          is FollowingStoppedPane -> userForResume.advise(stLT) {
            pane.setUser(it)
            updatePaneBounds(component, layer, view)
          }
          is FullSyncStoppedPane -> userForResume.advise(stLT) {
            pane.setUser(it)
            updatePaneBounds(component, layer, view)
          }
        }
        // Added last, so position updates begin only once the view and lines are in the layer.
        component.addComponentListener(listener)
      }, {
        component.removeComponentListener(listener)
        layer.remove(view)
        // Repaint clears the area the removed view covered.
        layer.repaint()
      })
  }
}
