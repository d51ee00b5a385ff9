// Stand-in for the host IDE: a plain replacement with only what this project calls.
package com.intellij.openapi.project

import com.intellij.ide.plugins.PluginDescriptor
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.lang.reflect.Modifier

class Project(val name: String) {
  internal val lifetimeDefinition = LifetimeDefinition()
  private val services = LinkedHashMap<Class<*>, Any>()

  /** One instance per class, made on first use; an abstract class gets the implementation that plugin.xml names. */
  fun <T : Any> getService(serviceClass: Class<T>): T = serviceClass.cast(services[serviceClass] ?: create(serviceClass).also { services[serviceClass] = it })

  private fun create(serviceClass: Class<*>): Any {
    val implementation = if (!Modifier.isAbstract(serviceClass.modifiers)) serviceClass else Class.forName(
      PluginDescriptor.elements("projectService").single { it.getAttribute("serviceInterface") == serviceClass.name }.getAttribute("serviceImplementation"))
    val constructor = implementation.declaredConstructors.single().apply { isAccessible = true }
    return if (constructor.parameterCount == 1) constructor.newInstance(this) else constructor.newInstance()
  }

  fun close() {
    services.values.reversed().filterIsInstance<Disposable>().forEach(Disposer::dispose)
    lifetimeDefinition.terminate()
  }
}
