/*
 * Draws other users' carets and selections as range highlighters in a document's markup model and
 * shows a delayed tooltip for them. addRemoteCaret creates the highlighter, sets it up through
 * initializeHighlighter, and ties its disposal to the caller's lifetime. findRemoteCaret works the
 * other way round, finding a visible caret highlighter at an offset by its renderer. When the data
 * belongs to the local client and was not set manually, initializeHighlighter hands off to
 * showFromLocalCaret. That method mirrors the selected editor's carets as manual copies until the
 * original highlighter is removed.
 */
package com.intellij.cwm.plugin.common.carets

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.control.CodeWithMeColors
import com.intellij.cwm.plugin.common.users.CWMUserFocusHost
import com.intellij.cwm.plugin.common.users.clientId
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.MarkupModelEx
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.impl.CaretModelImpl
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.editor.impl.RangeMarkerImpl
import com.intellij.openapi.editor.impl.event.MarkupModelListener
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.defineNestedLifetime
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import com.intellij.util.SingleEdtTaskScheduler
import com.jetbrains.codeWithMe.model.RemoteCaretData
import com.jetbrains.rd.util.lifetime.Lifetime

@Service(Service.Level.PROJECT)
internal class RemoteCaretHighlighterService(private val project: Project) {
  /**
   * One scheduler serves every highlighter, so cancelAndRequest drops any tooltip still pending
   * and only the latest request runs.
   */
  private val tooltipAlarm = SingleEdtTaskScheduler.createSingleEdtTaskScheduler()

  companion object {
    const val REMOTE_CARET_INITIAL_TOOLTIP_DELAY: Long = 1000

    fun getInstance(project: Project): RemoteCaretHighlighterService = project.service()
  }

  fun addRemoteCaret(
    lifetime: Lifetime,
    editor: Editor,
    remoteCaretModel: RemoteCaretModel,
  ): RangeHighlighter {
    // Passing true creates the document markup model if it does not exist yet.
    val markupModel = DocumentMarkupModel.forDocument(editor.document, editor.project, true) as MarkupModelEx
    val highlighter = addRemoteCaret(markupModel, lifetime, remoteCaretModel)
    CWMUserFocusHost.getInstance(project).serverNotify(editor.document, ClientId.current)
    return highlighter
  }

  private fun addRemoteCaret(
    markupModel: MarkupModelEx,
    lifetime: Lifetime,
    remoteCaretModel: RemoteCaretModel,
  ): RangeHighlighterEx {
    // Runs on the new highlighter inside the add call, so the renderer and attributes key are
    // applied by the markup model itself.
    val initializeHighlighter = fun RangeHighlighterEx.() {
      initializeHighlighter(this, remoteCaretModel.remoteCaretData, TextRange(remoteCaretModel.selectionStartOffset, remoteCaretModel.selectionEndOffset))
    }

    val selectionStart = remoteCaretModel.selectionStartOffset
    val selectionEnd = remoteCaretModel.selectionEndOffset
    val remoteCaretData = remoteCaretModel.remoteCaretData
    // Precondition shared with initializeHighlighter: either a lead exists or the data was set
    // manually.
    assert(remoteCaretData.lead != null || remoteCaretData.isSetManually)
    // Attributes stay null here because initializeHighlighter sets a text attributes key instead.
    val textAttributes: TextAttributes? = null
    val layer = 5999
    val targetArea = HighlighterTargetArea.EXACT_RANGE
    val inFrontOfInlays = false
    val highlighter = markupModel.addRangeHighlighterAndChangeAttributes(textAttributes, selectionStart, selectionEnd, layer, targetArea, inFrontOfInlays, initializeHighlighter)

    val remoteCaretHighlighterRenderer = RemoteCaretHighlighterRenderer(remoteCaretModel.remoteCaretData)
    // This renderer is built only to ask shouldShow, so hidden carets never schedule a tooltip.
    if (remoteCaretHighlighterRenderer.shouldShow()) {
      showRemoteCaret(remoteCaretModel.remoteCaretData, highlighter)
    }
    // The highlighter lives exactly as long as the given lifetime.
    lifetime.onTermination {
      highlighter.dispose()
    }
    return highlighter
  }

