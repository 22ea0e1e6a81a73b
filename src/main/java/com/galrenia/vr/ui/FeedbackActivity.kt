/*
 * Collects a feedback description and an optional phone, email or QQ contact, validates them, and
 * sends them to the server off the main thread. onCreate wires the buttons, sets up the
 * description counter and contact-type switching, then applies intent extras for prefilled text
 * and the priority flag. submitFeedback validates into a FeedbackForm, locks the submit button,
 * and reads the token and device info on the main thread. It then runs submitToServer on a new
 * thread and posts the result back to the UI, either closing the screen or unlocking the button
 * with an error toast.
 */
package com.galrenia.vr.ui

import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.Toast
import com.galrenia.vr.R
import com.galrenia.vr.account.ServerApi
import com.galrenia.vr.account.UserSession
import com.galrenia.vr.databinding.ActivityFeedbackBinding

class FeedbackActivity : BaseActivity() {
    private lateinit var binding: ActivityFeedbackBinding
    /**
     * Only read and written on the main thread; it stays true from the moment validation passes
     * until the background request reports back, so repeated taps are ignored.
     */
    private var submitting = false
    private var priority = false

    /**
     * Accepts exactly 11 digits whose first digit is 1 and second is 3 to 9; a 10-digit value, or
     * one whose second digit is 2, fails.
     */
    private val phoneRegex = Regex("^1[3-9]\\d{9}$")
    private val emailRegex = Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")
    /**
     * QQ values must be 5 to 12 digits with nothing else, so "1234" and "12345a" both fail.
     */
    private val qqRegex = Regex("^\\d{5,12}$")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFeedbackBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnBack.setOnClickListener { finish() }
        binding.btnCancel.setOnClickListener { finish() }
        binding.btnSubmitFeedback.setOnClickListener { submitFeedback() }

