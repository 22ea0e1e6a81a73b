/*
 * Decodes an uncompressed or LZW, Deflate or PackBits compressed TIFF held in memory into a
 * downsampled ARGB_8888 Bitmap, returning null for input it rejects. The header and first IFD are
 * read through parseIfd and its small tag readers. decodeInternal then accepts only 8 or 16-bit
 * unsigned samples, 1, 3 or 4 samples per pixel, interleaved planar layout and strip (not tile)
 * layout, and walks the strips in order. Each strip holding a sampled row is inflated by
 * decodeStrip, un-predicted if needed, and point-sampled at one stride into a shared pixel array.
 * Both public entry points turn any thrown error into a logged null.
 */
package com.galrenia.vr.util

import android.graphics.Bitmap
import android.util.Log
import java.io.File
import java.util.zip.Inflater

/**
 * 轻量 TIFF 解码：解析 strip 基础结构。
 */
object FastTiffDecoder {
    private const val TAG = "FastTiffDecoder"
    /**
     * Cap of 64 MiB, because decodeFile reads the whole file into one array before parsing.
     */
    private const val MAX_FILE_BYTES = 64 * 1024 * 1024

    private const val TYPE_BYTE = 1
    private const val TYPE_SHORT = 3
    private const val TYPE_LONG = 4

    private const val COMPRESSION_NONE = 1
    private const val COMPRESSION_LZW = 5
    private const val COMPRESSION_DEFLATE = 8
    private const val COMPRESSION_PACKBITS = 32773
    private const val COMPRESSION_DEFLATE_OLD = 32946

    const val CACHE_VERSION = 4

    /**
     * Missing paths, directories, empty files and files over the cap give null without reading.
     * Any Throwable, out-of-memory included, is logged at debug level and also gives null.
     */
    fun decodeFile(file: File, reqWidth: Int, reqHeight: Int): Bitmap? = try {
        if (!file.isFile || file.length() <= 0L || file.length() > MAX_FILE_BYTES) null
        else decodeBytes(file.readBytes(), reqWidth, reqHeight)
    } catch (t: Throwable) {
        Log.d(TAG, "快速 TIFF 解码失败：${t.message}")
        null
    }

    /**
     * Same contract as decodeFile for bytes already in memory: a result, or null plus a debug log.
     */
    fun decodeBytes(bytes: ByteArray, reqWidth: Int, reqHeight: Int): Bitmap? = try {
        decodeInternal(bytes, reqWidth, reqHeight)
    } catch (t: Throwable) {
        Log.d(TAG, "快速 TIFF 解码失败：${t.message}")
        null
    }

