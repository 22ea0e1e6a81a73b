/*
 * Drives ImagePreviewActivity under Robolectric with native graphics, so images really decode.
 * Helpers write PNG, JPEG and uncompressed RGB TIFF files into a temporary folder and open the
 * activity on them. The tests then pump the main looper until the background decode has put a
 * bitmap or an error onto a pager page. Each test checks one behaviour: the start index and the
 * counter and title while paging, clockwise rotation read back through the image matrix, a tap
 * toggling the top bar, and separate messages for a source that cannot be decoded and one that
 * cannot be read.
 */
package com.galrenia.vr.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.galrenia.vr.R
import java.io.File
import mil.nga.tiff.FieldType
import mil.nga.tiff.FileDirectory
import mil.nga.tiff.Rasters
import mil.nga.tiff.TIFFImage
import mil.nga.tiff.TiffWriter
import mil.nga.tiff.util.TiffConstants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** 真实解码（NATIVE）：坏文件须解码失败，PNG/JPEG/TIFF 须得到真实尺寸。 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImagePreviewActivityTest {

    /**
     * Each test gets a fresh directory that JUnit deletes afterwards, so file names such as a.png
     * can repeat across tests. newFile throws if a test asks for the same name twice.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Writes a solid red width×height bitmap in the given format. The bytes follow format, not the
     * extension in name, so c.jpg in the first test really is JPEG. Quality 90 matters only for
     * JPEG, because PNG is lossless and ignores it.
     */
    private fun png(name: String, width: Int, height: Int, format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG): File =
        folder.newFile(name).also { file ->
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            file.outputStream().use { bitmap.compress(format, 90, it) }
        }

    /**
     * Writes a one-directory TIFF of width×height pixels with three unsigned 8-bit samples per
     * pixel, interleaved (chunky) and uncompressed. No pixel values are set, which is enough
     * because the tests check only the decoded width.
     */
    private fun tiff(name: String, width: Int, height: Int): File = folder.newFile(name).also { file ->
        val rasters = Rasters(width, height, 3, FieldType.BYTE)
        val directory = FileDirectory().apply {
            setImageWidth(width)
            setImageHeight(height)
            setBitsPerSample(8)
            setSamplesPerPixel(3)
            setCompression(TiffConstants.COMPRESSION_NO)
            setPhotometricInterpretation(TiffConstants.PHOTOMETRIC_INTERPRETATION_RGB)
            setPlanarConfiguration(TiffConstants.PLANAR_CONFIGURATION_CHUNKY)
            // The rows per strip are computed for the chunky layout, so they must agree with the
            // planar configuration set on the line above.
            setRowsPerStrip(rasters.calculateRowsPerStrip(TiffConstants.PLANAR_CONFIGURATION_CHUNKY))
            setSampleFormat(TiffConstants.SAMPLE_FORMAT_UNSIGNED_INT)
            setWriteRasters(rasters)
        }
        TiffWriter.writeTiff(file, TIFFImage().apply { add(directory) })
    }

    /** 与 FolderBrowseActivity / LocalVideoActivity 相同的 extras。 */
    private fun open(files: List<File>, start: Int, uris: List<String> = files.map { Uri.fromFile(it).toString() }): ImagePreviewActivity {
        // The extra keys must match what ImagePreviewActivity reads. Titles always come from the
        // file names, even when uris is overridden: the last test passes a content URI but still
        // expects the title d.png.
        val intent = Intent(RuntimeEnvironment.getApplication(), ImagePreviewActivity::class.java).apply {
            putStringArrayListExtra("extra_image_uris", ArrayList(uris))
            putStringArrayListExtra("extra_image_titles", ArrayList(files.map { it.name }))
            putExtra("extra_start_index", start)
        }
        // setup() takes the activity through create, start and resume, and its views are laid out,
        // so the pager can be queried at once.
        return Robolectric.buildActivity(ImagePreviewActivity::class.java, intent).setup().get()
    }

    /**
     * Returns null when the page at that adapter position is not bound, for example before its
     * decode has been laid out. Callers use !! only after waitUntil has seen the page.
     */
    private fun ImagePreviewActivity.page(position: Int): ImagePagerAdapter.PageViewHolder? =
        findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerViewImages)!!
            .findViewHolderForAdapterPosition(position) as ImagePagerAdapter.PageViewHolder?

    private fun ImagePreviewActivity.text(id: Int): String = findViewById<android.widget.TextView>(id)!!.text.toString()

    /** 后台解码完成、主线程回调执行为止。 */
    private fun waitUntil(done: () -> Boolean) {
        // The deadline uses the wall clock because decode threads run in real time while
        // Robolectric's main looper only advances when idled.
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            // Runs the main-thread tasks posted by the decoder, so done() sees their effect on the
            // views.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // check throws IllegalStateException("timed out") once 10 s have passed without done()
            // returning true.
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(10)
        }
    }

    /**
     * Null when there is no holder yet or the drawable is not a BitmapDrawable, which is how the
     * tests tell that no decoded image is shown.
     */
    private fun shownBitmap(holder: ImagePagerAdapter.PageViewHolder?): Bitmap? =
        (holder?.imageView?.drawable as? BitmapDrawable)?.bitmap

    @Test
    fun opensAtStartIndexDecodesTiffAndPagingMovesCounterAndTitle() {
        // Start index 1 picks the TIFF, and the counter is one-based: index 1 of 3 shows 2/3.
        val activity = open(listOf(png("a.png", 40, 20), tiff("b.tif", 30, 10), png("c.jpg", 24, 12, Bitmap.CompressFormat.JPEG)), 1)
        assertEquals("2/3", activity.text(R.id.tvCounter))
        assertEquals("b.tif", activity.text(R.id.tvTitle))
        waitUntil { shownBitmap(activity.page(1)) != null }
        // A width of 30 proves the TIFF decoded at its real size rather than as a placeholder.
        assertEquals(30, shownBitmap(activity.page(1))!!.width)

        val pager = activity.findViewById<View>(R.id.recyclerViewImages)!!
        // Scrolling by exactly one pager width moves exactly one page, so the counter and title
        // follow to the third file.
        pager.scrollBy(pager.width, 0)
        assertEquals("3/3", activity.text(R.id.tvCounter))
        assertEquals("c.jpg", activity.text(R.id.tvTitle))
        waitUntil { shownBitmap(activity.page(2)) != null }
        assertEquals(24, shownBitmap(activity.page(2))!!.width)
    }

    @Test
    fun rotateTurnsTheShownImageClockwiseByQuarterEachPress() {
        val activity = open(listOf(png("a.png", 40, 20), png("b.png", 40, 20)), 0)
        waitUntil { shownBitmap(activity.page(0)) != null }
        val view = activity.page(0)!!.imageView
        // 位图左上角落在哪个象限：0° 左上，90° 右上，180° 右下
        fun corner(): Pair<Boolean, Boolean> {
            // Maps the bitmap's origin through the image matrix into view coordinates. The pair is
            // (right of centre, below centre); with a 40×20 image the corner moves false,false →
            // true,false → true,true as each press turns it a further 90° clockwise.
            val point = floatArrayOf(0f, 0f).also { view.imageMatrix.mapPoints(it) }
            return (point[0] > view.width / 2f) to (point[1] > view.height / 2f)
        }
        assertEquals(false to false, corner())
        activity.findViewById<View>(R.id.btnRotate)!!.performClick()
        // Polled rather than asserted once, because the new matrix may be applied only after
        // main-looper work runs.
        waitUntil { corner() == (true to false) }
        activity.findViewById<View>(R.id.btnRotate)!!.performClick()
        waitUntil { corner() == (true to true) }
    }

    @Test
    fun tapTogglesTopBarAndBackCloses() {
        val activity = open(listOf(png("a.png", 40, 20)), 0)
        waitUntil { activity.page(0) != null }
        val view = activity.page(0)!!.imageView
        val topBar = activity.findViewById<View>(R.id.topBar)!!
        fun tap() {
            // DOWN and UP use the same point and are 50 ms apart, so the view sees a tap rather
            // than a drag or a long press.
            val time = SystemClock.uptimeMillis()
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50f, 50f, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 50f, 50f, 0))
        }
        tap()
        // The first tap hides the top bar and the second shows it again, so the state toggles
        // rather than being set once.
        assertEquals(View.GONE, topBar.visibility)
        tap()
        assertEquals(View.VISIBLE, topBar.visibility)

        activity.findViewById<View>(R.id.btnBack)!!.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun unreadableFileShowsFailureAndOtherPagesStillLoad() {
        // The file exists and is readable but holds text, so the expected message is the decode
        // failure, not the read failure.
        val broken = folder.newFile("broken.png").apply { writeText("not an image") }
        val activity = open(listOf(broken, png("b.png", 40, 20)), 0)
        waitUntil { activity.page(0)!!.errorText.visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.preview_decode_failed), activity.page(0)!!.errorText.text.toString())

        val pager = activity.findViewById<View>(R.id.recyclerViewImages)!!
        pager.scrollBy(pager.width, 0)
        waitUntil { shownBitmap(activity.page(1)) != null }
        // The error on page 0 does not leak into other pages: page 1's error view stays hidden.
        assertEquals(View.GONE, activity.page(1)!!.errorText.visibility)
    }

    @Test
    fun readsOtgDocumentUriAndAnswersReadFailureForMissingFile() {
        val image = png("d.png", 40, 20)
        // Robolectric's content resolver is told to serve the PNG's bytes for this document URI.
        // The activity must therefore read through ContentResolver, not through a file path.
        val document = Uri.parse("content://com.android.externalstorage.documents/document/usb%3Ad.png")
        shadowOf(RuntimeEnvironment.getApplication().contentResolver)
            .registerInputStreamSupplier(document) { image.inputStream() }
        // The File object is never written, so it does not exist. Opening it fails before any
        // decoding, which yields the read-failed message.
        val missing = File(folder.root, "gone.png")
        // The URIs are overridden per page: a content URI first, then a file URI for the missing
        // file.
        val activity = open(listOf(image, missing), 0, listOf(document.toString(), Uri.fromFile(missing).toString()))
        waitUntil { shownBitmap(activity.page(0)) != null }
        assertEquals(40, shownBitmap(activity.page(0))!!.width)

        val pager = activity.findViewById<View>(R.id.recyclerViewImages)!!
        pager.scrollBy(pager.width, 0)
        waitUntil { activity.page(1)?.errorText?.visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.preview_read_failed), activity.page(1)!!.errorText.text.toString())
    }
}
