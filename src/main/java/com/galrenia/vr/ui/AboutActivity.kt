/*
 * Fills the screen with the installed version name and points three rows at fixed HTTPS pages,
 * each opened through a view intent with a short toast if it cannot start.
 */
package com.galrenia.vr.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import com.galrenia.vr.R
import com.galrenia.vr.databinding.ActivityAboutBinding
import com.galrenia.vr.update.UpdateChecker

/**
 * Static about page.
 *
 * Shows the current app version and links to the platform's privacy / 用户协议 / 会员说明
 * pages, opened in an external browser.
 */
class AboutActivity : BaseActivity() {

    /**
     * Set in onCreate before any listener reads it; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: ActivityAboutBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAboutBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnBack.setOnClickListener { finish() }
        // The format resource receives the version name reported by UpdateChecker for this
        // context.
        binding.tvVersion.text = getString(
            R.string.settings_current_version_fmt,
            UpdateChecker.currentVersionName(this)
        )

        binding.rowPrivacy.setOnClickListener {
            openUrl("https://app.example$LEGAL_PRIVACY_PATH")
        }
        binding.rowAgreement.setOnClickListener {
            openUrl("https://app.example$LEGAL_AGREEMENT_PATH")
        }
        binding.rowMembership.setOnClickListener {
            openUrl("https://app.example$LEGAL_MEMBERSHIP_PATH")
        }
    }

    private fun openUrl(url: String) {
        // Any failure to start, including no app able to handle the link, ends in the same toast
        // and leaves this screen open.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            toast(getString(R.string.consent_open_failed))
        } catch (e: Exception) {
            toast(getString(R.string.consent_open_failed))
        }
    }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    private companion object {
        private const val LEGAL_PRIVACY_PATH = "/privacy"
        private const val LEGAL_AGREEMENT_PATH = "/agreement"
        private const val LEGAL_MEMBERSHIP_PATH = "/membership"
    }
}
