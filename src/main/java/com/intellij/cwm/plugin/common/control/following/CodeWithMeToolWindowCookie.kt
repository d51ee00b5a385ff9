package com.intellij.cwm.plugin.common.control.following

/**
 * Only runs the block. Nothing is wrapped around it.
 */
object CodeWithMeToolWindowCookie {
  /** Runs [block], which opens a tool window for the follow mode. */
  fun autoOpen(block: () -> Unit) = block()
}
