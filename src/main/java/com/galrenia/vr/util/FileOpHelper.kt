/*
 * Performs file-browser operations on java.io.File and reports each one as a FileOpResult or
 * BatchResult rather than throwing. Create and rename both pass the name through validateNewName,
 * then refuse an existing target before touching the disk. Paste copies a tree with
 * copyRecursively and tries to roll back a partial copy on failure. For a cut it deletes the
 * source only after the copy succeeded, so a move is copy-then-delete. The batch methods loop over
 * single operations and count outcomes, catching exceptions per item. The rest draws a
 * framed-picture icon bitmap and classifies names by image extension.
 */
package com.galrenia.vr.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import com.galrenia.vr.R

import java.io.File
import java.util.Locale

/**
 * 文件操作工具：文件/文件夹重命名与删除、文件复制/剪切粘贴、文件夹创建，以及图片类条目的图标绘制。
 *
 * 结果通过 [FileOpResult] 返回（成功/失败码）。
 */
object FileOpHelper {

    /**
     * Pair a file, or a list of files, with the cut flag in the form that paste and pasteBatch
     * take.
     */
    data class Clipboard(val file: File, val isCut: Boolean)
    data class MultiClipboard(val files: List<File>, val isCut: Boolean)

    // 多选批量操作结果
    data class BatchResult(val successCount: Int, val failCount: Int)

    /** 安全判断文件是否为目录，异常时返回 false */
    fun safeIsDirectory(file: File): Boolean = try {
        file.isDirectory
    } catch (e: Exception) {
        false
    }

    /** 安全枚举目录子项，异常时返回 null */
    fun listFilesSafely(dir: File): Array<File>? = try {
        // listFiles itself gives null for a non-directory or on an I/O error, and catching a
        // thrown exception folds that case into the same null.
        dir.listFiles()
    } catch (e: Exception) {
        null
    }

    /**
     * 在 [parentDir] 下新建目录 [name]，返回创建结果。
     */
    fun createDirectory(parentDir: File, name: String): FileOpResult {
        // Without this check, mkdirs below would quietly create a missing parent chain instead of
        // reporting INVALID_TARGET.
        if (!parentDir.exists() || !parentDir.isDirectory) return FileOpResult(false, FileOpError.INVALID_TARGET)
        // An empty old name means UNCHANGED cannot arise here, because a blank name has already
        // returned EMPTY.
        when (validateNewName(name, "")) {
            NameValidation.EMPTY, NameValidation.ILLEGAL, NameValidation.UNCHANGED ->
                return FileOpResult(false, FileOpError.INVALID_NAME)
            NameValidation.OK -> {}
        }
        // The trimmed name is used, so " a b " creates the directory "a b".
        val target = File(parentDir, name.trim())
        if (target.exists()) return FileOpResult(false, FileOpError.TARGET_EXISTS)
        return try {
            if (target.mkdirs()) FileOpResult(true, target = target)
            else FileOpResult(false, FileOpError.IO_ERROR)
        } catch (e: Exception) {
            FileOpResult(false, FileOpError.IO_ERROR)
        }
    }

    /**
     * Checks run in a fixed order: blank, then "." and "..", then NUL and ILLEGAL_NAME_CHARS, and
     * only then equality with oldName. For example, " a?b " is ILLEGAL, and " old " against
     * oldName "old" is UNCHANGED because the comparison uses the trimmed text.
     */
    fun validateNewName(newName: String, oldName: String): NameValidation {
        val trimmed = newName.trim()
        if (trimmed.isEmpty()) return NameValidation.EMPTY
        if (trimmed == "." || trimmed == "..") return NameValidation.ILLEGAL
        for (ch in trimmed) {
            if (ch.code == 0 || ch in ILLEGAL_NAME_CHARS) return NameValidation.ILLEGAL
        }
        if (trimmed == oldName) return NameValidation.UNCHANGED
        return NameValidation.OK
    }

    /**
     * 重命名 [source] 为 [newName]（仅替换 basename，不改父目录）。
     */
    fun rename(source: File, newName: String): FileOpResult {
        if (!source.exists()) return FileOpResult(false, FileOpError.SOURCE_MISSING)
        when (validateNewName(newName, source.name)) {
            NameValidation.EMPTY, NameValidation.ILLEGAL, NameValidation.UNCHANGED ->
                return FileOpResult(false, FileOpError.INVALID_NAME)
            NameValidation.OK -> {}
        }
        // A File without a parent, such as a bare relative name, cannot be renamed in place and
        // reports IO_ERROR.
        val parent = source.parentFile ?: return FileOpResult(false, FileOpError.IO_ERROR)
        val target = File(parent, newName.trim())
        if (target.exists()) return FileOpResult(false, FileOpError.TARGET_EXISTS)
        return try {
            // renameTo only reports a boolean, so any refusal by the file system surfaces as
            // IO_ERROR.
            if (source.renameTo(target)) FileOpResult(true, target = target)
            else FileOpResult(false, FileOpError.IO_ERROR)
        } catch (e: Exception) {
            FileOpResult(false, FileOpError.IO_ERROR)
        }
    }

