package com.galrenia.vr.ui

import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galrenia.vr.R
import com.galrenia.vr.util.DocumentFileOpHelper
import com.galrenia.vr.util.OtgMediaThumbCache

class OtgActivity : BaseActivity() {
    private lateinit var adapter: OtgAdapter
    /**
     * onBindViewHolder reads this flag, so toggling it only takes effect on rows that are rebound
     * afterwards.
     */
    private var multiSelectMode = false
    // 多选模式下已选中条目的 key
    private val selectedUris = LinkedHashSet<String>()

    /**
     * Holds the outcome of one paste batch: total items, names that succeeded, failures, and cut
     * items whose source deletion failed.
     */
    private class PasteBatchResult(val total: Int) {
        val successNames = ArrayList<String>()
        val failures = ArrayList<String>()
        val cutDeleteFailures = ArrayList<Pair<String, DocumentFileOpHelper.OpResult>>()
    }

    // ── Adapter ──
    inner class OtgAdapter(
        private val list: List<OtgRow>,
        private val onClick: (OtgRow) -> Unit,
        private val onLongClick: (OtgRow) -> Unit,
    ) : RecyclerView.Adapter<OtgAdapter.OtgViewHolder>() {

        inner class OtgViewHolder(
            view: View,
            val icon: ImageView,
            val tvName: TextView,
            val tvInfo: TextView,
            val tvIndicator: TextView,
        ) : RecyclerView.ViewHolder(view)

        override fun getItemCount(): Int = list.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OtgViewHolder {
            val ctx = parent.context

            val root = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                isClickable = true
                isFocusable = true
                setBackgroundResource(R.drawable.bg_card)
                setPadding(dp(16), dp(14), dp(16), dp(14))
                layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT,
                ).apply { setMargins(0, dp(5), 0, dp(5)) }
            }

            val icon = ImageView(ctx).apply {
                id = android.R.id.icon
                layoutParams = LinearLayout.LayoutParams(dp(60), dp(60))
                setBackgroundResource(R.drawable.bg_icon_circle)
                setImageResource(R.drawable.ic_usb)
                setPadding(dp(10), dp(10), dp(10), dp(10))
                scaleType = ImageView.ScaleType.FIT_CENTER
                imageTintList = android.content.res.ColorStateList.valueOf(
                    ctx.getColor(R.color.accent_teal)
                )
            }

