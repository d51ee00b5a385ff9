// Stand-in for the host IDE: a plain replacement with only what this project calls.
package com.intellij.ui.tabs.impl

import javax.swing.JTabbedPane

open class JBTabsImpl : JTabbedPane() {
  val borderThickness = 1
}

class JBEditorTabs : JBTabsImpl()
