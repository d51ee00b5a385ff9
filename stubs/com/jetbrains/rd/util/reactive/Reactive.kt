// Stand-in for the reactive library's properties and lists: a small working replacement with only the members this project calls.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

interface ISource<T> {
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

/** Handlers of a source, each until its lifetime ends. */
class Signal<T> : ISource<T> {
  private val handlers = ArrayList<(T) -> Unit>()

  fun fire(value: T) = handlers.toList().forEach { if (it in handlers) it(value) }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    handlers.add(handler)
    lifetime.onTermination { handlers.remove(handler) }
  }
}

interface IPropertyView<T> : ISource<T> {
  val value: T

  /** [handler] gets a lifetime per value, ended when the value changes or [lifetime] ends. */
  fun view(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) {
    var current: LifetimeDefinition? = null
    advise(lifetime) {
      current?.terminate()
      val nested = lifetime.createNested()
      current = nested
      handler(nested, it)
    }
  }
}

interface IProperty<T> : IPropertyView<T> {
  override var value: T
  fun set(value: T) { this.value = value }
}

class Property<T>(initial: T) : IProperty<T> {
  private val changes = Signal<T>()
  override var value: T = initial
    set(v) {
      if (field == v) return
      field = v
      changes.fire(v)
    }

  /** Calls [handler] at once with the current value, then on each change. */
  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    changes.advise(lifetime, handler)
    handler(value)
  }
}

class Maybe<out T>(private val value: T?) {
  val asNullable: T? get() = value
}

fun <T> IPropertyView<T>.adviseWithPrev(lifetime: Lifetime, handler: (prev: Maybe<T>, cur: T) -> Unit) {
  var prev = Maybe<T>(null)
  advise(lifetime) {
    handler(prev, it)
    prev = Maybe(it)
  }
}

/** Sets [value] and sets the previous one back when [lifetime] ends. */
fun <T> IProperty<T>.setValue(lifetime: Lifetime, value: T) {
  val old = this.value
  set(value)
  lifetime.onTermination { set(old) }
}

fun <T> ISource<T>.adviseOnce(lifetime: Lifetime, handler: (T) -> Unit) {
  val once = lifetime.createNested()
  advise(once) {
    once.terminate()
    handler(it)
  }
}

enum class AddRemove { Add, Remove }

interface IViewableList<T> : List<T>, ISource<IViewableList.Event<T>> {
  class Event<T>(val addRemove: AddRemove, val index: Int, val value: T)

  fun adviseAddRemove(lifetime: Lifetime, handler: (AddRemove, Int, T) -> Unit) =
    advise(lifetime) { handler(it.addRemove, it.index, it.value) }
}

class ViewableList<T> : AbstractMutableList<T>(), IViewableList<T> {
  private val items = ArrayList<T>()
  private val changes = Signal<IViewableList.Event<T>>()

  override val size get() = items.size
  override fun get(index: Int) = items[index]

  override fun add(index: Int, element: T) {
    items.add(index, element)
    changes.fire(IViewableList.Event(AddRemove.Add, index, element))
  }

  override fun removeAt(index: Int): T = items.removeAt(index).also {
    changes.fire(IViewableList.Event(AddRemove.Remove, index, it))
  }

  override fun set(index: Int, element: T): T = removeAt(index).also { add(index, element) }

  /** Existing items come first as additions, then each change. */
  override fun advise(lifetime: Lifetime, handler: (IViewableList.Event<T>) -> Unit) {
    if (!lifetime.isAlive) return
    changes.advise(lifetime, handler)
    items.toList().forEachIndexed { index, item -> handler(IViewableList.Event(AddRemove.Add, index, item)) }
  }
}

fun <T, R> IViewableList<T>.flowInto(lifetime: Lifetime, target: MutableList<R>, map: (T) -> R) =
  adviseAddRemove(lifetime) { kind, index, value ->
    if (kind == AddRemove.Add) target.add(index, map(value)) else target.removeAt(index)
  }
