// Stand-in for the reactive library's collection helpers: a small working replacement with only the members this project calls.
package com.jetbrains.rd.util

import com.jetbrains.rd.util.lifetime.Lifetime

/** Adds [value], and removes it when [lifetime] ends. */
fun <T> MutableCollection<T>.addUnique(lifetime: Lifetime, value: T) {
  require(value !in this) { "$value is already added" }
  add(value)
  lifetime.onTermination { remove(value) }
}
