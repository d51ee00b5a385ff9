// Stand-in for the host IDE: a plain replacement with only what this project calls.
package com.intellij.openapi.rd

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.awt.Color
import java.awt.Graphics2D
import java.awt.Rectangle

/** A lifetime that ends when this is disposed. */
fun Disposable.defineNestedLifetime(): LifetimeDefinition = LifetimeDefinition().also { Disposer.register(this) { it.terminate() } }

fun Graphics2D.fill2DRect(rect: Rectangle, color: Color) {
  this.color = color
  fill(rect)
}