    /** 删除 [target]（文件或目录树）。 */
    fun delete(target: File): FileOpResult {
        // Unlike deleteBatch, a missing target here counts as a failure (SOURCE_MISSING).
        if (!target.exists()) return FileOpResult(false, FileOpError.SOURCE_MISSING)
        return if (deleteRecursively(target)) FileOpResult(true)
        else FileOpResult(false, FileOpError.IO_ERROR)
    }

    /**
     * 把 [source]（文件或目录，递归）粘贴（复制/剪切）到 [targetDir] 下（保留原名）。
     * 复制前做环路检测：目标路径不能是源自身或其后代。
     */
    fun paste(source: File, targetDir: File, isCut: Boolean): FileOpResult {
        if (!source.exists()) return FileOpResult(false, FileOpError.SOURCE_MISSING)
        if (!targetDir.exists() || !targetDir.isDirectory) return FileOpResult(false, FileOpError.INVALID_TARGET)
        // The copy keeps the source's name, so pasting /a/x into /b aims at /b/x.
        val dest = File(targetDir, source.name)
        if (dest.exists()) return FileOpResult(false, FileOpError.TARGET_EXISTS)
        // Pasting /a/b into /a/b aims at /a/b/b, which lies under the source and would copy into
        // its own tree, so it is refused. Pasting /a/b into /a hits TARGET_EXISTS first.
        if (isSelfOrChild(source, dest)) return FileOpResult(false, FileOpError.INVALID_TARGET)
        if (!copyRecursively(source, dest)) {
            // Tries to remove whatever part of dest was written before the failure; the result of
            // this rollback is not checked.
            deleteRecursively(dest)
            return FileOpResult(false, FileOpError.IO_ERROR)
        }
        if (isCut) {
            // If deleting the source fails, the finished copy stays and is returned in target
            // together with CUT_DELETE_FAILED.
            if (!deleteRecursively(source)) {
                return FileOpResult(false, FileOpError.CUT_DELETE_FAILED, target = dest)
            }
        }
        return FileOpResult(true, target = dest)
    }

    /** 批量粘贴：逐项 paste，异常安全，返回成功/失败统计 */
    fun pasteBatch(sources: List<File>, targetDir: File, isCut: Boolean): BatchResult {
        var ok = 0
        var fail = 0
        for (src in sources) {
            try {
                val r = paste(src, targetDir, isCut)
                // A cut whose source could not be deleted counts as a failure even though its copy
                // exists, because paste returns ok false.
                if (r.ok) ok++ else fail++
            } catch (_: Exception) {
                fail++
            }
        }
        return BatchResult(ok, fail)
    }

    /** 批量删除：逐项递归删除，异常安全 */
    fun deleteBatch(targets: List<File>): BatchResult {
        var ok = 0
        var fail = 0
        for (t in targets) {
            try {
                // deleteRecursively treats an already missing item as deleted, so such an item
                // counts as a success here.
                if (deleteRecursively(t)) ok++ else fail++
            } catch (_: Exception) {
                fail++
            }
        }
        return BatchResult(ok, fail)
    }

    /** 判断 [target] 是否等于或位于 [source] 之下（用于环路检测）。 */
    fun isSelfOrChild(source: File, target: File): Boolean = try {
        val srcPath = source.canonicalPath
        val tgtPath = target.canonicalPath
        // Appending the separator stops a sibling prefix match: source /a/b with target /a/bc
        // gives false, while /a/b/c gives true. Canonical paths have ".." and links resolved
        // before the comparison.
        tgtPath == srcPath || tgtPath.startsWith(srcPath + File.separator)
    } catch (e: Exception) {
        false
    }

