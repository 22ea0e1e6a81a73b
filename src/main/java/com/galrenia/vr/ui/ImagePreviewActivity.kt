package com.galrenia.vr.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.galrenia.vr.R
import com.galrenia.vr.databinding.ActivityImagePreviewBinding
import com.galrenia.vr.util.FastTiffDecoder
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors

/**
 * 图片轮播预览：横向翻页，顶栏显示标题与 "i/n"，可整体旋转 90°，单击切换顶栏。
 *
 * 本页即 [ImagePagerAdapter] 的 [PreviewImageLoader]：内存缓存 + 后台解码，结果回到主线程。
 * 支持 file:// 与 content://（OTG 的 SAF 文档）URI，TIFF 走 [FastTiffDecoder]。
 */
class ImagePreviewActivity : BaseActivity(), PreviewImageLoader {

    private lateinit var binding: ActivityImagePreviewBinding
    private lateinit var adapter: ImagePagerAdapter
    private var currentPosition = 0

    private val mainHandler = Handler(Looper.getMainLooper())
    private val executor = Executors.newFixedThreadPool(2)

    /** 按字节计的位图缓存，占可用堆的 1/8。 */
    private val memoryCache =
        object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8).toInt()) {
            override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityImagePreviewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val uris = intent.getStringArrayListExtra(EXTRA_IMAGE_URIS).orEmpty()
        val titles = intent.getStringArrayListExtra(EXTRA_IMAGE_TITLES).orEmpty()
        val items = uris.mapIndexed { index, uri -> PreviewImageItem(uri, titles.getOrNull(index).orEmpty()) }
        currentPosition = intent.getIntExtra(EXTRA_START_INDEX, 0).coerceIn(0, maxOf(0, items.lastIndex))

        adapter = ImagePagerAdapter(items, this)
        adapter.onSingleTap = {
            binding.topBar.visibility =
                if (binding.topBar.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }

        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        val snapHelper = PagerSnapHelper()
        binding.recyclerViewImages.layoutManager = layoutManager
        binding.recyclerViewImages.adapter = adapter
        snapHelper.attachToRecyclerView(binding.recyclerViewImages)
        binding.recyclerViewImages.scrollToPosition(currentPosition)
        binding.recyclerViewImages.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // 以最靠近中间的一页为当前页
                val snapView = snapHelper.findSnapView(layoutManager) ?: return
                val position = layoutManager.getPosition(snapView)
                if (position == RecyclerView.NO_POSITION || position == currentPosition) return
                // 离开的那页回到适配大小
                (recyclerView.findViewHolderForAdapterPosition(currentPosition)
                    as? ImagePagerAdapter.PageViewHolder)?.resetZoom()
                currentPosition = position
                showPageInfo()
            }
        })
        showPageInfo()

        binding.btnBack.setOnClickListener { finish() }
        binding.btnRotate.setOnClickListener { adapter.rotationDegrees += 90 }
    }

    override fun onDestroy() {
        super.onDestroy()
        executor.shutdownNow()
    }

    private fun showPageInfo() {
        binding.tvCounter.text = "${currentPosition + 1}/${adapter.itemCount}"
        binding.tvTitle.text = adapter.itemAt(currentPosition)?.title.orEmpty()
    }

    override fun getCachedBitmap(uri: String): Bitmap? = memoryCache.get(uri)

    override fun requestBitmap(uri: String, position: Int, callback: (Int, Bitmap?, String?) -> Unit) {
        val maxSide = resources.displayMetrics.let { maxOf(it.widthPixels, it.heightPixels) }
        executor.execute {
            var bitmap: Bitmap? = null
            val reason = try {
                bitmap = decode(readBytes(uri), maxSide)
                if (bitmap == null) getString(R.string.preview_decode_failed) else null
            } catch (e: Exception) {
                // 文件不存在、无权限、提供方出错等
                getString(R.string.preview_read_failed)
            } catch (e: OutOfMemoryError) {
                getString(R.string.preview_decode_failed)
            }
            bitmap?.let { memoryCache.put(uri, it) }
            mainHandler.post {
                if (!isDestroyed) callback(position, bitmap, reason)
            }
        }
    }

    private fun readBytes(uri: String): ByteArray {
        val parsed = Uri.parse(uri)
        val input = if (parsed.scheme == "file") {
            File(parsed.path.orEmpty()).inputStream()
        } else {
            contentResolver.openInputStream(parsed) ?: throw IOException("no stream: $uri")
        }
        return input.use { it.readBytes() }
    }

    /** 按最长边 [maxSide] 降采样解码；TIFF（II*\0 / MM\0*）交给 [FastTiffDecoder]。 */
    private fun decode(bytes: ByteArray, maxSide: Int): Bitmap? {
        val isTiff = bytes.size >= 4 &&
            ((bytes[0] == 'I'.code.toByte() && bytes[1] == 'I'.code.toByte() && bytes[2].toInt() == 42) ||
                (bytes[0] == 'M'.code.toByte() && bytes[1] == 'M'.code.toByte() && bytes[3].toInt() == 42))
        if (isTiff) return FastTiffDecoder.decodeBytes(bytes, maxSide, maxSide)

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sampleSize = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= maxSide) sampleSize *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    }

    private companion object {
        const val EXTRA_IMAGE_URIS = "extra_image_uris"
        const val EXTRA_IMAGE_TITLES = "extra_image_titles"
        const val EXTRA_START_INDEX = "extra_start_index"
    }
}
