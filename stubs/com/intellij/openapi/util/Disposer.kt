// Stand-in for the host IDE: a plain replacement with only what this project calls.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable

object Disposer {
  /**
   * Plain maps, not thread-safe here, unlike IntelliJ's Disposer.
   */
  private val children = HashMap<Disposable, MutableList<Disposable>>()
  private val parents = HashMap<Disposable, Disposable>()

  fun register(parent: Disposable, child: Disposable) {
    children.getOrPut(parent) { ArrayList() }.add(child)
    parents[child] = parent
  }

  fun newDisposable(parent: Disposable): Disposable = object : Disposable {
    override fun dispose() {}
  }.also { register(parent, it) }

  /** Disposes the children, last registered first, then [disposable] itself. */
  fun dispose(disposable: Disposable) {
    children.remove(disposable)?.asReversed()?.toList()?.forEach(::dispose)
    parents.remove(disposable)?.let { children[it]?.remove(disposable) }
    disposable.dispose()
  }
}

data class TextRange(val startOffset: Int, val endOffset: Int)
