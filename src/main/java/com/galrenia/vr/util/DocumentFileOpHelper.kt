package com.galrenia.vr.util

import android.content.ContentResolver
import android.content.Context
import android.net.Uri

import androidx.documentfile.provider.DocumentFile

import java.io.IOException

/**
 * Stateless helper implementing the standard file-manager operations —
 * copy, rename, delete — against SAF [DocumentFile] trees.
 *
 * Copy is a streaming `InputStream → OutputStream` loop with a 64 KiB
 * buffer; a failed copy leaves the source untouched and tries to delete
 * the partially written target.
 *
 * Every method is a blocking call; none of them checks which thread it
 * runs on.
 *
 * All operations return an [OpResult] carrying a [FailureReason] on
 * failure, so the UI can show a specific message instead of a generic one.
 */
object DocumentFileOpHelper {

    /** Result of a single file op. */
    class OpResult(
        val success: Boolean,
        val reason: FailureReason? = null,
        val detail: String? = null,
    ) {
        companion object {
            /** What an operation produced when it succeeded. */
            fun ok(): OpResult = OpResult(success = true)

            /** What an operation produced when it failed. */
            fun fail(reason: FailureReason, detail: String? = null): OpResult =
                OpResult(success = false, reason = reason, detail = detail)
        }
    }

    /** Coarse classification of an op failure. */
    enum class FailureReason {
        NAME_EMPTY,
        NAME_INVALID,
        NAME_CONFLICT,
        SOURCE_MISSING,
        TARGET_MISSING,
        NO_WRITE_PERMISSION,
        NOT_SUPPORTED,
        PASTE_INTO_SELF,
        COPY_FAILED,
        RENAME_FAILED,
        DELETE_FAILED,
        UNKNOWN,
    }

    /** 64 KiB stream buffer. */
    private const val COPY_BUFFER_BYTES = 64 * 1024

    /** Hard guard against a runaway recursion in a corrupt tree. */
    private const val MAX_RECURSION_DEPTH = 64

    // ---------------------------------------------------------------------------
    // Helpers — names, existence, write permission.
    // ---------------------------------------------------------------------------

    /** Display name as the SAF returned it (or empty when null). */
    fun nameOf(document: DocumentFile): String =
        runCatching { document.name.orEmpty() }.getOrDefault("")

    /** Exists check; never throws. */
    fun exists(document: DocumentFile?): Boolean =
        document?.let { runCatching { it.exists() }.getOrDefault(false) } ?: false

    /** Whether [document] grants write access; never throws. */
    fun canWrite(document: DocumentFile?): Boolean =
        document?.let { runCatching { it.canWrite() }.getOrDefault(false) } ?: false

    /**
     * Conservative check for document names: rejects empty names, `.`
     * and `..`, the characters `/ \ : * ? " < > |` and control
     * characters.
     */
    fun validateName(name: String): FailureReason? {
        // The name is trimmed before any check: "  a.txt " is validated as "a.txt".
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return FailureReason.NAME_EMPTY
        if (trimmed == "." || trimmed == "..") return FailureReason.NAME_INVALID
        for (ch in trimmed) {
            if (ch == '/' || ch == '\\' || ch == ':' || ch == '*' || ch == '?' ||
                ch == '"' || ch == '<' || ch == '>' || ch == '|' || ch.code < 0x20
            ) {
                return FailureReason.NAME_INVALID
            }
        }
        return null
    }

    /**
     * Find a direct child of [parent] whose name case-insensitively
     * equals [name].
     *
     * Returns null when [parent] is null, listing fails or no match is
     * found. [exclude], when given, is skipped so a document is not
     * reported as conflicting with itself.
     */
    fun findChildNamed(parent: DocumentFile?, name: String, exclude: DocumentFile? = null): DocumentFile? {
        if (parent == null) return null
        val target = name.trim()
        if (target.isEmpty()) return null
        // The `return` inside getOrElse leaves findChildNamed with null when listing throws.
        val children = runCatching { parent.listFiles() }.getOrElse { return null }
        for (child in children) {
            if (exclude != null && sameDocument(child, exclude)) continue
            if (nameOf(child).equals(target, ignoreCase = true)) return child
        }
        return null
    }

    /**
     * True when [child] is either the same document as [ancestor] or
     * has [ancestor] in its parent chain (walking at most 256 levels).
     */
    fun isSameOrDescendant(child: DocumentFile, ancestor: DocumentFile): Boolean {
        var node: DocumentFile? = child
        var depth = 0
        // Checks at most 256 nodes, from depth 0 to 255, counting the child itself.
        while (node != null && depth < 256) {
            if (sameDocument(node, ancestor)) return true
            // `node` is a captured var, so it cannot be smart-cast inside the lambda. A null
            // parent or a failed lookup ends the walk with false.
            node = runCatching { node!!.parentFile }.getOrNull()
            depth++
        }
        return false
    }

    /** Compare two SAF documents by [Uri] equality; never throws. */
    private fun sameDocument(a: DocumentFile, b: DocumentFile): Boolean =
        runCatching { a.uri == b.uri }.getOrDefault(false)

