/*
 * Reports every CommonNotifications.DisplayId value string as a known balloon id for usage
 * statistics.
 */
package com.intellij.cwm.plugin.common.statistics

import com.intellij.cwm.plugin.common.CommonNotifications
import com.intellij.internal.statistic.collectors.fus.ui.BalloonIdsHolder

@Suppress("UsagesOfObsoleteApi")
class CwmBalloonIdsHolder : BalloonIdsHolder {
  override fun getBalloonIds(): List<String> {
    // Ids follow the enum's declaration order.
    return CommonNotifications.DisplayId.values().map { it.value }
  }
}
