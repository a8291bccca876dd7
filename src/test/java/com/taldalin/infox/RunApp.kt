/*
 * Hosts MainActivity under Robolectric with native graphics, against a Worker started on
 * data.json, so the app can be run and watched from the build tool. The worker's address is set in
 * a system property before the activity is built. The run then waits for the list, prints it and
 * saves a screenshot. Only when -Dnumber is given does it pick a server, fetch, and save a second
 * screenshot.
 */
package com.taldalin.infox

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import worker.Worker

/**
 * The start: Robolectric hosts the app against the worker stand-in on stubs/worker/data.json,
 * prints the servers, looks up -Dnumber on -Dserver (1-based) when given, and saves screenshots
 * under target/. `mvn -q test -Dtest=RunApp -Dnumber=9876543210 -Dserver=2`
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    @Test
    fun run() {
        val data = JSONObject(File("stubs/worker/data.json").readText())
        val worker = Worker(data)
        System.setProperty("infox.worker.url", worker.url)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val servers = activity.findViewById<Spinner>(R.id.spinner_server)
        val firstName = data.getJSONArray("servers").getJSONObject(0).getString("name")
        // The spinner shows the defaults at launch, so the first entry matching data.json's first
        // name marks the list as loaded.
        idleUntil { servers.adapter.getItem(0) == firstName }
        println("Servers:")
        for (i in 0 until servers.adapter.count) println("  ${i + 1}. ${servers.adapter.getItem(i)}")
        screenshot(activity, "screen-1.png")

        // Without -Dnumber the run stops the worker and ends after the first screenshot.
        val number = System.getProperty("number") ?: return worker.stop()
        // -Dserver is 1-based and defaults to 1, so 2 selects index 1.
        servers.setSelection(System.getProperty("server", "1").toInt() - 1)
        activity.findViewById<EditText>(R.id.et_number).setText(number)
        val fetch = activity.findViewById<View>(R.id.btn_fetch)
        fetch.performClick()
        idleUntil { fetch.isEnabled }
        if (activity.findViewById<View>(R.id.card_output).visibility == View.VISIBLE) {
            println(activity.findViewById<TextView>(R.id.tv_output).text)
        } else {
            println("Toast: ${ShadowToast.getTextOfLatestToast()}")
        }
        screenshot(activity, "screen-2.png")
        worker.stop()
    }

    private fun screenshot(activity: Activity, name: String) {
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The target folder must already exist. PNG is lossless, so the quality of 100 has no
        // effect.
        File("target/$name").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/$name")
    }
}