    // ---------------------------------------------------------------------------
    // Clipboard entry — the helper holds no mutable state; the caller
    // decides where the entry lives.
    // ---------------------------------------------------------------------------

    /**
     * A copy or cut request the user has issued but not yet pasted. [uri]
     * is stored alongside [document] so the handle can be rebuilt by
     * [resolveClipboardSource] if it no longer resolves.
     */
    data class ClipboardEntry(
        /** [DocumentFile] handle for the source. */
        val document: DocumentFile,

        /** Source URI captured at copy/cut time, used to re-materialise
         *  the handle if the original is invalidated. */
        val uri: Uri,

        /** Original display name. */
        val name: String,

        /** Whether the source was a directory at copy/cut time. */
        val isDirectory: Boolean,

        /** `true` for cut, `false` for copy. */
        val isCut: Boolean,

        /** MIME type of the source. */
        val mimeType: String,
    )

    /**
     * Resolve a stored [ClipboardEntry] to a still-existing [DocumentFile]
     * handle: the stored document if it still exists, otherwise one
     * rebuilt from the URI via [DocumentFile.fromSingleUri], or null.
     */
    fun resolveClipboardSource(context: Context, entry: ClipboardEntry): DocumentFile? {
        // The stored handle is preferred. A handle rebuilt by fromSingleUri has no parent and
        // cannot list children.
        if (exists(entry.document)) return entry.document
        return runCatching { DocumentFile.fromSingleUri(context, entry.uri) }
            .getOrNull()
            ?.takeIf { exists(it) }
    }

    // ---------------------------------------------------------------------------
    // Ops.
    // ---------------------------------------------------------------------------

    /**
     * Rename [document] in place. Returns success / conflict depending
     * on whether a sibling already has the requested name.
     *
     * [parent] is the directory the source sits in; when null, the
     * document's own `parentFile` is used, and the op is not supported
     * if that is unavailable too.
     */
    fun rename(document: DocumentFile, newName: String, parent: DocumentFile?): OpResult {
        val target = newName.trim()
        val nameReason = validateName(target)
        if (nameReason != null) return OpResult.fail(nameReason)
        val parentDoc = parent
            ?: runCatching { document.parentFile }.getOrNull()
            ?: return OpResult.fail(FailureReason.NOT_SUPPORTED)
        if (!canWrite(parentDoc)) return OpResult.fail(FailureReason.NO_WRITE_PERMISSION)
        // Write permission on the parent is checked first, so a missing source in a read-only
        // folder reports NO_WRITE_PERMISSION.
        if (!exists(document)) return OpResult.fail(FailureReason.SOURCE_MISSING)
        // The comparison is case-sensitive. "a.txt" → "A.txt" falls through; the conflict lookup
        // excludes the document itself, so a case-only rename still reaches renameTo.
        if (nameOf(document) == target) return OpResult.ok()
        if (findChildNamed(parentDoc, target, exclude = document) != null) {
            return OpResult.fail(FailureReason.NAME_CONFLICT)
        }
        return try {
            val ok = document.renameTo(target)
            if (ok) OpResult.ok()
            else OpResult.fail(FailureReason.RENAME_FAILED)
        } catch (e: SecurityException) {
            OpResult.fail(FailureReason.NO_WRITE_PERMISSION, e.message)
        } catch (e: Exception) {
            OpResult.fail(FailureReason.RENAME_FAILED, e.message)
        }
    }

    /**
     * Copy [source] into [targetParent] under [newName]. For a directory
     * source each child is copied recursively; a failure aborts and tries
     * to delete the partially written target before returning
     * [OpResult.fail].
     *
     * Returns a [FailureReason.NAME_CONFLICT] result without touching
     * disk when the requested name is taken.
     */
    fun copy(
        resolver: ContentResolver,
        source: DocumentFile,
        targetParent: DocumentFile,
        newName: String,
    ): OpResult {
        val target = newName.trim()
        val nameReason = validateName(target)
        if (nameReason != null) return OpResult.fail(nameReason)
        if (!exists(source)) return OpResult.fail(FailureReason.SOURCE_MISSING)
        if (!canWrite(targetParent)) return OpResult.fail(FailureReason.NO_WRITE_PERMISSION)
        // The lookup is case-insensitive: "Photo.jpg" conflicts with an existing "photo.jpg".
        if (findChildNamed(targetParent, target) != null) {
            return OpResult.fail(FailureReason.NAME_CONFLICT)
        }
        return try {
            copyInto(resolver, source, targetParent, target, depth = 0)
        } catch (e: SecurityException) {
            OpResult.fail(FailureReason.NO_WRITE_PERMISSION, e.message)
        } catch (e: Exception) {
            OpResult.fail(FailureReason.COPY_FAILED, e.message)
        }
    }

