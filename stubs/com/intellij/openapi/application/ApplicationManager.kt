// Stand-in for the host IDE: a plain replacement with only what this project calls.
package com.intellij.openapi.application

import java.awt.GraphicsEnvironment

class Application {
  val isHeadlessEnvironment: Boolean get() = GraphicsEnvironment.isHeadless()
}

object ApplicationManager {
  private val application = Application()

  fun getApplication() = application
}
