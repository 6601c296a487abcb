/*
 * Covers online mode, where VideoService drives the page in the shared WebView by scripts and
 * learns the page's state from update intents. Most tests first mark the page as a watch page,
 * since the notification appears only then. The tests check each control's script and the session
 * state and Pause/Play button that follow. They also feed title, thumbnail and progress reports
 * into the notification and session, check when the notification is withheld, stop through both
 * the intent and the session callback, and replay a sticky restart with a null intent.
 */
package com.example.ytku

import android.app.Service
import android.content.Context
import android.net.wifi.WifiManager
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import com.example.ytku.VideoService.Companion as V

class OnlinePlaybackTest : ServiceTest() {
    /**
     * A watch-page report; noNotificationOffTheWatchPage shows that without it no notification
     * appears.
     */
    private fun watching() = send(V.ACTION_UPDATE_STATE, V.EXTRA_IS_WATCH_PAGE to true)

    @Test
    fun controlsRunTheirScriptsInTheSharedWebViewAndTheStateFollows() {
        watching()
        send(V.ACTION_PAUSE)
        assertEquals(pauseScript, script)
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state.state)
        // buttons[1] is the middle slot of Prev, Play/Pause, Next, Stop.
        assertEquals("Play", buttons[1])

        callback.onPlay()
        idle()
        // onPlay clears the manual flag before it plays the page's video.
        assertTrue(script!!.startsWith("window.manualPause = false;") && script!!.endsWith("v.play();"))
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state.state)
        assertEquals("Pause", buttons[1])

        send(V.ACTION_NEXT)
        assertTrue(script!!.contains("document.querySelector('.ytp-next-button"))
        send(V.ACTION_PREV)
        assertTrue(script!!.contains("document.querySelector('.ytp-prev-button"))
        callback.onSeekTo(90_500)
        idle()
        // 90,500 ms becomes whole seconds: the script sets currentTime to 90, dropping the 500 ms.
        assertTrue(script!!.endsWith("v.currentTime = 90;"))
    }

    @Test
    fun pageReportsFeedTheNotificationAndTheSession() {
        val image = BufferedImage(1000, 600, BufferedImage.TYPE_INT_RGB)
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        // Port 0 binds a free port, so the thumbnail URL below points at a real local server that
        // serves the 1000×600 PNG.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/thumb.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { b -> b.write(png) } }
        server.start()
        try {
            watching()
            val shown = shadowOf(service).lastForegroundNotification
            assertEquals(V.CHANNEL_ID, shown.channelId)
            assertEquals(V.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
            assertEquals(listOf("Prev", "Pause", "Next", "Stop"), buttons)

            send(V.ACTION_UPDATE_TITLE, V.EXTRA_TITLE to "A song",
                V.EXTRA_THUMBNAIL_URL to "http://127.0.0.1:${server.address.port}/thumb.png")
            assertEquals("A song", notification!!.extras.getString("android.title"))
            assertEquals("A song", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
            val art = awaitArt()
            // The art comes back as 500×300, half of 1000×600 with the aspect ratio kept.
            assertEquals(500 to 300, art.width to art.height)

            send(V.ACTION_UPDATE_PROGRESS, V.EXTRA_DURATION to 200_000L, V.EXTRA_POSITION to 5_000L)
            assertEquals(200_000L, metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION))
            assertEquals(5_000L, state.position)

            // Tapping the notification opens MainActivity.
            notification!!.contentIntent.send()
            assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun aPauseShowsPlayOnlyWhenThePageFlagsItManual() {
        watching()
        send(V.ACTION_UPDATE_STATE, V.EXTRA_IS_PLAYING to false, V.EXTRA_IS_MANUAL_PAUSE to true)
        assertEquals("Play", buttons[1])
        // This update carries no EXTRA_IS_MANUAL_PAUSE, and the button goes back to Pause, as for
        // a non-manual pause.
        send(V.ACTION_UPDATE_STATE, V.EXTRA_IS_PLAYING to false)
        assertEquals("Pause", buttons[1])
    }

    @Test
    fun noNotificationOffTheWatchPageInPipOrWithBackgroundPlaybackOff() {
        // An update with no extras is not a watch page.
        send(V.ACTION_UPDATE_STATE)
        assertNull(notification)
        send(V.ACTION_UPDATE_STATE, V.EXTRA_IS_WATCH_PAGE to true, V.EXTRA_IS_PIP to true)
        assertNull(notification)
        // commit() writes synchronously, so the next update already sees background playback off.
        app.getSharedPreferences("YTkuPrefs", Context.MODE_PRIVATE).edit().putBoolean("background_playback", false).commit()
        send(V.ACTION_UPDATE_STATE, V.EXTRA_IS_PIP to false)
        assertNull(notification)
    }

    @Test
    fun stopPausesThePageStopsTheServiceAndItsEndReleasesEverything() {
        // Both stop paths run in turn on the same service: the STOP intent and the session's
        // onStop callback.
        for (stop in listOf({ send(V.ACTION_STOP) }, { callback.onStop(); idle() })) {
            watching()
            stop()
            assertEquals(pauseScript, script)
            assertTrue(shadowOf(service).isStoppedBySelf)
        }
        // The locks and the session are captured first; destroy must then leave the wake lock and
        // Wi-Fi lock released and the session's implementation marked destroyed.
        val wifiLock = service.field("wifiLock") as WifiManager.WifiLock
        val session = session
        controller.destroy()
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertFalse(wifiLock.isHeld)
        assertEquals(true, session.field("mImpl")!!.field("mDestroyed"))
    }

    @Test
    fun aStickyRestartWithNoIntentChangesNothing() {
        // Android passes a null intent when it restarts a sticky service; the service must answer
        // START_STICKY and change nothing.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2))
        idle()
        assertNull(notification)
        assertNull(script)
        assertNull(state)
    }
}
