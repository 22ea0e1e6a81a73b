/*
 * Provides shared steps for the local-file screen tests. They create sparse files under the
 * emulated external storage root, reset all-files access and pump the main looper until a
 * condition or toast appears. They also drive the latest AlertDialog and RecyclerView rows by
 * their visible text. Most steps idle the main looper after a click, so posted dialog and list
 * work has run before the caller checks anything.
 */
package com.galrenia.vr.ui

import android.app.AppOpsManager
import android.app.Dialog
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.RandomAccessFile

/** 本地文件页测试的共用步骤：存储目录中造文件、等后台线程、点对话框与列表行。 */
object LocalFilesTestSupport {
    /**
     * The getter runs on every access and creates the root first, so file() can always build paths
     * under it.
     */
    val root: File get() = Environment.getExternalStorageDirectory().apply { mkdirs() }

    /** 稀疏文件：大小够扫描门槛，不占磁盘。 */
    fun file(path: String, size: Long = 6L * 1024 * 1024): File =
        File(root, path).apply { parentFile!!.mkdirs(); RandomAccessFile(this, "rw").use { it.setLength(size) } }

    /** 所有文件访问权限：MODE_DEFAULT 时按权限授予情况判断。 */
    fun denyAllFilesAccess() {
        val app = RuntimeEnvironment.getApplication()
        // Sets the op back to MODE_DEFAULT for this app's uid and package, so access depends on
        // whether the permission has been granted.
        app.getSystemService(AppOpsManager::class.java)!!.setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName,
            AppOpsManager.MODE_DEFAULT
        )
    }

    fun idleUntil(what: String, cond: () -> Boolean) {
        // Up to 1000 rounds of idle plus a 10 ms sleep, which is at least about 10 s before
        // failing.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(10)
        }
        // The latest toast is added to the failure message because the screens report errors by
        // toast.
        fail("timed out waiting for $what; last toast: " + ShadowToast.getTextOfLatestToast())
    }

    fun waitToast(text: String) = idleUntil("toast $text") { ShadowToast.showedToast(text) }

    fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /** 点最新对话框的列表项（按文字）。 */
    fun menu(label: String) {
        val list = dialog().listView
        // Matches the adapter items by toString(). first throws NoSuchElementException when no
        // item has that label.
        val index = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == label }
        // Passing a null view still calls the list's item-click listener with this position.
        list.performItemClick(null, index, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** 在最新的输入对话框填入 [text] 并点确定；返回对话框。 */
    fun enter(text: String): Dialog {
        shadowOf(Looper.getMainLooper()).idle() // 让 OnShowListener 装上确定键的处理
        val d = dialog()
        // Fills the first EditText found depth-first in the dialog's view tree.
        find(d.window!!.decorView, EditText::class.java)!!.setText(text)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return d
    }

    fun confirm() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Pre-order: the view itself comes first, then each child's subtree in order.
     */
    fun findAll(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { findAll(v.getChildAt(it)) } else emptyList()

    /**
     * Depth-first search that returns the first match, which can be v itself.
     */
    fun <T : View> find(v: View, type: Class<T>): T? {
        if (type.isInstance(v)) return type.cast(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), type)?.let { return it }
        return null
    }

    fun names(rv: RecyclerView): List<String> {
        layout(rv)
        // Only attached children are read, so only rows that fit in the 1080×4000 layout are
        // listed.
        return (0 until rv.childCount).map { rv.getChildAt(it).requireViewById<TextView>(android.R.id.text1).text.toString() }
    }

    fun row(rv: RecyclerView, name: String): View {
        layout(rv)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
            .first { it.requireViewById<TextView>(android.R.id.text1).text.toString() == name }
    }

    /**
     * Measures and lays out at a fixed 1080×4000 px so that RecyclerView binds its rows without a
     * real window.
     */
    private fun layout(rv: RecyclerView) {
        shadowOf(Looper.getMainLooper()).idle()
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
    }
}