    private fun copyInto(
        resolver: ContentResolver,
        source: DocumentFile,
        targetParent: DocumentFile,
        targetName: String,
        depth: Int,
    ): OpResult {
        // Depths 0 through 64 are copied, so at most 65 nested levels; deeper levels fail and the
        // enclosing directory is torn down.
        if (depth > MAX_RECURSION_DEPTH) {
            return OpResult.fail(FailureReason.NOT_SUPPORTED)
        }
        val isDir = runCatching { source.isDirectory }.getOrDefault(false)
        if (!isDir) {
            return copyFile(resolver, source, targetParent, targetName)
        }
        // Directory: create the destination, then recurse into children.
        val destDir = try {
            targetParent.createDirectory(targetName)
        } catch (e: SecurityException) {
            return OpResult.fail(FailureReason.NO_WRITE_PERMISSION, e.message)
        } catch (e: Exception) {
            null
        }
        val destHandle = destDir ?: return OpResult.fail(FailureReason.COPY_FAILED)
        // A listing failure fails the copy and tears down the new directory, so a cut keeps its
        // source.
        val children = try {
            source.listFiles()
        } catch (e: Exception) {
            runCatching { deleteRecursiveInternal(destHandle, 0) }
            return OpResult.fail(FailureReason.COPY_FAILED, e.message)
        }
        for (child in children) {
            // Children keep their own names. The destination directory is newly created, so no
            // conflict check is made inside it.
            val childName = nameOf(child)
            val result = copyInto(resolver, child, destHandle, childName, depth + 1)
            if (!result.success) {
                // Tear down the partial copy. Best-effort; if the
                // teardown fails the original error is still returned.
                runCatching { deleteRecursiveInternal(destHandle, 0) }
                return result
            }
        }
        return OpResult.ok()
    }

    /**
     * Stream [source]'s bytes into a new file named [targetName] under
     * [targetParent]. The destination MIME type is the source's, falling
     * back to a generic octet-stream when it is missing or blank.
     * Deletes the half-written target on failure.
     */
    private fun copyFile(
        resolver: ContentResolver,
        source: DocumentFile,
        targetParent: DocumentFile,
        targetName: String,
    ): OpResult {
        // A blank type counts as missing, so createFile gets the octet-stream fallback.
        val mime = runCatching { source.type?.takeIf { t -> t.isNotBlank() } }.getOrNull()
        val targetMime = mime ?: "application/octet-stream"
        val targetDoc = try {
            targetParent.createFile(targetMime, targetName)
        } catch (e: SecurityException) {
            return OpResult.fail(FailureReason.NO_WRITE_PERMISSION, e.message)
        } catch (e: Exception) {
            null
        }
        val target = targetDoc ?: return OpResult.fail(FailureReason.COPY_FAILED)
        try {
            // A null stream from the resolver is treated as failure. The `return` inside `run`
            // leaves copyFile, after deleting the freshly created target.
            resolver.openInputStream(source.uri)?.use { input ->
                resolver.openOutputStream(target.uri)?.use { output ->
                    input.copyTo(output, COPY_BUFFER_BYTES)
                    // Flushed while the stream is still open; `use` closes it right after.
                    output.flush()
                } ?: run {
                    runCatching { target.delete() }
                    return OpResult.fail(FailureReason.COPY_FAILED)
                }
            } ?: run {
                runCatching { target.delete() }
                return OpResult.fail(FailureReason.COPY_FAILED)
            }
        } catch (e: SecurityException) {
            runCatching { target.delete() }
            return OpResult.fail(FailureReason.NO_WRITE_PERMISSION, e.message)
        } catch (e: Exception) {
            runCatching { target.delete() }
            return OpResult.fail(FailureReason.COPY_FAILED, e.message)
        } catch (e: Throwable) {
            runCatching { target.delete() }
            throw e
        }
        return OpResult.ok()
    }

    /**
     * Delete a document tree. Returns success when the entire tree was
     * removed, or a coarse failure reason otherwise. Does NOT roll back
     * partial work.
     */
    fun deleteRecursive(document: DocumentFile): OpResult {
        // A missing document is reported as SOURCE_MISSING, not as an already completed delete.
        if (!exists(document)) return OpResult.fail(FailureReason.SOURCE_MISSING)
        return try {
            // Children are removed before their parent, and the first failure stops the walk.
            // Anything already deleted stays deleted.
            deleteRecursiveInternal(document, 0)
            OpResult.ok()
        } catch (e: SecurityException) {
            OpResult.fail(FailureReason.NO_WRITE_PERMISSION, e.message)
        } catch (e: Exception) {
            OpResult.fail(FailureReason.DELETE_FAILED, e.message)
        }
    }

    @Throws(IOException::class)
    private fun deleteRecursiveInternal(document: DocumentFile, depth: Int) {
        // Depths 0 to 64 are processed; going deeper throws, which the caller reports as
        // DELETE_FAILED.
        if (depth > MAX_RECURSION_DEPTH) throw IOException("directory too deep")
        // If the type lookup fails, the document is treated as a file and deleted directly.
        val isDir = runCatching { document.isDirectory }.getOrDefault(false)
        if (isDir) {
            // Not wrapped: a listing failure propagates and stops the delete.
            val children = document.listFiles()
            for (child in children) deleteRecursiveInternal(child, depth + 1)
        }
        // A false return becomes an exception, so the caller reports DELETE_FAILED instead of
        // success.
        if (!document.delete()) throw IOException("delete() returned false")
    }
}
