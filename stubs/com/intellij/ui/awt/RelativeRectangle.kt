// Stand-in for the host IDE: a plain replacement with only what this project calls.
package com.intellij.ui.awt

import java.awt.Component
import java.awt.Rectangle
import javax.swing.SwingUtilities

/** A component's bounds, taken to another component's coordinates. */
class RelativeRectangle(private val component: Component) {
  fun getRectangleOn(target: Component): Rectangle = SwingUtilities.convertRectangle(component.parent, component.bounds, target)
}
