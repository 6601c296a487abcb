/*
 * Base for the VideoService tests. Each test gets a fresh activity, its shared WebView and a
 * created service; afterwards the service is destroyed, and the test fails if anything was logged
 * as an error under the VideoService tag. Tests drive the service with send(), which calls
 * onStartCommand directly and idles the main looper so posted work finishes. They read results
 * through the properties here: the last script in the WebView, the posted notification with its
 * buttons and text, and the media session's state, metadata and callback, which are reached by
 * reflection.
 */
package com.example.ytku

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.util.Log
import android.webkit.WebView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog

/** The shared setup: MainActivity shares its WebView, and Robolectric creates the VideoService. */
@RunWith(RobolectricTestRunner::class)
abstract class ServiceTest {
    val app = RuntimeEnvironment.getApplication()
    lateinit var webView: WebView
    lateinit var controller: ServiceController<VideoService>
    val service get() = controller.get()

    @Before
    fun createService() {
        // This must come before the service is created, so that webViewReference is already set.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        webView = VideoService.webViewReference!!
        controller = Robolectric.buildService(VideoService::class.java).create()
    }

    @After
    fun noErrorLogged() {
        // Destroying before the log check means errors during teardown fail the test too.
        controller.destroy()
        // Comparing against a list makes a failure show each error's message and throwable.
        assertEquals(emptyList<String>(), ShadowLog.getLogsForTag("VideoService").filter { it.type == Log.ERROR }.map { "${it.msg}: ${it.throwable}" })
    }

    fun send(action: String, vararg extras: Pair<String, Any>) {
        val intent = Intent(app, VideoService::class.java).setAction(action)
        // Any value that is not a Boolean, Int or Long goes in as its toString().
        for ((key, value) in extras) when (value) {
            is Boolean -> intent.putExtra(key, value)
            is Int -> intent.putExtra(key, value)
            is Long -> intent.putExtra(key, value)
            else -> intent.putExtra(key, value.toString())
        }
        // Calling onStartCommand directly delivers the intent at once; idle() then runs whatever
        // the service posted.
        service.onStartCommand(intent, 0, 1)
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * idleFor advances the fake clock, which fires timed work such as the sleep timer countdown
     * and the end of a track.
     */
    fun runFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    val script: String? get() = shadowOf(webView).lastEvaluatedJavascript
    /**
     * Expected after a pause, a stop, a timer running out and the start of a local file.
     */
    val pauseScript = "window.manualPause = true; var v = document.querySelector('video'); if(v) v.pause();"
    val notification: Notification?
        get() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(VideoService.NOTIFICATION_ID)
    /**
     * Throws if no notification is showing.
     */
    val buttons get() = notification!!.actions.map { it.title.toString() }
    val text get() = notification!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    val session get() = service.field("mediaSession") as MediaSessionCompat
    val state get() = session.controller.playbackState
    /**
     * mImpl and mMetadata are private fields inside MediaSessionCompat's implementation.
     */
    val metadata get() = session.field("mImpl")!!.field("mMetadata") as MediaMetadataCompat
    val callback get() = session.field("mImpl")!!.field("mCallback") as MediaSessionCompat.Callback

    /** Waits for the art that a worker thread of the service loads into the session's metadata. */
    fun awaitArt(): Bitmap {
        // Up to 100 tries 50 ms apart, about 5 s in all, idling each time so the worker's posted
        // update lands.
        for (i in 1..100) {
            metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART)?.let { return it }
            Thread.sleep(50)
            idle()
        }
        error("no art")
    }

    /** Reads a private field: the session and its stored state have no public getter here. */
    fun Any.field(name: String): Any? {
        var type: Class<*>? = javaClass
        while (type != null) {
            // Walks up through superclasses, because a private field is declared only on the class
            // that owns it; the first match wins.
            type.declaredFields.find { it.name == name }?.let { it.isAccessible = true; return it.get(this) }
            type = type.superclass
        }
        error("no field $name")
    }
}