  fun findRemoteCaret(offset: Int, editor: Editor): RemoteCaret? {
    // Passing false means a lookup never creates a markup model; with none, there is no caret to
    // find.
    val markupModel = DocumentMarkupModel.forDocument(editor.document, editor.project, false) as MarkupModelEx? ?: return null

    // The processor returns true to keep going. For highlighters that are not remote carets or are
    // hidden, the left side is already true; the first visible one runs the block, which stores it
    // and returns false to stop.
    var h: RangeHighlighterEx? = null

    // stops at the first visible remote caret highlighter
    markupModel.processRangeHighlightersOverlappingWith(offset, offset) {
      (it.customRenderer as? RemoteCaretHighlighterRenderer)?.shouldShow() != true || run {
        h = it
        false
      }
    }
    return h?.let {
      // This cast matches because h was only stored after the as? check succeeded.
      RemoteCaret(editor, it, (it.customRenderer as RemoteCaretHighlighterRenderer).remoteCaretData)
    }
  }

  fun initializeHighlighter(
    h: RangeHighlighterEx,
    remoteCaretData: RemoteCaretData,
    range: TextRange,
  ) {
    assert(remoteCaretData.lead != null || remoteCaretData.isSetManually)
    // The local client's own, non-manual caret is not drawn on h. h gets no custom renderer, and
    // the selected editor's carets are mirrored instead.
    if (remoteCaretData.lead?.clientId == ClientId.localId && !remoteCaretData.isSetManually) {
      showFromLocalCaret(h, remoteCaretData)
      return
    }
    val remoteCaretHighlighterRenderer = RemoteCaretHighlighterRenderer(remoteCaretData)
    // For an empty range, such as 10..10, typing "ab" at offset 10 moves the marker to 12, so it
    // follows inserted text.
    if (range.startOffset == range.endOffset) {
      (h as? RangeMarkerImpl)?.apply {
        isStickingToRight = true
      }
    }
    h.customRenderer = remoteCaretHighlighterRenderer
    if (remoteCaretHighlighterRenderer.shouldShow()) {
      // The selection colour is chosen per user, and only for visible carets.
      h.setTextAttributesKey(CodeWithMeColors.getSelectionAttributesKey(remoteCaretData.user))
    }
  }

  fun showRemoteCaret(remoteCaretData: RemoteCaretData, h: RangeHighlighterEx) {
    // Manual copies never pop a tooltip.
    if (!remoteCaretData.isSetManually) {
      tooltipAlarm.cancelAndRequest(REMOTE_CARET_INITIAL_TOOLTIP_DELAY) {
        val editor = FileEditorManager.getInstance(project).selectedTextEditor ?: return@cancelAndRequest
        // The check runs when the timer fires, after 1000 ms. The tooltip shows only if the
        // selected editor still displays h's document.
        if (h.document != editor.document) return@cancelAndRequest
        val remoteCaret = RemoteCaret(editor, h, remoteCaretData)
        RemoteCaretTooltipManager.getInstance().showUserTooltip(editor, remoteCaret, 2000)
      }
    }
  }

  @Suppress("DEPRECATION")
  private fun showFromLocalCaret(h: RangeHighlighterEx, remoteCaretData: RemoteCaretData) {
    val editor = FileEditorManager.getInstance(project).selectedTextEditor ?: return
    if (h.document != editor.document) return

    // The disposable is parented to the caret model, so the listener and mirrors also end when
    // that model is disposed.
    val listenerDisposable = Disposer.newDisposable(editor.caretModel as CaretModelImpl)
    val highlighterLifetime = listenerDisposable.defineNestedLifetime()

    (DocumentMarkupModel.forDocument(editor.document, editor.project, true) as MarkupModelEx).addMarkupModelListener(listenerDisposable, object : MarkupModelListener {
      // Removing the original highlighter ends every mirrored caret and unregisters this listener.
      override fun afterRemoved(highlighter: RangeHighlighterEx) {
        if (highlighter == h) {
          highlighterLifetime.terminate()
          Disposer.dispose(listenerDisposable)
        }
      }
    })

    editor.createViewableCarets(listenerDisposable) {
      // Copies are marked isSetManually so initializeHighlighter does not loop back into
      // showFromLocalCaret.
      createRemoteCaretModel(remoteCaretData.copy(isSetManually = true))
    }.view(highlighterLifetime) { lt, models ->
      for (model in models) {
        // The editor's own markup model keeps the mirrors in this editor only, not in every editor
        // of the document.
        val markupModel = editor.markupModel as MarkupModelEx
        addRemoteCaret(markupModel, lt, model)
      }
    }
  }
}
