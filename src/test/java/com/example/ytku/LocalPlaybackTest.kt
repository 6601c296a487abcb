/*
 * Checks VideoService's offline mode, where a file from a folder plays through a MediaPlayer
 * instead of the page. Setup writes four files with staggered modification times and registers
 * each with Robolectric's media shadows, so preparing a file and grabbing a frame both succeed.
 * Each test drives the service with send(), then reads the private mediaPlayer field, the
 * session's metadata and state, the notification and the broadcasts. Together they fix the folder
 * order, the ends of the list, where the controls go, release on stop and a no-op on a missing
 * path.
 */
package com.example.ytku

import android.graphics.Bitmap
import android.media.MediaPlayer
import android.net.Uri
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import com.example.ytku.VideoService.Companion as V

class LocalPlaybackTest : ServiceTest() {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var files: Map<String, File>

    /** Newest first: new.mp4, mid.mp3, (notes.txt), old.mkv; each a minute long, with a frame at 1 s. */
    @Before
    fun makeFolder() {
        val now = System.currentTimeMillis()
        // Ages step by 1,000,000 ms, so new.mp4 is dated now and old.mkv is 3,000,000 ms older.
        // notes.txt sits between mid.mp3 and old.mkv, so the walk must skip it.
        files = listOf("new.mp4" to 0, "mid.mp3" to 1, "notes.txt" to 2, "old.mkv" to 3).associate { (name, age) ->
            val file = folder.newFile(name).apply { setLastModified(now - age * 1_000_000L) }
            // MediaInfo(60_000, 0) is a 60 s duration with no preparation delay. It is keyed by
            // the same DataSource that source() builds, so the shadow player can prepare the file.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(file)), ShadowMediaPlayer.MediaInfo(60_000, 0))
            // The frame sits at 1,000,000 µs, that is 1 s, and is 320×180; awaitArt later checks
            // the 320 width.
            ShadowMediaMetadataRetriever.addFrame(file.path, 1_000_000L, Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888))
            name to file
        }
    }

    private fun play(name: String) = send(V.ACTION_PLAY_LOCAL, V.EXTRA_FILE_PATH to files.getValue(name).path)
    /**
     * Null once the service has released its player.
     */
    private val player get() = service.field("mediaPlayer") as MediaPlayer?
    private val playing get() = shadowOf(player).dataSource
    private fun source(name: String) = DataSource.toDataSource(app, Uri.fromFile(files[name]))
    private fun broadcasts(action: String) = shadowOf(app).broadcastIntents.filter { it.action == action }

    @Test
    fun playLocalPlaysTheFileAndNamesItEverywhere() {
        play("mid.mp3")
        assertEquals(source("mid.mp3"), playing)
        assertTrue(player!!.isPlaying)
        assertEquals("mid.mp3", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
        assertEquals("mid.mp3", notification!!.extras.getString("android.title"))
        assertEquals("Memutar Koleksi Offline", text)
        assertEquals(files.getValue("mid.mp3").path, broadcasts(V.ACTION_TRACK_CHANGED).single().getStringExtra(V.EXTRA_FILE_PATH))
        // Starting a file pauses the page: the last script run in the WebView is the shared pause
        // script.
        assertEquals(pauseScript, script)
        // The art is loaded on a worker thread, so awaitArt polls for it.
        assertEquals(320, awaitArt().width)
    }

    @Test
    fun nextAndPrevWalkTheFolderNewestFirstSkippingOtherFiles() {
        play("mid.mp3")
        send(V.ACTION_NEXT)
        // From mid.mp3, Next passes over notes.txt and lands on old.mkv.
        assertEquals(source("old.mkv"), playing)
        send(V.ACTION_NEXT)
        // old.mkv is the oldest, so Next there keeps the same file but leaves the player paused
        // and the session PAUSED.
        assertEquals(source("old.mkv"), playing)
        assertFalse(player!!.isPlaying)
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state.state)

        send(V.ACTION_PREV)
        send(V.ACTION_PREV)
        // Two Prevs go old.mkv, then mid.mp3, then new.mp4; a third Prev stays on new.mp4, the
        // newest.
        assertEquals(source("new.mp4"), playing)
        send(V.ACTION_PREV)
        assertEquals(source("new.mp4"), playing)

        // Advancing the fake clock 61 s lets the 60 s new.mp4 finish, and playback moves to the
        // next file, mid.mp3.
        runFor(61)
        assertEquals(source("mid.mp3"), playing)
    }

    @Test
    fun playPauseAndSeekActOnThePlayerNotThePage() {
        play("new.mp4")
        // A marker script proves that the pause, play and seek below run no page script.
        webView.evaluateJavascript("marker", null)
        send(V.ACTION_PAUSE)
        assertFalse(player!!.isPlaying)
        callback.onPlay()
        assertTrue(player!!.isPlaying)
        callback.onSeekTo(30_000)
        // The position and session state are read only after the main looper is idled.
        idle()
        assertEquals(30_000, player!!.currentPosition)
        assertEquals(30_000L, state.position)
        assertEquals("marker", script)
    }

    @Test
    fun stopLocalReleasesThePlayerAndBringsBackThePage() {
        send(V.ACTION_UPDATE_TITLE, V.EXTRA_TITLE to "Page song")
        play("new.mp4")
        // A title reported while a file plays is kept, and the session shows it after the stop.
        send(V.ACTION_UPDATE_TITLE, V.EXTRA_TITLE to "Next page song")
        val released = player!!
        send(V.ACTION_STOP_LOCAL)
        // END is the shadow's state after release().
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(released).state)
        assertNull(player)
        assertEquals("Next page song", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state.state)
        assertEquals(1, broadcasts(V.ACTION_LOCAL_STOPPED).size)

        // A second stop with no player sends no second LOCAL_STOPPED broadcast.
        send(V.ACTION_STOP_LOCAL)
        assertEquals(1, broadcasts(V.ACTION_LOCAL_STOPPED).size)
    }

    @Test
    fun stopReleasesThePlayerAndStopsTheService() {
        play("new.mp4")
        val released = player!!
        // A full stop releases the file player as well as stopping the service.
        send(V.ACTION_STOP)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(released).state)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun playLocalWithoutAPathChangesNothing() {
        // With no EXTRA_FILE_PATH there is no player, no notification and no track broadcast.
        send(V.ACTION_PLAY_LOCAL)
        assertNull(player)
        assertNull(notification)
        assertTrue(broadcasts(V.ACTION_TRACK_CHANGED).isEmpty())
    }
}
