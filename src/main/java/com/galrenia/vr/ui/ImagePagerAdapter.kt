/*
 * Shows a fixed list of preview images as full-page views in a RecyclerView, one page per item.
 * onCreateViewHolder builds each page in code as a black FrameLayout that holds the image view, a
 * centered progress spinner and an error label. bind fills a page from the loader's cache when it
 * can, or else asks the loader asynchronously and drops the result if the holder has since been
 * rebound. One rotation angle is shared by every page, and changing it triggers a payload refresh
 * that only re-applies the angle without reloading bitmaps. Taps and load failures go to optional
 * callbacks.
 */
package com.galrenia.vr.ui

import android.content.Context
import android.graphics.Bitmap
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.galrenia.vr.R

class ImagePagerAdapter(
    private val items: List<PreviewImageItem>,
    private val loader: PreviewImageLoader,
    private val onLoadFailed: ((Int, String?) -> Unit)? = null
) : RecyclerView.Adapter<ImagePagerAdapter.PageViewHolder>() {

    /**
     * Set by the host; each image view reads this at tap time, so setting it after pages exist
     * still works.
     */
    var onSingleTap: (() -> Unit)? = null

    /** 当前图集旋转角度，归一化到 [0, 360)。设置后自动 notify。 */
    var rotationDegrees: Int = 0
        set(value) {
            // Double modulo maps negatives into range: -90 gives -90, then 270, then 270; 450
            // gives 90.
            val newValue = ((value % 360) + 360) % 360
            // An unchanged angle skips the refresh entirely.
            if (newValue == field) return
            field = newValue
            // The payload lets onBindViewHolder re-apply only the angle to each bound page instead
            // of rebinding it.
            notifyItemRangeChanged(0, itemCount, PAYLOAD_ROTATION)
        }

    inner class PageViewHolder(
        val page: FrameLayout,
        val imageView: FitRotatedImageView,
        val progressBar: ProgressBar,
        val errorText: TextView
    ) : RecyclerView.ViewHolder(page) {
        /**
         * The URI and position this holder currently shows; the load callback compares against
         * both to discard results that arrive after the holder was recycled.
         */
        var boundUri: String? = null
        var boundPosition = RecyclerView.NO_POSITION

        fun bind(position: Int) {
            val item = items[position]
            boundUri = item.uri
            boundPosition = position

            // 回收前先重置 transform，避免前一页的 zoom/旋转跟到新图
            imageView.resetTransform()
            // Clears the recycled bitmap so the previous page's image never shows while the new
            // one loads.
            imageView.setBitmap(null)
            imageView.setRotationDegrees(rotationDegrees)

            errorText.visibility = View.GONE
            progressBar.visibility = View.GONE

            // A cache hit shows the image at once, with no spinner and no request.
            val cached = loader.getCachedBitmap(item.uri)
            if (cached != null) {
                showBitmap(cached)
                return
            }

            progressBar.visibility = View.VISIBLE
            // The callback can fire after this holder has been rebound to another item, so a
            // mismatch in either URI or position leaves the page untouched.
            loader.requestBitmap(item.uri, position) { loadedPosition, bitmap, reason ->
                if (boundUri != item.uri || boundPosition != loadedPosition) {
                    return@requestBitmap
                }
                progressBar.visibility = View.GONE
                if (bitmap != null) {
                    showBitmap(bitmap)
                } else {
                    imageView.setBitmap(null)
                    // A null or blank reason falls back to the generic string, but the failure
                    // listener still receives the raw reason, which may be null.
                    val message = if (reason.isNullOrBlank()) {
                        page.context.getString(R.string.img_load_failed)
                    } else {
                        reason
                    }
                    errorText.text = message
                    errorText.visibility = View.VISIBLE
                    onLoadFailed?.invoke(loadedPosition, reason)
                }
            }
        }

        fun applyRotation(degrees: Int) {
            imageView.setRotationDegrees(degrees)
        }

        fun resetZoom() {
            imageView.resetTransform()
        }

        /**
         * Hides both indicators so the cached and loaded paths end in the same state.
         */
        fun showBitmap(bitmap: Bitmap) {
            errorText.visibility = View.GONE
            progressBar.visibility = View.GONE
            imageView.setBitmap(bitmap)
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
        val context = parent.context
        val page = FrameLayout(context).apply {
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(0xFF000000.toInt())
        }

        val imageView = FitRotatedImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            // Forwards through the adapter's property instead of capturing its current value.
            onSingleTap = { this@ImagePagerAdapter.onSingleTap?.invoke() }
        }

        val progressBar = ProgressBar(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                dp(context, 48),
                dp(context, 48),
                Gravity.CENTER
            )
            indeterminateTintList = ContextCompat.getColorStateList(context, R.color.accent_teal)
        }

        val errorText = TextView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            ).apply {
                val horizontal = dp(context, 36)
                leftMargin = horizontal
                rightMargin = horizontal
            }
            gravity = Gravity.CENTER
            setTextColor(ContextCompat.getColor(context, R.color.text_muted))
            textSize = 14f
            visibility = View.GONE
        }

        page.addView(imageView)
        page.addView(progressBar)
        page.addView(errorText)

        return PageViewHolder(page, imageView, progressBar, errorText)
    }

    override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
        holder.bind(position)
    }

    override fun onBindViewHolder(
        holder: PageViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // Only a lone rotation payload takes the light path. An empty list, other payloads, or
        // several merged payloads lead to a full bind.
        if (payloads.size == 1 && payloads[0] == PAYLOAD_ROTATION) {
            holder.applyRotation(rotationDegrees)
        } else {
            holder.bind(position)
        }
    }

    /** 给外部使用：按 position 取对应图片项，越界返回 null。 */
    fun itemAt(position: Int): PreviewImageItem? = items.getOrNull(position)

    /**
     * Converts dp to pixels and truncates the result; for example, 48 dp at density 2.0 becomes 96
     * px.
     */
    private fun dp(context: Context, value: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value.toFloat(),
            context.resources.displayMetrics
        ).toInt()
    }

    private companion object {
        // 仅旋转角度变化时使用的局部刷新 payload
        const val PAYLOAD_ROTATION = "payload_rotation"
    }
}
