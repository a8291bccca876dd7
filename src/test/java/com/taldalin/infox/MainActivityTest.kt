/*
 * Drives MainActivity under Robolectric against a local Worker HTTP server whose JSON each test
 * picks. It checks the server list, the update dialog, number lookups and their error toasts,
 * copying, and the support link. open() restarts the worker through serve(), which puts its
 * address in a system property, and only then builds the activity. So a test must call serve or
 * open before it builds a screen. Answers come back on the main looper, so tests use idleUntil to
 * wait for what must happen and settle for what must not. The @After hook stops whatever worker is
 * left.
 */
package com.taldalin.infox

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import worker.Worker

/** Runs the main looper, with short sleeps, until [condition] holds: the app's coroutines answer on it. */
fun idleUntil(condition: () -> Boolean) {
    // Up to 400 rounds of idling plus a 25 ms sleep, so a condition gets about ten seconds before
    // fail. The looper is idled before each check, so pending main-thread work runs once even when
    // the condition already holds.
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(25)
    }
    fail("timed out")
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The spinner's entries when no usable server list arrives; the tests compare whole lists, so
     * order and wording must match exactly.
     */
    private val defaults = listOf("Server 1 (Fastest)", "Server 2 (Backup)", "Server 3 (Alternative)")
    private val sample = File("stubs/worker/data.json").readText()
    private var worker: Worker? = null

    @After
    fun stopWorker() {
        worker?.stop()
    }

    /** Starts the worker stand-in on [data] (stopped at once when there is none) and points the app at it. */
    private fun serve(data: String?) {
        worker?.stop()
        // With null data an empty worker is started and stopped at once, so its URL names a port
        // that nothing listens on and every request fails to connect.
        worker = Worker(JSONObject(data ?: "{}")).also { if (data == null) it.stop() }
        System.setProperty("infox.worker.url", worker!!.url)
    }

    private fun open(data: String?): MainActivity {
        serve(data)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Gives a late answer time to come: for what must not happen. */
    private fun settle() = repeat(8) { Thread.sleep(25); shadowOf(Looper.getMainLooper()).idle() }

    private fun MainActivity.servers() =
        findViewById<Spinner>(R.id.spinner_server).adapter.let { a -> (0 until a.count).map { a.getItem(it) } }

    private fun MainActivity.fetch(number: String) {
        findViewById<EditText>(R.id.et_number).setText(number)
        findViewById<View>(R.id.btn_fetch).performClick()
    }

    /**
     * This is the latest toast of the whole test, so after a new fetch it may still show an older
     * message. Waiting on the new message's prefix is what tells them apart.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun launchShowsTheDefaultServersAndHidesTheOutput() {
        val activity = open(null)
        assertEquals(defaults, activity.servers())
        assertTrue(activity.findViewById<View>(R.id.btn_fetch).isEnabled)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress_bar).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.card_output).visibility)
    }

    @Test
    fun listedServersReplaceTheDefaultsUnlessAnEntryLacksItsPath() {
        val activity = open(sample)
        idleUntil { activity.servers() == listOf("Worker 1 (Mumbai)", "Worker 2 (Delhi)", "Worker 3 (Chennai)") }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // With no latest_version the update dialog shows first: then the list has come.
        val kept = open("""{"servers": [{"name": "A", "path": "/a/"}, {"name": "B"}]}""")
        // The dialog is the only visible sign that the answer has arrived, since the list itself
        // must stay unchanged.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        settle()
        // Entry B has no path, so the whole list is refused and even A is not shown.
        assertEquals(defaults, kept.servers())
    }

    @Test
    fun aNewerVersionShowsAnUpdateDialogThatOnlyItsButtonCloses() {
        // A screen closed (or rotated) before the answer comes shows no dialog.
        serve("""{"latest_version": "1.2"}""")
        // create() sends the startup request and destroy() ends the screen before the answer
        // comes; settle then gives that late answer time to arrive.
        Robolectric.buildActivity(MainActivity::class.java).create().destroy()
        settle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        val activity = open("""{"latest_version": "1.2", "update_url": "https://site.brand-home.example/get"}""")
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Not cancelable: back and outside taps leave it open, so only the button can close it.
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://site.brand-home.example/get", shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fetchShowsThePrettyPrintedRecordOrTellsWhatWentWrong() {
        val activity = open(sample)
        val fetchButton = activity.findViewById<View>(R.id.btn_fetch)
        val progress = activity.findViewById<View>(R.id.progress_bar)

        // Trimmed, this has nine digits, so it is refused with a toast before any request: the
        // button stays enabled and no progress shows.
        activity.fetch(" 123456789 ")
        assertEquals("Please enter a valid 10-digit number", toast())
        assertTrue(fetchButton.isEnabled)
        assertEquals(View.GONE, progress.visibility)

        // Index 1 is the sample's second server. The worker fills the record's server from the
        // first segment of that server's path, so a path of /server-2/ gives server-2.
        activity.findViewById<Spinner>(R.id.spinner_server).setSelection(1)
        activity.fetch("9876543210")
        assertFalse(fetchButton.isEnabled)
        assertEquals(View.VISIBLE, progress.visibility)
        idleUntil { fetchButton.isEnabled }
        val output = activity.findViewById<TextView>(R.id.tv_output).text.toString()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.card_output).visibility)
        assertEquals(View.GONE, progress.visibility)
        val record = JSONObject(output)
        // The text must be the record indented by four spaces, which is what org.json's
        // toString(4) produces.
        assertEquals(record.toString(4), output)
        assertEquals("server-2", record.getString("server"))
        assertEquals("Asha Verma", record.getString("name"))

        activity.fetch("0000000000")
        idleUntil { toast().startsWith("Error: ") }
        // The space after the colon matches org.json's indented form, not the compact body the
        // worker sends. So the toast shows the error body reformatted.
        assertTrue(toast().contains("\"error\": \"no record for 0000000000\""))

        worker!!.stop()
        activity.fetch("9876543210")
        idleUntil { toast().startsWith("Failed to connect: ") }
        assertTrue(fetchButton.isEnabled)

        // A screen closed before the answer comes is left as it was.
        serve(sample)
        val closed = Robolectric.buildActivity(MainActivity::class.java).setup()
        closed.get().fetch("9876543210")
        // Destroyed right after the click, so the answer reaches a closed screen and the card must
        // stay hidden.
        closed.destroy()
        settle()
        assertEquals(View.GONE, closed.get().findViewById<View>(R.id.card_output).visibility)
    }

    @Test
    fun copyPutsTheOutputOnTheClipboard() {
        val activity = open(sample)
        activity.fetch("9123456780")
        idleUntil { activity.findViewById<View>(R.id.card_output).visibility == View.VISIBLE }
        activity.findViewById<View>(R.id.btn_copy).performClick()
        val clip = activity.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("API Result", clip.description.label)
        assertEquals(activity.findViewById<TextView>(R.id.tv_output).text, clip.getItemAt(0).text)
        assertEquals("Copied to clipboard", toast())
    }

    @Test
    fun supportImageOpensTheBrandSite() {
        val activity = open(null)
        activity.findViewById<View>(R.id.iv_support).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://site.brand-home.example/", intent.dataString)
    }
}
