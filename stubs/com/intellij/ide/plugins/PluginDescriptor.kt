// Stand-in for the host IDE: a plain replacement with only what this project calls.
package com.intellij.ide.plugins

import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

/** The plugin's META-INF/plugin.xml, as the host reads it. */
object PluginDescriptor {
  private val root by lazy {
    PluginDescriptor::class.java.getResourceAsStream("/META-INF/plugin.xml").use {
      DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement
    }
  }

  fun elements(tag: String): List<Element> = root.getElementsByTagName(tag).let { list -> (0 until list.length).map { list.item(it) as Element } }

  /** Instances of the classes registered for the extension point [tag]. */
  @Suppress("UNCHECKED_CAST")
  fun <T> extensions(tag: String): List<T> = elements(tag).map { Class.forName(it.getAttribute("implementation")).getDeclaredConstructor().newInstance() as T }
}
