// Stand-in for the host IDE: a plain replacement with only what this project calls.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger(name: String) {
  private val log = java.util.logging.Logger.getLogger(name)
  val isDebugEnabled: Boolean get() = log.isLoggable(Level.FINE)

  fun debug(message: String) = log.fine(message)
  fun info(message: String, t: Throwable? = null) = log.log(Level.INFO, message, t)
  fun warn(message: String, t: Throwable? = null) = log.log(Level.WARNING, message, t)
}

inline fun <reified T : Any> logger(): Logger = Logger(T::class.java.name)

inline fun Logger.debug(message: () -> String) {
  if (isDebugEnabled) debug(message())
}
