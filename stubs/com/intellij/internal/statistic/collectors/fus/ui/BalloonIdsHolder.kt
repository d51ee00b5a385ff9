// Stand-in for the host IDE: a plain replacement with only what this project calls.
package com.intellij.internal.statistic.collectors.fus.ui

import com.intellij.ide.plugins.PluginDescriptor

interface BalloonIdsHolder {
  fun getBalloonIds(): List<String>

  companion object {
    /** The holders that plugin.xml registers. */
    fun getExtensions(): List<BalloonIdsHolder> = PluginDescriptor.extensions("statistics.balloonIdsHolder")
  }
}
