package com.galrenia.vr.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.galrenia.vr.R
import com.galrenia.vr.databinding.ActivityConsentBinding

/**
 * Gates entry to MainActivity until the user has explicitly agreed to the user
 * agreement and privacy policy.
 *
 * The flow:
 *   1. Two clickable links open the legal pages in an external browser.
 *   2. Agree CTA stays disabled until the checkbox is checked.
 *   3. On accept, we record consent and forward to [MainActivity].
 *   4. On decline, we confirm and close every activity of the task.
 */
class ConsentActivity : BaseActivity() {

    private lateinit var binding: ActivityConsentBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityConsentBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Legal links open in the user's default browser via an ACTION_VIEW Intent.
        binding.tvAgreementLink.setOnClickListener { openLegalPage(LEGAL_AGREEMENT_PATH) }
        binding.tvPrivacyLink.setOnClickListener { openLegalPage(LEGAL_PRIVACY_PATH) }

        // CTA locked behind the checkbox so a reluctant tap does not advance.
        binding.btnAgree.isEnabled = false
        binding.btnAgree.alpha = 0.5f
        // Enabled state and dimming follow the checkbox together; 0.5 alpha marks the button as
        // disabled.
        binding.cbAgree.setOnCheckedChangeListener { _, checked ->
            binding.btnAgree.isEnabled = checked
            binding.btnAgree.alpha = if (checked) 1f else 0.5f
        }

        binding.btnAgree.setOnClickListener {
            // Rechecked here even though the button is disabled while unchecked, so a click that
            // still arrives cannot record consent.
            if (!binding.cbAgree.isChecked) {
                Toast.makeText(this, getString(R.string.legal_agree_required), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Consent is stored before MainActivity starts, and finish() drops this screen so Back
            // does not return to it.
            LegalConsent.accept(this)
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }

        binding.btnDecline.setOnClickListener { confirmDecline() }
    }

    /**
     * Any exception, such as no browser being installed, becomes a toast so the consent screen
     * stays open.
     */
    private fun openLegalPage(path: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example$path")))
        } catch (e: Exception) {
            Toast.makeText(this, getString(R.string.consent_open_failed), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Asks the user to confirm declining. The state check keeps the dialog from
     * being shown on a finishing or destroyed window.
     */
    private fun confirmDecline() {
        if (isFinishing || isDestroyed) return
        AlertDialog.Builder(this)
            .setTitle(R.string.consent_decline_title)
            .setMessage(R.string.consent_decline_msg)
            .setNegativeButton(R.string.common_cancel, null)
            .setPositiveButton(R.string.consent_exit) { _, _ ->
                // Close every activity of this task.
                finishAffinity()
            }
            .show()
    }

    companion object {
        /**
         * Appended directly after the host, so each path must begin with a slash.
         */
        private const val LEGAL_AGREEMENT_PATH = "/agreement"
        private const val LEGAL_PRIVACY_PATH = "/privacy"
        const val LEGAL_VERSION = "2026-10-21"
    }
}
