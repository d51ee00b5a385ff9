/*
 * A plain strip component that, after normal painting, fills its whole bounds with its background
 * color.
 */
package com.intellij.cwm.plugin.common.control.following

import com.intellij.openapi.rd.fill2DRect
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import javax.swing.JComponent

internal class BorderLineComponent : JComponent() {
  override fun paint(g: Graphics) {
    super.paint(g)
    g as Graphics2D
    g.fill2DRect(Rectangle(0, 0, width, height), background)
  }
}
