// Stand-in for the host IDE: a plain replacement with only what this project calls.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime

/** Ends when the project is closed. */
val Project.lifetime: Lifetime get() = lifetimeDefinition
