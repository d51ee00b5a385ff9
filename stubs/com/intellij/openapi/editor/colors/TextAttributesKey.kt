// Stand-in for the host IDE: a plain replacement with only what this project calls.
package com.intellij.openapi.editor.colors

import com.intellij.openapi.editor.markup.TextAttributes

class TextAttributesKey(val externalName: String, val defaultAttributes: TextAttributes)