    /** 递归复制；目标已存在时拒绝。 */
    private fun copyRecursively(source: File, target: File): Boolean {
        try {
            if (!source.exists()) return false
            // Refusing an existing target at every level means a copy never merges into or
            // overwrites existing files.
            if (target.exists()) return false
            if (source.isDirectory) {
                if (!target.mkdirs()) return false
                // A null listing fails the whole copy and leaves the partial tree for paste to
                // remove.
                val children = source.listFiles() ?: return false
                for (child in children) {
                    // The first failing child aborts the copy, and later siblings are not
                    // attempted.
                    if (!copyRecursively(child, File(target, child.name))) return false
                }
                return true
            } else {
                val parent = target.parentFile
                // The mkdirs result is ignored; if the parent is still missing, opening the output
                // stream throws and the catch returns false.
                if (parent != null && !parent.exists()) parent.mkdirs()
                // use closes both streams even when copyTo throws.
                source.inputStream().use { input ->
                    target.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
                return true
            }
        } catch (e: Exception) {
            return false
        }
    }

    /** 递归删除文件或目录树。 */
    fun deleteRecursively(target: File): Boolean {
        return try {
            // A missing target counts as deleted, so repeating a delete also succeeds.
            if (!target.exists()) return true
            if (target.isDirectory) {
                // Children go first because File.delete cannot remove a non-empty directory; a
                // null listing stops with false.
                val children = target.listFiles() ?: return false
                for (child in children) {
                    // Stops at the first child that fails and leaves the rest of the tree in
                    // place.
                    if (!deleteRecursively(child)) return false
                }
            }
            target.delete()
        } catch (e: Exception) {
            false
        }
    }

    // ---------------------------------------------------------------
    //  图片图标：用强调色绘制一张「抽象相框」，用于文件浏览器列表里的图片类条目。
    // ---------------------------------------------------------------
    fun createImageIcon(context: Context, sizePx: Int): Drawable {
        // The clamp keeps createBitmap from receiving a zero or negative size.
        val size = sizePx.coerceAtLeast(8)
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val s = size.toFloat()
        // All measurements scale with size. At 100 px the inset is 14, the frame spans 14 to 86
        // (72 wide), the stroke is 8.5 and the corner radius is 16.
        val pad = s * 0.14f
        val rect = RectF(pad, pad, s - pad, s - pad)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = context.getColor(R.color.accent_blue)
            style = Paint.Style.STROKE
            strokeWidth = s * 0.085f
        }
        val radius = s * 0.16f
        canvas.drawRoundRect(rect, radius, radius, paint)
        // 画相框内一座简化的「山景」折线，加上一颗实心日点代表高处的天空
        paint.style = Paint.Style.FILL
        // The sun's centre sits 26% into the frame from its top-left corner; at 100 px that is
        // (32.72, 32.72) with radius 7.5.
        canvas.drawCircle(
            rect.left + rect.width() * 0.26f,
            rect.top + rect.height() * 0.26f,
            s * 0.075f,
            paint
        )
        // Five points along the lower frame are closed back to the start and filled with the same
        // paint. They form a higher peak at 55% of frame height and a lower one at 48%.
        val path = Path().apply {
            moveTo(rect.left + rect.width() * 0.10f, rect.bottom - rect.height() * 0.12f)
            lineTo(rect.left + rect.width() * 0.38f, rect.bottom - rect.height() * 0.55f)
            lineTo(rect.left + rect.width() * 0.58f, rect.bottom - rect.height() * 0.28f)
            lineTo(rect.left + rect.width() * 0.74f, rect.bottom - rect.height() * 0.48f)
            lineTo(rect.right - rect.width() * 0.08f, rect.bottom - rect.height() * 0.12f)
            close()
        }
        canvas.drawPath(path, paint)
        // Passing resources lets BitmapDrawable take the screen density into account.
        return BitmapDrawable(context.resources, bmp)
    }

    // 常见图片扩展名（小写，不带点）
    val IMAGE_EXTENSIONS: Set<String> = setOf(
        "jpg", "jpeg", "jpe", "jfif", "png", "webp", "gif", "bmp",
        "heic", "heif", "avif", "tif", "tiff"
    )

    fun isImageName(name: String): Boolean = try {
        // Takes the text after the last dot and lowercases it. "photo.JPG" gives "jpg" (true),
        // "a.tar.gz" gives "gz" (false), and a name without a dot never matches.
        val ext = name.substringAfterLast('.', "").lowercase(Locale.US)
        ext in IMAGE_EXTENSIONS
    } catch (e: Exception) {
        false
    }

    fun isImageFile(file: File): Boolean = try {
        // isFile excludes directories, such as one named "pics.png".
        file.isFile && isImageName(file.name)
    } catch (e: Exception) {
        // If querying the file system throws, the decision falls back to the name alone.
        isImageName(file.name)
    }

    /**
     * Any of these characters, or NUL (checked separately), makes validateNewName return ILLEGAL;
     * for example, "a:b".
     */
    private val ILLEGAL_NAME_CHARS = charArrayOf('/', '\\', ':', '*', '?', '"', '<', '>', '|')
}