        initDescriptionInput()
        initContactInput()
        // Runs after the description watcher is attached, so a prefilled text immediately updates
        // the character counter.
        applyIntentExtras()
    }

    private fun applyIntentExtras() {
        intent.getStringExtra(EXTRA_PREFILL)?.takeIf { it.isNotBlank() }?.let { prefill ->
            val text = prefill.trim().take(MAX_CONTENT_LENGTH)
            binding.etDescription.setText(text)
            binding.etDescription.setSelection(text.length)
        }
        // Missing extra means a normal submission with the badge hidden; the value is later sent
        // unchanged with every request.
        priority = intent.getBooleanExtra(EXTRA_PRIORITY, false)
        binding.tvPriorityBadge.visibility = if (priority) View.VISIBLE else View.GONE
    }

    private fun initDescriptionInput() {
        // Caps typed or pasted description text at MAX_CONTENT_LENGTH characters.
        binding.etDescription.filters = arrayOf(InputFilter.LengthFilter(MAX_CONTENT_LENGTH))
        binding.tvCharCount.text = getString(R.string.feedback_char_count_fmt, 0, MAX_CONTENT_LENGTH)
        binding.etDescription.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // A null Editable is counted as 0, so the counter shows 0 of the maximum.
            override fun afterTextChanged(s: Editable?) {
                binding.tvCharCount.text = getString(
                    R.string.feedback_char_count_fmt,
                    s?.length ?: 0,
                    MAX_CONTENT_LENGTH
                )
            }
        })
    }

    private fun initContactInput() {
        binding.etContact.filters = arrayOf(InputFilter.LengthFilter(MAX_CONTACT_LENGTH))
        binding.etContact.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                hideContactError()
            }
        })
        // Changing the type hides any earlier error before updateContactInput clears and
        // reconfigures the field.
        binding.rgContactType.setOnCheckedChangeListener { _, checkedId ->
            hideContactError()
            updateContactInput(checkedId)
        }
        // Applies the initially checked button; with none checked the id matches no case and the
        // else branch hides the field.
        updateContactInput(binding.rgContactType.checkedRadioButtonId)
    }

    private fun updateContactInput(checkedId: Int) {
        when (checkedId) {
            R.id.rbContactPhone -> {
                // Each branch clears the field so a value typed for one type is never checked
                // against another type's pattern; clearing also triggers the watcher, which hides
                // the error.
                binding.etContact.setText("")
                showContactInput(getString(R.string.feedback_hint_phone), InputType.TYPE_CLASS_PHONE)
            }
            R.id.rbContactEmail -> {
                binding.etContact.setText("")
                showContactInput(
                    getString(R.string.feedback_hint_email),
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                )
            }
            R.id.rbContactQq -> {
                binding.etContact.setText("")
                showContactInput(getString(R.string.feedback_hint_qq), InputType.TYPE_CLASS_NUMBER)
            }
            else -> {
                binding.etContact.setText("")
                binding.etContact.visibility = View.GONE
            }
        }
    }

    private fun showContactInput(hint: String, inputType: Int) {
        binding.etContact.visibility = View.VISIBLE
        binding.etContact.hint = hint
        binding.etContact.inputType = inputType
    }

    /**
     * Returns null after showing a toast or inline error when input is invalid; otherwise returns
     * a form with trimmed values.
     */
    private fun validateForm(): FeedbackForm? {
        val content = binding.etDescription.text.toString().trim()
        if (content.isEmpty()) {
            Toast.makeText(this, getString(R.string.feedback_desc_required), Toast.LENGTH_SHORT).show()
            binding.etDescription.requestFocus()
            return null
        }
        if (content.length > MAX_CONTENT_LENGTH) {
            Toast.makeText(
                this,
                getString(R.string.feedback_desc_too_long_fmt, MAX_CONTENT_LENGTH),
                Toast.LENGTH_SHORT
            ).show()
            return null
        }

        val contactType = when (binding.rgContactType.checkedRadioButtonId) {
            R.id.rbContactPhone -> CONTACT_PHONE
            R.id.rbContactEmail -> CONTACT_EMAIL
            R.id.rbContactQq -> CONTACT_QQ
            else -> null
        }
        val contactValue = binding.etContact.text.toString().trim()
        // An empty contact is allowed even when a type is selected: it skips validation and yields
        // a form with a null type and "" value.
        if (contactType != null && contactValue.isNotEmpty()) {
            val error = when (contactType) {
                CONTACT_PHONE -> if (phoneRegex.matches(contactValue)) null else getString(R.string.feedback_phone_invalid)
                CONTACT_EMAIL -> if (emailRegex.matches(contactValue)) null else getString(R.string.feedback_email_invalid)
                CONTACT_QQ -> if (qqRegex.matches(contactValue)) null else getString(R.string.feedback_qq_invalid)
                else -> null
            }
            if (error != null) {
                showContactError(error)
                return null
            }
            return FeedbackForm(content, contactType, contactValue)
        }

        hideContactError()
        return FeedbackForm(content, null, "")
    }

    private fun showContactError(message: String) {
        binding.tvContactError.text = message
        binding.tvContactError.visibility = View.VISIBLE
        binding.etContact.requestFocus()
    }

    private fun hideContactError() {
        binding.tvContactError.visibility = View.GONE
    }

    private fun submitFeedback() {
        // Ignores taps while a request is running or the activity is closing.
        if (submitting || isFinishing || isDestroyed) return
        val form = validateForm() ?: return
        submitting = true
        setSubmittingUi(true)
        // Both values are read here on the main thread and handed to the worker thread as
        // arguments.
        val token = UserSession.token(this)
        val deviceInfo = UserSession.deviceInfo(this)

        Thread {
            try {
                submitToServer(form, token, deviceInfo)
                runOnUiThread {
                    // Cleared before the lifecycle check so the flag resets even when the activity
                    // is already closing.
                    submitting = false
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    Toast.makeText(this, getString(R.string.feedback_submitted), Toast.LENGTH_SHORT).show()
                    finish()
                }
            } catch (e: Exception) {
                // Built on the worker thread from any exception that escapes submitToServer.
                val message = ServerApi.friendlyMessage(e)
                runOnUiThread {
                    submitting = false
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    setSubmittingUi(false)
                    Toast.makeText(
                        this,
                        getString(R.string.feedback_submit_failed_fmt, message),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }.start()
    }

    /**
     * Runs on the worker thread and reports failure only by throwing, which submitFeedback turns
     * into a toast.
     */
    private fun submitToServer(
        form: FeedbackForm,
        token: String?,
        deviceInfo: String
    ) {
        try {
            ServerApi.submitFeedback(
                token,
                form.content,
                form.contactType,
                form.contactValue,
                deviceInfo,
                priority
            )
        } catch (e: ServerApi.ApiException) {
            // Rejected token: sign out and resend without one
            if (e.code == CODE_TOKEN_INVALID && token != null) {
                // The retry happens once; token != null keeps an anonymous request that gets the
                // same code from being retried, and a failure here propagates to submitFeedback's
                // catch.
                UserSession.logout(this)
                ServerApi.submitFeedback(
                    null,
                    form.content,
                    form.contactType,
                    form.contactValue,
                    deviceInfo,
                    priority
                )
            } else {
                // Other server codes, or code 1004 when no token was sent, go back to the caller
                // unchanged.
                throw e
            }
        }
    }

    private fun setSubmittingUi(loading: Boolean) {
        binding.btnSubmitFeedback.isEnabled = !loading
        // The button is also dimmed while disabled to show that it cannot be tapped.
        binding.btnSubmitFeedback.alpha = if (loading) 0.6f else 1f
        binding.btnSubmitFeedback.text = if (loading) {
            getString(R.string.feedback_submitting)
        } else {
            getString(R.string.feedback_submit)
        }
    }

    /**
     * A null contactType always comes with an empty contactValue, meaning no contact was given.
     */
    private data class FeedbackForm(
        val content: String,
        val contactType: String?,
        val contactValue: String
    )

    companion object {
        private const val CONTACT_PHONE = "PHONE"
        private const val CONTACT_EMAIL = "EMAIL"
        private const val CONTACT_QQ = "QQ"
        /**
         * One limit shared by the input filter, the counter, the prefill cut and the length check
         * in validateForm.
         */
        private const val MAX_CONTENT_LENGTH = 50
        private const val MAX_CONTACT_LENGTH = 64
        /**
         * Server error code that submitToServer treats as a rejected token.
         */
        private const val CODE_TOKEN_INVALID = 1004

        /**
         * Public intent keys that callers use to pass a prefilled description and a boolean
         * priority flag.
         */
        const val EXTRA_PREFILL = "extra_prefill"
        const val EXTRA_PRIORITY = "extra_priority"
    }
}
