/*
 * Launches the app's launcher activity under Robolectric against a local AccountServer that
 * reports the build's own version as the latest. It follows any immediate hand-off to another
 * activity, then prints the view tree and renders the screen to target/screen.png. Qualifiers are
 * set from the saved language before launch so that resources match the chosen locale.
 */
package com.galrenia.vr

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * "Start" the app under Robolectric: launches the manifest's launcher activity, prints its view tree
 * with the visible texts and writes target/screen.png. Not picked up by a plain `mvn test` (name matches no surefire include);
 * run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // the account/update stand-in (stubs/AccountServer) on a free loopback port; the app is pointed at it
        val server = stubs.AccountServer.start()
        server.latestVersion = stubs.AccountServer.AppVersion(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME)
        System.setProperty(com.galrenia.vr.account.ServerApi.SERVER_PROPERTY, server.url)
        val app = RuntimeEnvironment.getApplication()
        // Robolectric's LocaleManager only stores the app locale: apply it to the resources as the system would
        RuntimeEnvironment.setQualifiers(if (GalreNiaApp.savedLanguage(app) == GalreNiaApp.LANG_EN) "+en-rUS" else "+zh-rCN")
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        var activity: Activity = Robolectric.buildActivity(cls, intent).setup().get()
        ShadowLooper.idleMainLooper()
        // the launcher may hand over at once (first launch: the consent screen): follow it
        while (activity.isFinishing) {
            // The loop stops when a finishing activity started nothing, leaving the last built
            // activity as the screen to show.
            val next = org.robolectric.Shadows.shadowOf(activity).nextStartedActivity ?: break
            @Suppress("UNCHECKED_CAST")
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<out Activity>, next).setup().get()
            ShadowLooper.idleMainLooper()
        }
        val root = activity.window.decorView
        dump(root, "")
        // The bitmap takes the decor view's size after setup; a zero width or height would make
        // createBitmap throw.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        // The path is relative, so the file goes under the working directory's target folder,
        // which must already exist.
        File("target/screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("launched ${cls.name}, showing ${activity.javaClass.name}; wrote target/screen.png (${root.width}x${root.height})")
    }

    private fun dump(v: View, indent: String) {
        // Resource names are looked up only for views with an id; an id missing from the resources
        // gives null instead of an exception.
        val id = if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
        // Text is printed, quoted, only for shown TextViews with non-blank text.
        val text = (v as? android.widget.TextView)?.text?.takeIf { v.isShown && it.isNotBlank() }?.let { " \"$it\"" } ?: ""
        println("$indent${v.javaClass.simpleName}${id?.let { " #$it" } ?: ""} ${v.width}x${v.height}$text")
        // Each level of children is indented by two more spaces.
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), "$indent  ")
    }
}