            val col = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                // Zero width with weight 1 lets the text column take the remaining space and keeps
                // the indicator at the end.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginStart = dp(14)
                }
            }

            val tvName = TextView(ctx).apply {
                id = android.R.id.text1
                textSize = 16f
                setTextColor(ctx.getColor(R.color.text_primary))
                setTypeface(typeface, Typeface.BOLD)
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }

            val tvInfo = TextView(ctx).apply {
                id = android.R.id.text2
                textSize = 12f
                setTextColor(ctx.getColor(R.color.text_muted))
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                setPadding(0, dp(3), 0, 0)
            }

            col.addView(tvName)
            col.addView(tvInfo)

            val tvIndicator = TextView(ctx).apply {
                text = "›"
                textSize = 22f
                minWidth = dp(28)
                gravity = Gravity.CENTER
                setTextColor(ctx.getColor(R.color.accent_teal))
                setPadding(dp(8), 0, 0, 0)
            }

            root.addView(icon)
            root.addView(col)
            root.addView(tvIndicator)

            root.setOnClickListener {
                // A tag left over from an earlier, longer list is ignored by this range check.
                val pos = it.tag as? Int ?: return@setOnClickListener
                if (pos in list.indices) onClick(list[pos])
            }
            root.setOnLongClickListener {
                // An untagged view leaves the long press unconsumed; a tagged one always consumes
                // it, even when its index is out of range.
                val pos = it.tag as? Int ?: return@setOnLongClickListener false
                if (pos in list.indices) onLongClick(list[pos])
                true
            }

            return OtgViewHolder(root, icon, tvName, tvInfo, tvIndicator)
        }

        override fun onBindViewHolder(holder: OtgViewHolder, position: Int) {
            val row = list[position]
            // Click listeners are attached once per holder, so they read the position from this
            // tag; rebinding must refresh it or taps would act on the row the view showed before.
            holder.itemView.tag = position
            holder.tvName.text = row.title
            holder.tvInfo.text = row.subtitle

            // 选中高亮
            val isSelected = multiSelectMode && isSelectable(row) && rowKey(row)?.let { selectedUris.contains(it) } == true
            holder.itemView.setBackgroundResource(
                if (isSelected) R.drawable.bg_chip_selected else R.drawable.bg_card
            )
            if (multiSelectMode) {
                holder.tvIndicator.text = if (isSelected) "✓" else "○"
                holder.tvIndicator.setTextColor(
                    holder.itemView.context.getColor(
                        if (isSelected) R.color.accent_teal else R.color.text_muted
                    )
                )
            } else {
                // The chevron and its colour are restored explicitly because a recycled holder may
                // still show the ✓ or ○ state.
                holder.tvIndicator.text = "›"
                holder.tvIndicator.setTextColor(holder.itemView.context.getColor(R.color.accent_teal))
            }
            bindRowIcon(holder, row)
        }

        private fun bindRowIcon(holder: OtgViewHolder, row: OtgRow) {
            val ctx = holder.itemView.context
            val isMedia = row.kind == RowKind.VIDEO || row.kind == RowKind.IMAGE
            // Any exception from reading the document URI is treated as no URI, so the row falls
            // back to the static icon.
            val uri = runCatching { row.document?.uri }.getOrNull()
            if (!isMedia || uri == null) {
                // Clearing the key also makes any pending thumbnail load for this recycled view
                // discard its result.
                holder.icon.tag = null
                holder.icon.setBackgroundResource(R.drawable.bg_icon_circle)
                holder.icon.setPadding(dp(10), dp(10), dp(10), dp(10))
                holder.icon.scaleType = ImageView.ScaleType.FIT_CENTER
                holder.icon.imageTintList = android.content.res.ColorStateList.valueOf(
                    ctx.getColor(R.color.accent_teal)
                )
                holder.icon.setImageResource(
                    when (row.kind) {
                        RowKind.VOLUME -> R.drawable.ic_usb
                        RowKind.SAVED -> R.drawable.ic_folder
                        RowKind.FOLDER -> R.drawable.ic_folder
                        RowKind.FILE -> R.drawable.ic_forward
                        else -> R.drawable.ic_folder
                    }
                )
                return
            }

            // Matches the 60dp icon box, so the cached thumbnail fills the view.
            val thumbSize = dp(60)
            val finalKey = uri.toString()
            // The load callback compares against this key and drops bitmaps meant for the row this
            // view showed before.
            holder.icon.tag = finalKey
            // Recycled holders may still carry the circle background, padding and tint of a static
            // icon, so all three are reset before a thumbnail is shown.
            holder.icon.setBackgroundResource(0)
            holder.icon.scaleType = ImageView.ScaleType.CENTER_CROP
            holder.icon.setPadding(0, 0, 0, 0)
            holder.icon.imageTintList = null

            val cached = OtgMediaThumbCache.cached(uri, isVideo = row.kind == RowKind.VIDEO, thumbSize)
            if (cached != null) {
                holder.icon.setImageBitmap(cached)
                return
            }

            // Until the thumbnail arrives, a tinted, padded placeholder is shown; if the load
            // yields null it stays.
            holder.icon.setImageResource(
                if (row.kind == RowKind.VIDEO) R.drawable.ic_play else android.R.drawable.ic_menu_gallery
            )
            holder.icon.imageTintList = android.content.res.ColorStateList.valueOf(
                ctx.getColor(R.color.accent_teal)
            )
            holder.icon.setPadding(dp(14), dp(14), dp(14), dp(14))

            OtgMediaThumbCache.load(
                ctx,
                uri,
                isVideo = row.kind == RowKind.VIDEO,
                thumbSize = thumbSize,
            ) { bmp ->
                // 视图已被复用到其他条目时丢弃结果
                if (holder.icon.tag != finalKey) return@load
                if (bmp != null) {
                    holder.icon.setBackgroundResource(0)
                    holder.icon.scaleType = ImageView.ScaleType.CENTER_CROP
                    holder.icon.imageTintList = null
                    holder.icon.setPadding(0, 0, 0, 0)
                    holder.icon.setImageBitmap(bmp)
                }
            }
        }
    }

    // ── 数据 ──
    data class OtgRow(
        val title: String,
        val subtitle: String,
        val kind: RowKind,
        val displayName: String = "",
        val modifiedTime: Long = 0,
        val size: Long = 0,
        val document: androidx.documentfile.provider.DocumentFile? = null,
        val volume: android.os.storage.StorageVolume? = null,
    )

    enum class RowKind { VOLUME, SAVED, FOLDER, VIDEO, IMAGE, FILE }

    private data class ScrollPosition(val position: Int, val offset: Int)

}
