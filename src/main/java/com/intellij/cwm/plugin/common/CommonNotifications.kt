package com.intellij.cwm.plugin.common

object CommonNotifications {
  /** The display ids of the plugin's notifications. */
  enum class DisplayId(val value: String) {
    /**
     * The string values, not the constant names, are the display ids.
     */
    USER_JOINED("cwm.user.joined"),
    USER_LEFT("cwm.user.left"),
    FOLLOWING_STOPPED("cwm.following.stopped"),
    CALL_STARTED("cwm.call.started"),
  }
}
