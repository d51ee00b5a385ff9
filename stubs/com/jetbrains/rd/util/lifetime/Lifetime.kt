// Stand-in for the reactive library's lifetimes: a small working replacement with only the members this project calls.
package com.jetbrains.rd.util.lifetime

open class Lifetime {
  /**
   * A plain list with no locking, so this stub is for one thread only, unlike rd lifetimes, which
   * can be terminated and given actions from several threads at once.
   */
  private val actions = ArrayList<() -> Unit>()
  var isAlive = true
    private set

  fun onTermination(action: () -> Unit) {
    if (isAlive) actions.add(action) else action()
  }

  fun onTerminationIfAlive(action: () -> Unit): Boolean = isAlive.also { if (it) actions.add(action) }

  fun bracket(opening: () -> Unit, terminationAction: () -> Unit) {
    if (!isAlive) return
    opening()
    onTermination(terminationAction)
  }

  fun createNested(): LifetimeDefinition = LifetimeDefinition().also { nested ->
    val terminate: () -> Unit = { nested.terminate() }
    onTermination(terminate)
    nested.onTermination { actions.remove(terminate) }
  }

  protected fun terminateAll() {
    if (!isAlive) return
    isAlive = false
    while (actions.isNotEmpty()) actions.removeAt(actions.size - 1)()
  }
}

class LifetimeDefinition : Lifetime() {
  fun terminate() = terminateAll()
}

class SequentialLifetimes(private val parent: Lifetime) {
  private var current: LifetimeDefinition? = null

  fun next(): LifetimeDefinition {
    terminateCurrent()
    return parent.createNested().also { current = it }
  }

  fun terminateCurrent() {
    current?.terminate()
  }
}
