// Stand-in for the host IDE: a plain replacement with only what this project calls.
package com.intellij.toolWindow

import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/** A tool window's frame: its title above its content. */
class InternalDecoratorImpl(title: String, content: JComponent) : JPanel(BorderLayout()) {
  init {
    add(JLabel(title), BorderLayout.NORTH)
    add(content)
    preferredSize = Dimension(200, 150)
  }
}
