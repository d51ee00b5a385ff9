// Stand-in for the host IDE: a plain replacement with only what this project calls.
package com.intellij.util.ui

import java.awt.Component
import javax.swing.JRootPane
import javax.swing.SwingUtilities

object UIUtil {
  fun getRootPane(component: Component): JRootPane? = SwingUtilities.getRootPane(component)
}

object JBUI {
  /**
   * Returns i unscaled, while JBUI multiplies by the UI scale.
   */
  fun scale(i: Int) = i
}
