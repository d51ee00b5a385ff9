/*
 * Gives each user a colour from a six-entry palette, picked by the hash of the user's client id
 * value. It also gives a matching selection key that uses the same colour with alpha 90. Both go
 * through paletteIndex, so a user's caret and selection colours always match.
 */
package com.intellij.cwm.plugin.common.control

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes
import com.jetbrains.codeWithMe.model.RdUserModel
import java.awt.Color

private val palette = listOf(Color(0x3D8BE0), Color(0xE0703D), Color(0x43A047), Color(0xB05CD6), Color(0xD6A93D), Color(0xD64C7A))

/**
 * floorMod keeps the index in 0..5 even when the hash is negative. For example, a hash of -7 gives
 * 5, where % would give -1.
 */
private val RdUserModel.paletteIndex get() = Math.floorMod(userId.clientIdValue.hashCode(), palette.size)

/** The user's colour: stable per user, from a small palette. */
fun RdUserModel.getBackgroundColor(): Color = palette[paletteIndex]

object CodeWithMeColors {
  private val selectionKeys = palette.mapIndexed { index, color ->
    TextAttributesKey("CWM_SELECTION_$index", TextAttributes(Color(color.red, color.green, color.blue, 90)))
  }

  /** Paints a selection in the user's colour. */
  fun getSelectionAttributesKey(user: RdUserModel): TextAttributesKey = selectionKeys[user.paletteIndex]
}
