// Stand-in for the host IDE: a plain replacement with only what this project calls.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
