package com.taldalin.infox

import android.view.View
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launchShowsTheDefaultServersAndHidesTheOutput() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val spinner = activity.findViewById<Spinner>(R.id.spinner_server)
        val names = (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) }
        assertEquals(listOf("Server 1 (Fastest)", "Server 2 (Backup)", "Server 3 (Alternative)"), names)
        assertTrue(activity.findViewById<View>(R.id.btn_fetch).isEnabled)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress_bar).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.card_output).visibility)
    }
}
