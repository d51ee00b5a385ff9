// Stand-in for the host IDE: a plain replacement with only what this project calls.
package com.intellij.util

import javax.swing.Timer

/** Runs one task at a time on the Swing thread after a delay; a new request cancels the pending one. */
class SingleEdtTaskScheduler private constructor() {
  private var timer: Timer? = null

  fun cancelAndRequest(delay: Long, task: () -> Unit) {
    timer?.stop()
    timer = Timer(delay.toInt()) { task() }.apply {
      isRepeats = false
      start()
    }
  }

  companion object {
    fun createSingleEdtTaskScheduler() = SingleEdtTaskScheduler()
  }
}
