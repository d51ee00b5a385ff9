// Stand-in for the host IDE: a plain replacement with only what this project calls.
package com.intellij.openapi.components

import com.intellij.openapi.project.Project

annotation class Service(vararg val value: Level) {
  enum class Level { APP, PROJECT }
}

inline fun <reified T : Any> Project.service(): T = getService(T::class.java)
