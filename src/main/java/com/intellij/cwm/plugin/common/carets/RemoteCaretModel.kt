/*
 * Turns carets into models: each model pairs a caret's data with its selection offsets.
 * createViewableCarets runs a factory over every caret of an editor, and createRemoteCaretModel is
 * one such factory. It puts the result in a property and rebuilds the whole list on every caret
 * event, so observers always get a full snapshot and never a partial change. RemoteCaret ties a
 * caret's data to the editor and highlighter that show it.
 */
package com.intellij.cwm.plugin.common.carets

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.jetbrains.codeWithMe.model.RemoteCaretData
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property

data class RemoteCaretModel(val remoteCaretData: RemoteCaretData, val selectionStartOffset: Int, val selectionEndOffset: Int)

fun Caret.createRemoteCaretModel(remoteCaretData: RemoteCaretData) = RemoteCaretModel(remoteCaretData, selectionStart, selectionEnd)

/** The models of all the editor's carets, updated as the carets move, until [disposable] is disposed. */
fun Editor.createViewableCarets(disposable: Disposable, factory: Caret.() -> RemoteCaretModel): IPropertyView<List<RemoteCaretModel>> {
  val models = Property(caretModel.allCarets.map(factory))
  /**
   * The listener is registered with the disposable and is removed when the disposable is disposed.
   * After that the property keeps its last list.
   */
  caretModel.addCaretListener(disposable) { models.set(caretModel.allCarets.map(factory)) }
  return models
}

class RemoteCaret(val editor: Editor, val highlighter: RangeHighlighterEx, val remoteCaretData: RemoteCaretData)
