/*
 * Checks that the About screen shows the version and that each of its three rows opens a web page.
 * The test clicks each row and reads the intent that Robolectric recorded.
 */
package com.galrenia.vr.ui

import android.content.Intent
import com.galrenia.vr.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {
    @Test fun showsVersionAndOpensTheThreeLinks() {
        val a = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        // The expected version is fixed here, so it has to change whenever the app's version
        // changes.
        assertEquals(a.getString(R.string.settings_current_version_fmt, "1.1.52"), a.findViewById<android.widget.TextView>(R.id.tvVersion)!!.text.toString())
        val rows = mapOf(R.id.rowPrivacy to "/privacy", R.id.rowAgreement to "/agreement", R.id.rowMembership to "/membership")
        for ((row, path) in rows) {
            a.findViewById<android.view.View>(row)!!.performClick()
            // nextStartedActivity removes the intent it returns, so each row is checked against
            // its own intent.
            val open = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, open.action)
            // Each row opens the same site, with the path given in the map.
            assertEquals("https://app.example$path", open.dataString)
        }
    }
}
