// Stand-in for the host IDE: a plain replacement with only what this project calls.
package com.intellij.ui

import java.awt.Component

object ComponentUtil {
  fun <T> getParentOfType(type: Class<out T>, component: Component?): T? {
    var c = component
    while (c != null && !type.isInstance(c)) c = c.parent
    return c?.let { type.cast(it) }
  }
}
