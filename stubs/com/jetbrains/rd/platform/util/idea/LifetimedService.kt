// Stand-in for the host IDE: a plain replacement with only what this project calls.
package com.jetbrains.rd.platform.util.idea

import com.intellij.openapi.Disposable
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

abstract class LifetimedService : Disposable {
  private val definition = LifetimeDefinition()

  /** Ends when the service is disposed. */
  val serviceLifetime: Lifetime = definition

  override fun dispose() = definition.terminate()
}
