/*
 * Builds the overlay panes that tell the follow mode's state: a grey-bordered panel with a label,
 * plus a button on panes about one user. UserStatePane keeps the user it names and passes that
 * user to its callback on a click. A click before setUser, or after setUser(null), does nothing.
 * The concrete panes differ only in their label and button texts.
 */
package com.intellij.cwm.plugin.common.control.following

import com.jetbrains.codeWithMe.model.RdUserModel
import java.awt.Color
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel

/** The overlay that tells the follow mode's state. */
abstract class StatePane {
  private val label = JLabel()
  val view = JPanel().apply {
    add(label)
    border = BorderFactory.createLineBorder(Color.GRAY)
  }

  protected fun setText(text: String) {
    label.text = text
    // Revalidates and repaints because a new text can change the panel's size.
    view.revalidate()
    view.repaint()
  }
}

/** Names a user; its button calls [onUser] with that user. */
abstract class UserStatePane(private val text: String, button: String, onUser: (RdUserModel) -> Unit) : StatePane() {
  private var user: RdUserModel? = null

  init {
    view.add(JButton(button).apply { addActionListener { user?.let(onUser) } })
  }

  fun setUser(user: RdUserModel?) {
    this.user = user
    // A null user leaves the prefix with a trailing space, for example "Following ".
    setText("$text ${user?.name.orEmpty()}")
  }
}

open class FollowingPane(onUser: (RdUserModel) -> Unit, text: String = "Following") : UserStatePane(text, "Stop", onUser)

class FullSyncPane(onUser: (RdUserModel) -> Unit) : FollowingPane(onUser, "Full sync with")

class FollowingStoppedPane(onUser: (RdUserModel) -> Unit) : UserStatePane("Stopped following", "Resume", onUser)

class FullSyncStoppedPane(onUser: (RdUserModel) -> Unit) : UserStatePane("Stopped full sync with", "Resume", onUser)

class FollowedByPane : StatePane() {
  /**
   * Joins the names with ", ", for example "Followed by Alice, Bob". An empty list gives "Followed
   * by ".
   */
  fun setFollowers(followers: List<RdUserModel>) = setText("Followed by " + followers.joinToString { it.name })
}