    /**
     * Requires the whole TIFF in bytes, since strip offsets are absolute positions in the file.
     * Only the first IFD is read, so later pages are ignored.
     */
    private fun decodeInternal(bytes: ByteArray, reqWidth: Int, reqHeight: Int): Bitmap? {
        if (bytes.size < 8) return null
        val little = when {
            bytes[0] == 'I'.code.toByte() && bytes[1] == 'I'.code.toByte() -> true
            bytes[0] == 'M'.code.toByte() && bytes[1] == 'M'.code.toByte() -> false
            else -> return null
        }
        if (u16(bytes, 2, little) != 42) return null
        val firstIfd = u32(bytes, 4, little)
        // u32 returns -1 when out of range, so this test also rejects a header too short to hold
        // the offset.
        if (firstIfd <= 0 || firstIfd + 2 > bytes.size) return null
        val ifd = parseIfd(bytes, firstIfd.toInt(), little) ?: return null
        if (ifd.width <= 0 || ifd.height <= 0) return null
        // A sample format of 1 means unsigned integers. Float or signed data and other bit depths
        // are refused rather than guessed.
        if (ifd.sampleFormat != 1 || (ifd.bitsPerSample != 8 && ifd.bitsPerSample != 16)) return null
        if (ifd.samplesPerPixel !in listOf(1, 3, 4) || ifd.photometric !in listOf(0, 1, 2)) return null
        if (ifd.compression !in listOf(COMPRESSION_NONE, COMPRESSION_LZW, COMPRESSION_DEFLATE, COMPRESSION_DEFLATE_OLD, COMPRESSION_PACKBITS)) return null
        // Offsets and byte counts are paired by index, so a mismatch, including an array cut short
        // by array(), rejects the image.
        if (ifd.stripOffsets.isEmpty() || ifd.stripOffsets.size != ifd.stripByteCounts.size) return null

        val imageW = ifd.width
        val imageH = ifd.height
        // parseIfd already fills this default; the repeat keeps the loop safe if that ever
        // changes.
        val rowsPerStrip = if (ifd.rowsPerStrip > 0) ifd.rowsPerStrip else imageH
        val sampleBytes = ifd.bitsPerSample / 8
        val bytesPerSourceRowLong = imageW.toLong() * ifd.samplesPerPixel * sampleBytes
        // Row size is computed in Long so a huge width cannot overflow Int. Example: 4000 px × 3
        // samples × 2 bytes gives 24000 bytes.
        if (bytesPerSourceRowLong <= 0L || bytesPerSourceRowLong > Int.MAX_VALUE) return null
        val bytesPerSourceRow = bytesPerSourceRowLong.toInt()

        // Example: a 4000×3000 source with a 1000×1000 request gives stride 4, so outW is 1000 and
        // outH is (3000+3)/4 = 750.
        val stride = computeStride(imageW, imageH, reqWidth, reqHeight)
        val outW = (imageW + stride - 1) / stride
        val outH = (imageH + stride - 1) / stride
        if (outW <= 0 || outH <= 0) return null
        if (outW.toLong() * outH > Int.MAX_VALUE) return null
        val pixels = IntArray(outW * outH)
        // Photometric 0 marks white as zero; only single-sample images are flipped with it below.
        val invert = ifd.photometric == 0

        for (strip in ifd.stripOffsets.indices) {
            val sourceStartLong = strip.toLong() * rowsPerStrip
            // Strips past the image height are ignored, so surplus offset entries do no harm.
            if (sourceStartLong >= imageH) break
            val sourceStart = sourceStartLong.toInt()
            val rows = minOf(rowsPerStrip, imageH - sourceStart)
            if (rows.toLong() * bytesPerSourceRow > Int.MAX_VALUE) return null
            // Output row k samples source row k*stride, so a strip covers output rows from
            // ceil(start/stride) to floor(lastRow/stride). Example: rowsPerStrip 16, stride 4,
            // strip 1 starts at 16 and feeds output rows 4 to 7 (source rows 16, 20, 24, 28).
            val firstOutputRow = (sourceStart + stride - 1) / stride
            val lastOutputRow = minOf(outH - 1, (sourceStart + rows - 1) / stride)
            // A strip with no sampled row is skipped without being decompressed, which saves most
            // of the work at large strides.
            if (firstOutputRow > lastOutputRow) continue

            val decoded = decodeStrip(
                bytes = bytes,
                offset = ifd.stripOffsets[strip].toInt(),
                byteCount = ifd.stripByteCounts[strip].toInt(),
                compression = ifd.compression,
                expectedLen = rows * bytesPerSourceRow,
            ) ?: return null
            // Indexing below assumes every row of the strip is present.
            if (decoded.size < rows * bytesPerSourceRow) return null
            // The predictor needs the full decoded rows, so it runs before sampling.
            if (ifd.predictor == 2) {
                undoHorizontalPredictor(decoded, rows, imageW, ifd.samplesPerPixel, sampleBytes, little)
            }

            // 16-bit samples are reduced to their most significant byte
            val highByteBase = if (ifd.bitsPerSample == 16 && little) 1 else 0
            var outputRow = firstOutputRow
            while (outputRow <= lastOutputRow) {
                val sourceRow = outputRow * stride
                // Already implied by the row bounds, but it keeps rowBase inside the decoded
                // buffer.
                if (sourceRow >= sourceStart && sourceRow < sourceStart + rows) {
                    val rowBase = (sourceRow - sourceStart) * bytesPerSourceRow
                    val outRowBase = outputRow * outW
                    var sx = 0
                    var ox = 0
                    // Source columns advance by stride while output columns advance by one, so the
                    // same sampling grid applies horizontally.
                    while (sx < imageW && ox < outW) {
                        val sourceOffset = rowBase + sx * ifd.samplesPerPixel * sampleBytes
                        // With 16-bit samples the chosen byte sits at +1 in little-endian data and
                        // at +0 in big-endian data, matching highByteBase.
                        val intensity = (if (sampleBytes == 1) decoded[sourceOffset] else decoded[sourceOffset + highByteBase]).toInt() and 0xFF
                        val red = if (ifd.samplesPerPixel >= 3) {
                            (if (sampleBytes == 1) decoded[sourceOffset] else decoded[sourceOffset + highByteBase]).toInt() and 0xFF
                        } else intensity
                        val green = if (ifd.samplesPerPixel >= 3) {
                            val index = sourceOffset + sampleBytes
                            (if (sampleBytes == 1) decoded[index] else decoded[index + highByteBase]).toInt() and 0xFF
                        } else intensity
                        val blue = if (ifd.samplesPerPixel >= 3) {
                            val index = sourceOffset + 2 * sampleBytes
                            (if (sampleBytes == 1) decoded[index] else decoded[index + highByteBase]).toInt() and 0xFF
                        } else intensity
                        // The fourth sample, when present, is taken as alpha as it stands;
                        // otherwise the pixel is opaque.
                        val alpha = when {
                            ifd.samplesPerPixel >= 4 -> {
                                val index = sourceOffset + 3 * sampleBytes
                                (if (sampleBytes == 1) decoded[index] else decoded[index + highByteBase]).toInt() and 0xFF
                            }
                            ifd.samplesPerPixel == 2 -> {
                                val index = sourceOffset + sampleBytes
                                (if (sampleBytes == 1) decoded[index] else decoded[index + highByteBase]).toInt() and 0xFF
                            }
                            else -> 255
                        }
                        var r = red
                        var g = green
                        var b = blue
                        // Gray images copy the one sample into all three channels, inverted for
                        // photometric 0: intensity 40 becomes 215.
                        if (ifd.samplesPerPixel == 1 && invert) {
                            val inverted = 255 - intensity
                            r = inverted; g = inverted; b = inverted
                        } else if (ifd.samplesPerPixel == 1) {
                            r = intensity; g = intensity; b = intensity
                        }
                        // Packs channels as 0xAARRGGBB, the layout ARGB_8888 expects from an int
                        // array.
                        pixels[outRowBase + ox] = (alpha shl 24) or (r shl 16) or (g shl 8) or b
                        sx += stride; ox += 1
                    }
                }
                outputRow += 1
            }
        }
        return Bitmap.createBitmap(pixels, outW, outH, Bitmap.Config.ARGB_8888)
    }

