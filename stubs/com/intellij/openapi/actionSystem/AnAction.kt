// Stand-in for the host IDE: a plain replacement with only what this project calls.
package com.intellij.openapi.actionSystem

abstract class AnAction(val templateText: String?) {
  abstract fun actionPerformed(e: AnActionEvent)
}

class AnActionEvent
