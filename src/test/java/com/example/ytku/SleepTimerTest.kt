/*
 * Checks the sleep timer. It is set by an intent with a minute count and shows as a countdown in
 * the notification text, a Cancel Timer button, the session's artist line and
 * VideoService.isTimerActive. Every test starts on a watch page so that a notification exists. The
 * tests follow the countdown, cancelling through the notification broadcast and
 * SleepTimerReceiver, running out, and a set with no minutes.
 */
package com.example.ytku

import android.support.v4.media.MediaMetadataCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import com.example.ytku.VideoService.Companion as V

class SleepTimerTest : ServiceTest() {
    @Before
    fun watching() = send(V.ACTION_UPDATE_STATE, V.EXTRA_IS_WATCH_PAGE to true)

    private val artist get() = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)

    @Test
    fun theTimerCountsDownInTheNotificationAndTheSession() {
        send(V.ACTION_SET_TIMER, V.EXTRA_TIMER_MINUTES to 2)
        assertEquals("Sleep timer aktif (02:00 tersisa)", text)
        assertEquals("Cancel Timer", buttons.last())
        assertEquals("Sleep timer: 2 menit", artist)
        assertTrue(VideoService.isTimerActive)
        runFor(30)
        // 2 minutes shows as 02:00; after 30 s of fake time it reads 01:30.
        assertEquals("Sleep timer aktif (01:30 tersisa)", text)
    }

    @Test
    fun cancelTimerGoesThroughSleepTimerReceiverToTheService() {
        send(V.ACTION_SET_TIMER, V.EXTRA_TIMER_MINUTES to 2)
        // The button's PendingIntent broadcasts, and SleepTimerReceiver turns it into a service
        // start that Robolectric records but does not deliver, so the test delivers it below.
        notification!!.actions.single { it.title == "Cancel Timer" }.actionIntent.send()
        idle()
        val handedOn = shadowOf(app).allStartedServices.last()
        assertEquals(V.ACTION_CANCEL_TIMER, handedOn.action)
        service.onStartCommand(handedOn, 0, 2)
        idle()
        assertEquals("YTku Background Play", text)
        assertFalse(buttons.contains("Cancel Timer"))
        assertFalse(artist.startsWith("Sleep timer"))
        assertFalse(VideoService.isTimerActive)
    }

    @Test
    fun aTimerThatRunsOutStopsPlaybackAndTheService() {
        send(V.ACTION_SET_TIMER, V.EXTRA_TIMER_MINUTES to 1)
        assertEquals("Sleep timer: 1 menit", artist)
        // 61 s passes the one-minute mark; the expiry pauses the page and stops the service.
        runFor(61)
        assertEquals(pauseScript, script)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(VideoService.isTimerActive)
    }

    @Test
    fun setTimerWithoutMinutesEndsTheRunningTimerAndStartsNone() {
        send(V.ACTION_SET_TIMER, V.EXTRA_TIMER_MINUTES to 2)
        // A set with no minutes clears the running timer.
        send(V.ACTION_SET_TIMER)
        assertFalse(VideoService.isTimerActive)
        assertEquals("YTku Background Play", text)
        // 180 s is past the first timer's 2 minutes, so a stop here would mean that timer still
        // ran.
        runFor(180)
        assertFalse(shadowOf(service).isStoppedBySelf)
    }
}