    /**
     * Returns exactly expectedLen bytes for uncompressed data. Compressed paths return an array of
     * that size that may be only partly filled, or null.
     */
    private fun decodeStrip(
        bytes: ByteArray,
        offset: Int,
        byteCount: Int,
        compression: Int,
        expectedLen: Int,
    ): ByteArray? {
        // The sum is taken in Long so an offset near Int.MAX_VALUE cannot wrap past the bounds
        // check.
        if (offset < 0 || byteCount <= 0 || expectedLen <= 0 || offset.toLong() + byteCount > bytes.size) return null
        return when (compression) {
            COMPRESSION_NONE -> {
                if (byteCount < expectedLen) return null
                // Only the bytes of the rows in use are copied, so trailing padding in a strip is
                // ignored.
                bytes.copyOfRange(offset, offset + expectedLen)
            }
            COMPRESSION_LZW -> lzwDecode(bytes, offset, byteCount, expectedLen)
            COMPRESSION_DEFLATE, COMPRESSION_DEFLATE_OLD -> {
                // Inflater needs its own input array, so the compressed range is copied out first.
                val compressed = bytes.copyOfRange(offset, offset + byteCount)
                val output = ByteArray(expectedLen)
                val inflater = Inflater()
                try {
                    inflater.setInput(compressed)
                    var outPos = 0
                    while (outPos < output.size && !inflater.finished()) {
                        val produced = inflater.inflate(output, outPos, output.size - outPos)
                        // Stops when no output comes and the inflater wants more input or a preset
                        // dictionary, which would otherwise spin forever on a truncated stream.
                        if (produced == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
                        outPos += produced
                    }
                    // A stream that yields any bytes is accepted; rows it never reached stay zero.
                    if (outPos > 0) output else null
                } finally {
                    // Releases the inflater's native memory on every path, including thrown
                    // errors.
                    inflater.end()
                }
            }
            COMPRESSION_PACKBITS -> decodePackBits(bytes, offset, byteCount, expectedLen)
            else -> null
        }
    }

    /**
     * TIFF-style LZW read most significant bit first: code 256 clears the table and 257 ends the
     * data. Output stops at expectedLen even if more codes follow.
     */
    private fun lzwDecode(bytes: ByteArray, offset: Int, byteCount: Int, expectedLen: Int): ByteArray? {
        if (byteCount <= 0) return null
        val out = ByteArray(expectedLen)
        var outPos = 0

        // Codes are at most 12 bits, so the table never exceeds 4096 entries; slots 256 and 257
        // stay empty.
        val dict = arrayOfNulls<ByteArray>(4096)
        var codeSize = 9
        var nextCode = 258
        var prevCode = -1

        var bitBuffer = 0
        var bitCount = 0
        var inPos = offset
        val end = offset + byteCount

        fun resetDict() {
            for (i in 0 until 256) dict[i] = byteArrayOf(i.toByte())
            nextCode = 258
            codeSize = 9
            prevCode = -1
        }

        fun readCode(): Int {
            while (bitCount < codeSize) {
                // Running out of input is reported as the end code, so truncated data ends
                // decoding instead of failing.
                if (inPos >= end) return 257
                bitBuffer = (bitBuffer shl 8) or (bytes[inPos++].toInt() and 0xFF)
                bitCount += 8
            }
            val shift = bitCount - codeSize
            // Takes the top codeSize bits of the pending bits. Bits above them left in bitBuffer
            // are ignored by the mask.
            val code = (bitBuffer ushr shift) and ((1 shl codeSize) - 1)
            bitCount -= codeSize
            return code
        }

        fun addEntry(entry: ByteArray) {
            // Once all 4096 slots are used, no more entries are added until the next clear code.
            if (nextCode >= 4096) return
            dict[nextCode] = entry
            nextCode++
            when (nextCode) {
                511 -> codeSize = 10
                1023 -> codeSize = 11
                2047 -> codeSize = 12
            }
        }

        fun emit(src: ByteArray) {
            // Clips each string to the space left, so a final long entry cannot overrun out.
            val n = minOf(src.size, expectedLen - outPos)
            if (n > 0) {
                System.arraycopy(src, 0, out, outPos, n)
                outPos += n
            }
        }

        resetDict()
        var code = readCode()
        while (code != 257 && outPos < expectedLen) {
            if (code == 256) {
                resetDict()
                // The first code after a clear only prints its literal; with no previous string
                // there is nothing to add to the table.
                val first = readCode()
                if (first == 257) break
                if (first < 0 || first >= nextCode) return null
                val entry = dict[first] ?: return null
                emit(entry); prevCode = first
                code = readCode()
                continue
            }
            // A code may equal nextCode (the case handled below) but never exceed it.
            if (code < 0 || code > nextCode) return null
            if (code < nextCode && dict[code] != null) {
                val entry = dict[code]!!
                emit(entry)
                if (prevCode >= 0) {
                    val prev = dict[prevCode] ?: return null
                    val newEntry = ByteArray(prev.size + 1)
                    System.arraycopy(prev, 0, newEntry, 0, prev.size)
                    // Each new entry is the previous string plus the first byte of the current
                    // one.
                    newEntry[prev.size] = entry[0]
                    addEntry(newEntry)
                }
                prevCode = code
            } else {
                // A code not yet in the table is valid only as the next one to be made: previous
                // string plus its own first byte. Example: previous "ab" gives "aba".
                if (code != nextCode || prevCode < 0) return null
                val prev = dict[prevCode] ?: return null
                val entry = ByteArray(prev.size + 1)
                System.arraycopy(prev, 0, entry, 0, prev.size)
                entry[prev.size] = prev[0]
                emit(entry); addEntry(entry); prevCode = code
            }
            code = readCode()
        }
        return out
    }

    /**
     * A control byte n from 0 to 127 copies the next n+1 bytes literally. A value from -1 to -127
     * repeats the next byte 1-n times, and -128 does nothing.
     */
    private fun decodePackBits(bytes: ByteArray, offset: Int, byteCount: Int, expectedLen: Int): ByteArray? {
        val out = ByteArray(expectedLen)
        var src = offset
        val end = offset + byteCount
        var outPos = 0
        while (src < end && outPos < expectedLen) {
            val control = bytes[src++].toInt()
            when {
                control >= 0 -> {
                    val len = control + 1
                    // A literal run that would read past the strip makes the whole strip fail.
                    if (src + len > end) return null
                    val n = minOf(len, expectedLen - outPos)
                    System.arraycopy(bytes, src, out, outPos, n)
                    outPos += n
                    src += len
                }
                control != -128 -> {
                    if (src >= end) return null
                    val value = bytes[src++]
                    val n = minOf(1 - control, expectedLen - outPos)
                    repeat(n) { out[outPos++] = value }
                }
            }
        }
        // Output shorter than expectedLen is kept with zero-filled bytes, unless nothing at all
        // was decoded.
        return if (outPos > 0) out else null
    }

    /**
     * Reverses horizontal differencing in place: working left to right, each sample adds the
     * already restored sample of the same channel one pixel earlier. Example for one 8-bit
     * channel: 10, 5, 3 becomes 10, 15, 18.
     */
    private fun undoHorizontalPredictor(
        raw: ByteArray,
        rows: Int,
        width: Int,
        samples: Int,
        sampleBytes: Int,
        little: Boolean,
    ) {
        val rowSamples = width * samples
        val rowBytes = rowSamples * sampleBytes
        for (row in 0 until rows) {
            val base = row * rowBytes
            if (sampleBytes == 1) {
                for (i in samples until rowSamples) {
                    // Byte addition wraps modulo 256, as the differencing did when it was encoded.
                    raw[base + i] = (raw[base + i] + raw[base + i - samples]).toByte()
                }
            } else {
                for (i in samples until rowSamples) {
                    val pos = base + i * 2
                    val left = base + (i - samples) * 2
                    val sum = readU16(raw, pos, little) + readU16(raw, left, little)
                    // 16-bit sums wrap modulo 65536 and are written back in the file's byte order.
                    writeU16(raw, pos, sum and 0xFFFF, little)
                }
            }
        }
    }

    /**
     * Unlike u16, these two helpers do no bounds checks; callers pass positions inside rows
     * decodeInternal has already sized.
     */
    private fun readU16(data: ByteArray, pos: Int, little: Boolean): Int = if (little) {
        (data[pos].toInt() and 0xFF) or ((data[pos + 1].toInt() and 0xFF) shl 8)
    } else {
        ((data[pos].toInt() and 0xFF) shl 8) or (data[pos + 1].toInt() and 0xFF)
    }

    private fun writeU16(data: ByteArray, pos: Int, value: Int, little: Boolean) {
        if (little) {
            data[pos] = (value and 0xFF).toByte()
            data[pos + 1] = ((value ushr 8) and 0xFF).toByte()
        } else {
            data[pos] = ((value ushr 8) and 0xFF).toByte()
            data[pos + 1] = (value and 0xFF).toByte()
        }
    }

    /**
     * Ceiling divisions on both axes, taking the larger, so the output never exceeds either
     * requested size; a request of zero or less keeps full resolution.
     */
    private fun computeStride(srcW: Int, srcH: Int, reqW: Int, reqH: Int): Int {
        if (reqW <= 0 || reqH <= 0) return 1
        val ds = maxOf((srcW + reqW - 1) / reqW, (srcH + reqH - 1) / reqH)
        return maxOf(1, ds)
    }

    /**
     * Fields start at the values assumed when a tag is absent: 8-bit, one sample, uncompressed,
     * photometric 2, no predictor, unsigned format.
     */
    private class Ifd {
        var width = 0
        var height = 0
        var rowsPerStrip = 0
        var bitsPerSample = 8
        var samplesPerPixel = 1
        var compression = COMPRESSION_NONE
        var photometric = 2
        var predictor = 1
        var sampleFormat = 1
        var stripOffsets = LongArray(0)
        var stripByteCounts = LongArray(0)
    }

    private fun parseIfd(bytes: ByteArray, offset: Int, little: Boolean): Ifd? {
        if (offset < 0 || offset + 2 > bytes.size) return null
        val ifd = Ifd()
        // With a short buffer u16 gives -1 and repeat then runs zero times, which leaves a zero
        // width that decodeInternal rejects.
        val count = u16(bytes, offset, little)
        var entry = offset + 2
        repeat(count) {
            // Entries past the buffer are skipped rather than failing.
            if (entry + 12 > bytes.size) return@repeat
            val tag = u16(bytes, entry, little)
            val type = u16(bytes, entry + 2, little)
            val n = u32(bytes, entry + 4, little)
            val valueOff = entry + 8
            when (tag) {
                256 -> ifd.width = scalar(bytes, type, valueOff, little).toInt()
                257 -> ifd.height = scalar(bytes, type, valueOff, little).toInt()
                // Only the first bits-per-sample value is read, so every channel is assumed to
                // share that depth.
                258 -> ifd.bitsPerSample = firstOfArray(bytes, type, n, valueOff, little)
                259 -> ifd.compression = scalar(bytes, type, valueOff, little).toInt()
                262 -> ifd.photometric = scalar(bytes, type, valueOff, little).toInt()
                273 -> ifd.stripOffsets = array(bytes, type, n, valueOff, little)
                277 -> ifd.samplesPerPixel = scalar(bytes, type, valueOff, little).toInt()
                278 -> ifd.rowsPerStrip = scalar(bytes, type, valueOff, little).toInt()
                279 -> ifd.stripByteCounts = array(bytes, type, n, valueOff, little)
                // Planar configuration 1 is required, since sampling assumes each pixel's samples
                // are interleaved.
                284 -> if (scalar(bytes, type, valueOff, little).toInt() != 1) return null
                317 -> ifd.predictor = scalar(bytes, type, valueOff, little).toInt()
                // These are the TIFF tile layout tags, so tiled images are refused because only
                // strips are walked.
                322, 323, 324, 325 -> return null
                339 -> ifd.sampleFormat = firstOfArray(bytes, type, n, valueOff, little)
                else -> Unit
            }
            entry += 12
        }
        if (ifd.samplesPerPixel <= 0) ifd.samplesPerPixel = 1
        if (ifd.rowsPerStrip <= 0) ifd.rowsPerStrip = ifd.height
        if (ifd.bitsPerSample <= 0) ifd.bitsPerSample = 8
        return ifd
    }

    private fun scalar(bytes: ByteArray, type: Int, valueOff: Int, little: Boolean): Long =
        when (type) {
            TYPE_BYTE -> bytes[valueOff].toLong() and 0xFF
            TYPE_SHORT -> u16(bytes, valueOff, little).toLong()
            else -> u32(bytes, valueOff, little)
        }

    private fun firstOfArray(bytes: ByteArray, type: Int, count: Long, valueOff: Int, little: Boolean): Int {
        val unit = when (type) {
            TYPE_BYTE -> 1
            TYPE_SHORT -> 2
            else -> 4
        }
        // Values up to four bytes sit inline in the entry; larger ones are stored at the offset
        // held there. Example: three SHORT bits-per-sample values need 6 bytes, so they are read
        // via the offset.
        val pos = if (count * unit > 4) u32(bytes, valueOff, little).toInt() else valueOff
        // Out-of-range data yields 0: a bits value then falls back to 8, while a sample format of
        // 0 is rejected.
        if (pos < 0 || pos + unit > bytes.size) return 0
        return when (type) {
            TYPE_BYTE -> bytes[pos].toInt() and 0xFF
            TYPE_SHORT -> u16(bytes, pos, little)
            else -> u32(bytes, pos, little).toInt()
        }
    }

    private fun array(bytes: ByteArray, type: Int, count: Long, valueOff: Int, little: Boolean): LongArray {
        val unit = when (type) {
            TYPE_BYTE -> 1
            TYPE_SHORT -> 2
            else -> 4
        }
        val n = count.toInt()
        // Counts above 500,000 or of zero and below give an empty array, which decodeInternal
        // rejects.
        if (n <= 0 || n > 500_000) return LongArray(0)
        val base = if (count * unit > 4) u32(bytes, valueOff, little).toInt() else valueOff
        val out = LongArray(n)
        for (i in 0 until n) {
            val pos = base + i * unit
            // Returns only the values read before going out of bounds; the shorter array then
            // fails the count match in decodeInternal.
            if (pos < 0 || pos + unit > bytes.size) return out.copyOf(i)
            out[i] = when (type) {
                TYPE_BYTE -> bytes[pos].toLong() and 0xFF
                TYPE_SHORT -> u16(bytes, pos, little).toLong()
                else -> u32(bytes, pos, little)
            }
        }
        return out
    }

    /**
     * Returns -1 for out-of-range reads instead of throwing, so callers must treat negative
     * results as invalid.
     */
    private fun u16(bytes: ByteArray, pos: Int, little: Boolean): Int {
        if (pos < 0 || pos + 2 > bytes.size) return -1
        return if (little) {
            (bytes[pos].toInt() and 0xFF) or ((bytes[pos + 1].toInt() and 0xFF) shl 8)
        } else {
            ((bytes[pos].toInt() and 0xFF) shl 8) or (bytes[pos + 1].toInt() and 0xFF)
        }
    }

    /**
     * Widened to Long so offsets and counts above 2^31 stay positive; -1 marks an out-of-range
     * read.
     */
    private fun u32(bytes: ByteArray, pos: Int, little: Boolean): Long {
        if (pos < 0 || pos + 4 > bytes.size) return -1
        return if (little) {
            (bytes[pos].toLong() and 0xFF) or ((bytes[pos + 1].toLong() and 0xFF) shl 8) or
                ((bytes[pos + 2].toLong() and 0xFF) shl 16) or ((bytes[pos + 3].toLong() and 0xFF) shl 24)
        } else {
            ((bytes[pos].toLong() and 0xFF) shl 24) or ((bytes[pos + 1].toLong() and 0xFF) shl 16) or
                ((bytes[pos + 2].toLong() and 0xFF) shl 8) or (bytes[pos + 3].toLong() and 0xFF)
        }
    }
}
