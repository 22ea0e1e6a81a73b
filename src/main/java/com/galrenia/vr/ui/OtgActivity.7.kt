package com.galrenia.vr.ui

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import com.galrenia.vr.R
import com.galrenia.vr.databinding.ActivityOtgBinding
import java.util.Locale

class OtgActivity : BaseActivity() {
    private lateinit var binding: ActivityOtgBinding
    private lateinit var adapter: OtgAdapter

    private val rows = mutableListOf<OtgRow>()
    private val shownRows = mutableListOf<OtgRow>()
    private var searchQuery: String = ""
    private var baseEmptyVisible = false
    private var baseEmptyText: CharSequence? = null
    private var searchNoResultShown = false

    companion object

    private sealed class LoadResult {
        abstract val pathText: String

        class Success(val rows: List<OtgRow>, override val pathText: String) : LoadResult()
        class Failure(val message: String, override val pathText: String) : LoadResult()
    }

    /**
     * Zero or negative sizes show the unknown-size text. Otherwise 1536 bytes gives "1.5 KB" and
     * 1572864 bytes gives "1.5 MB". Locale.US keeps '.' as the decimal separator.
     */
    private fun formatSize(bytes: Long): String {
        if (bytes <= 0) return getString(R.string.l18n_unknown_size)
        val kb = bytes / 1024.0
        return if (kb < 1024) {
            String.format(Locale.US, "%.1f KB", kb)
        } else {
            String.format(Locale.US, "%.1f MB", kb / 1024.0)
        }
    }

    private fun isUiAlive(): Boolean = !isFinishing && !isDestroyed

    private fun initSearch() {
        binding.btnSearchClear.visibility = View.GONE
        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // The filter uses the trimmed text, but the clear button checks the raw text.
                // Whitespace-only input therefore shows the clear button while every row stays
                // listed.
                searchQuery = s?.toString()?.trim().orEmpty()
                binding.btnSearchClear.visibility =
                    if (binding.etSearch.text.isNullOrEmpty()) View.GONE else View.VISIBLE
                // Text can change before the adapter exists, so filtering waits until it is set
                // up.
                if (::adapter.isInitialized) applySearchFilter()
            }
        })
        binding.btnSearchClear.setOnClickListener {
            clearSearch()
            hideKeyboard()
        }
        binding.etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_ACTION_DONE
            ) {
                hideKeyboard()
                // Returning true consumes the search/done action so the IME does nothing further.
                true
            } else {
                false
            }
        }
    }

    private fun hasSearchText(): Boolean {
        if (!::binding.isInitialized) return false
        return !binding.etSearch.text.isNullOrEmpty()
    }

    private fun clearSearch() {
        if (!::binding.isInitialized) return
        if (!binding.etSearch.text.isNullOrEmpty()) {
            // Clearing fires the watcher, which refilters. Skipping it when already empty avoids a
            // redundant refresh.
            binding.etSearch.setText("")
        }
        binding.btnSearchClear.visibility = View.GONE
        hideKeyboard()
    }

    private fun hideKeyboard() {
        try {
            val v = currentFocus ?: return
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(v.windowToken, 0)
        } catch (e: Exception) {
        }
    }

    private fun applySearchFilter() {
        // Restore the empty view that was replaced by the "no result" message.
        if (searchNoResultShown) {
            binding.tvEmpty.text = baseEmptyText
            binding.tvEmpty.visibility = if (baseEmptyVisible) View.VISIBLE else View.GONE
            searchNoResultShown = false
        }
        shownRows.clear()
        if (searchQuery.isEmpty()) {
            shownRows.addAll(rows)
        } else {
            rows.forEach { row ->
                val label = row.displayName.ifBlank { row.title }
                if (label.contains(searchQuery, ignoreCase = true)) {
                    shownRows.add(row)
                }
            }
        }
        adapter.notifyDataSetChanged()
        // Only a query that hides existing rows gets the no-result text. With no rows at all, the
        // base empty view stays.
        if (searchQuery.isNotEmpty() && rows.isNotEmpty() && shownRows.isEmpty()) {
            // The current empty view is saved so the next filter pass can restore it.
            baseEmptyVisible = binding.tvEmpty.visibility == View.VISIBLE
            baseEmptyText = binding.tvEmpty.text
            binding.tvEmpty.text = getString(R.string.search_no_result)
            binding.tvEmpty.visibility = View.VISIBLE
            searchNoResultShown = true
        }
    }

    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
