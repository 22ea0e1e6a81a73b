/*
 * Drives the feedback form: an empty description is refused, an email without a domain part is
 * refused, and a valid submission is sent. The test logs in a user that it added to the test
 * server. It then checks the stored feedback for the content, contact and user id.
 */
package com.galrenia.vr.ui

import android.view.View
import com.galrenia.vr.R
import com.galrenia.vr.StandInTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeedbackActivityTest : StandInTest() {
    @Test fun checksThenSubmitsToTheServer() {
        server.addUser("13600000001", "secret1")
        // The user exists on the server before login, so the feedback can carry that user's id.
        logIn("13600000001", "secret1")
        val a = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        // An empty description only shows a toast.
        assertEquals(a.getString(R.string.feedback_desc_required), toastAfter { a.click(R.id.btnSubmitFeedback) })

        a.type(R.id.etDescription, "  播放 8K 视频时卡顿  ")
        a.click(R.id.rbContactEmail)
        // This address has no dot after the '@'. The error appears inline under the field rather
        // than as a toast.
        a.type(R.id.etContact, "me@example")
        a.click(R.id.btnSubmitFeedback)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvContactError)!!.visibility)
        assertEquals(a.getString(R.string.feedback_email_invalid), a.text(R.id.tvContactError))

        a.type(R.id.etContact, "me@example.com")
        assertEquals(a.getString(R.string.feedback_submitted), toastAfter { a.click(R.id.btnSubmitFeedback) })
        // A successful submission finishes the screen.
        assertTrue(a.isFinishing)
        // single() proves that the rejected attempts above sent nothing.
        val sent = server.feedback.single()
        // The spaces around the description are trimmed before sending.
        assertEquals("播放 8K 视频时卡顿", sent.getString("content"))
        assertEquals("EMAIL", sent.getString("contactType"))
        assertEquals("me@example.com", sent.getString("contactValue"))
        assertEquals(server.user("13600000001")!!.id, sent.getLong("userId"))
    }
}
