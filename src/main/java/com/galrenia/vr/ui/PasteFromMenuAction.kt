/*
 * Menu paste action that targets the activity's current directory.
 */
package com.galrenia.vr.ui

import com.galrenia.vr.util.FileOpHelper

/** 从上下文菜单触发的粘贴动作 invoke（自动区分单选/多选剪贴板） */
internal class PasteFromMenuAction(
    private val single: FileOpHelper.Clipboard?,
    private val activity: FolderBrowseActivity
) : () -> Unit {
    override fun invoke() {
        // Uses the single clipboard when set, otherwise pasteMultiTo; currentDir is read when the
        // action runs, not when it is built.
        single?.let { activity.pasteFromClipboard(it.file, activity.currentDir) }
            ?: activity.pasteMultiTo(activity.currentDir)
    }
}
