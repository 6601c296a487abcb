/*
 * Runs a started service that mirrors playback from either an in-app WebView page or a local
 * MediaPlayer into one MediaSessionCompat and one media notification. Playback commands arrive as
 * intent actions in onStartCommand, from notification buttons as PendingIntents, or from the
 * session callback. They all lead to the same handle methods, which run a script in the shared
 * webViewReference or drive mediaPlayer, depending on isLocalMode. Every state change goes through
 * updatePlaybackState, which rebuilds the notification, while updateMetadata republishes the
 * title, duration, art and sleep-timer text. Thumbnail threads and the one-second progress timer
 * hand their results back to the main looper, and onCreate must run first because it creates the
 * channel, the session and the locks that onDestroy releases.
 */
package com.example.ytku

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.webkit.WebView
import androidx.core.app.NotificationCompat
import java.io.File
import java.net.URL
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

/**
 * onBind returns null, so the service is only started, never bound. START_STICKY lets the system
 * recreate it after it is killed, and in that case onStartCommand receives a null intent.
 */
class VideoService : Service() {
    /**
     * Assigned in setupMediaSession during onCreate; any access before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mediaSession: MediaSessionCompat

    /**
     * True once startForeground has been called and not yet undone by stopForeground;
     * updateNotification uses it to choose between startForeground and a plain notify.
     */
    private var isForeground = false

    private var videoTitle = "Memuat..."
    /**
     * Keeps the last title sent by ACTION_UPDATE_TITLE, even during local playback, so that
     * ACTION_STOP_LOCAL can put the online title back.
     */
    private var lastOnlineTitle = "Memuat..."
    /**
     * Both values are in milliseconds. currentPosition is what updatePlaybackState publishes, so
     * it must be set before that call.
     */
    private var currentDuration: Long = 0
    private var currentPosition: Long = 0
    private var currentThumbnail: Bitmap? = null
    /**
     * Guards thumbnail downloads: a URL equal to this one is not fetched again, and a finished
     * download is kept only if its URL still matches.
     */
    private var currentThumbnailUrl: String? = null
    /**
     * The wake lock is acquired with a two-hour timeout in onCreate. The Wi-Fi lock has no timeout
     * and stays held until onDestroy.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null

    // Local Player
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Chooses the target of every playback command: true sends them to mediaPlayer, false to the
     * page script. playLocalFile sets it, and only ACTION_STOP_LOCAL clears it.
     */
    private var isLocalMode = false
    /**
     * Absolute path of the local file being played. Next and previous look up sibling files from
     * it, and late thumbnail results are matched against it.
     */
    private var currentFilePath: String? = null

    /**
     * Set by next and previous in online mode and cleared 3000 ms later by resetSkipFlag. Play,
     * pause and some state updates clear it sooner.
     */
    private var isSkipping = false
    private val skipHandler = Handler(Looper.getMainLooper())
    private var currentPlaybackState = PlaybackStateCompat.STATE_PAUSED // 2: Paused, 3: Playing

    /**
     * Kept as one instance so that removeCallbacks can cancel a pending reset before a new one is
     * posted.
     */
    private val resetSkipFlag = Runnable { isSkipping = false }

    /**
     * Runs on its own thread; it is created in onCreate and cancelled in onDestroy.
     */
    private var progressTimer: Timer? = null
    private var isOnWatchPage = false // Status apakah sedang di halaman watch
    private var isInPip = false // Status apakah sedang di PiP

    // Timer State
    private var timerCountdownTimer: CountDownTimer? = null
    /**
     * Remaining sleep time in ms, or 0 when no timer runs. updateMetadata and createNotification
     * show timer text only while this is above 0.
     */
    private var timerRemainingMillis: Long = 0

    companion object {
        /**
         * Shared through the companion; the service only reads it. When it is null, online
         * commands still update the session state but run no script.
         */
        var webViewReference: WebView? = null
        /**
         * Mirrors whether a sleep timer is running; startSleepTimer, cancelSleepTimer and onFinish
         * write it.
         */
        var isTimerActive = false

        const val CHANNEL_ID = "YTku_Background_Channel"
        const val NOTIFICATION_ID = 101
        
        /**
         * Actions handled in onStartCommand. The notification buttons send ACTION_PREV,
         * ACTION_PLAY or ACTION_PAUSE, ACTION_NEXT and ACTION_STOP.
         */
        const val ACTION_PLAY = "action_play"
        const val ACTION_PAUSE = "action_pause"
        const val ACTION_STOP = "action_stop"
        const val ACTION_NEXT = "action_next"
        const val ACTION_PREV = "action_prev"
        const val ACTION_STOP_LOCAL = "action_stop_local"
        const val ACTION_UPDATE_TITLE = "action_update_title"
        const val ACTION_UPDATE_STATE = "action_update_state"
        const val ACTION_UPDATE_PROGRESS = "action_update_progress"
        const val ACTION_PLAY_LOCAL = "action_play_local"
        /**
         * ACTION_CANCEL_TIMER is also the action of the notification's Cancel Timer broadcast,
         * which goes to SleepTimerReceiver rather than to this service.
         */
        const val ACTION_SET_TIMER = "com.example.ytku.SET_TIMER"
        const val ACTION_CANCEL_TIMER = "com.example.ytku.CANCEL_TIMER"
        
        /**
         * These are actions the service sends out, not ones it handles: LOCAL_STOPPED after
         * leaving local mode, and TRACK_CHANGED with EXTRA_FILE_PATH after each playLocalFile.
         */
        const val ACTION_LOCAL_STOPPED = "com.example.ytku.LOCAL_STOPPED"
        const val ACTION_TRACK_CHANGED = "com.example.ytku.TRACK_CHANGED"
        const val EXTRA_FILE_PATH = "extra_file_path"
        
        /**
         * Extras read from incoming intents. EXTRA_IS_PLAYING defaults to true, and the watch-page
         * and PiP flags keep their old values when absent.
         */
        const val EXTRA_TITLE = "extra_title"
        const val EXTRA_THUMBNAIL_URL = "extra_thumbnail_url"
        const val EXTRA_DURATION = "extra_duration"
        const val EXTRA_POSITION = "extra_position"
        const val EXTRA_IS_PLAYING = "extra_is_playing"
        const val EXTRA_IS_MANUAL_PAUSE = "extra_is_manual_pause"
        const val EXTRA_IS_WATCH_PAGE = "extra_is_watch_page"
        const val EXTRA_IS_PIP = "extra_is_pip"
        const val EXTRA_TIMER_MINUTES = "extra_timer_minutes"

        private const val TAG = "VideoService"
    }

    override fun onCreate() {
        super.onCreate()
        // The whole setup sits in one try block, so a failure is logged and every later step is
        // skipped.
        try {
            // The channel must exist before any notification is posted. The session must exist
            // before updateNotification, because the notification style reads
            // mediaSession.sessionToken.
            createNotificationChannel()
            setupMediaSession()
            
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            // PARTIAL_WAKE_LOCK keeps the CPU running with the screen off. The 7,200,000 ms
            // timeout releases the lock by itself after two hours, which is why onDestroy checks
            // isHeld first.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "YTku::WakeLock").apply {
                acquire(2 * 60 * 60 * 1000L /* 2 hours */)
            }

            val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            @Suppress("DEPRECATION")
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "YTku::WifiLock").apply {
                acquire()
            }

            // Started only here; it does work only while a local file plays.
            startProgressTimer()
            // Inisialisasi notification awal (default state Paused)
            updateNotification()
        } catch (e: Exception) {
            Log.e(TAG, "Error in onCreate", e)
        }
    }

    /**
     * A fixed-rate Timer ticks every 1000 ms with no initial delay, and each tick posts to the
     * main looper. Cancelling any earlier timer first keeps at most one running.
     */
    private fun startProgressTimer() {
        progressTimer?.cancel()
        progressTimer = Timer().apply {
            scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    Handler(Looper.getMainLooper()).post {
                        try {
                            val mp = mediaPlayer
                            // Online progress is not polled here; it arrives through
                            // ACTION_UPDATE_PROGRESS instead.
                            if (isLocalMode && mp != null && mp.isPlaying) {
                                // The check and the update run on the main thread, like a user's
                                // pause, so a pause cannot fall between them. Any exception from
                                // the player is ignored, and the next tick tries again.
                                currentPosition = mp.currentPosition.toLong()
                                // Update session state frequently for accurate progress
                                updatePlaybackState(PlaybackStateCompat.STATE_PLAYING)
                            }
                        } catch (e: Exception) {
                            // Ignore
                        }
                    }
                }
            }, 0, 1000)
        }
    }

    /**
     * Callbacks from lock-screen, headset or system media controls lead into the same handlers as
     * the notification intents. isActive must be true for the session to receive them.
     */
    private fun setupMediaSession() {
        mediaSession = MediaSessionCompat(this, "VideoService").apply {
            setCallback(object : MediaSessionCompat.Callback() {
                override fun onPlay() { handlePlay() }
                override fun onPause() { handlePause() }
                override fun onSkipToNext() { handleNext() }
                override fun onSkipToPrevious() { handlePrev() }
                override fun onSeekTo(pos: Long) { handleSeekTo(pos) }
                override fun onStop() { handleStopAll() }
            })
            isActive = true
        }
    }

    /**
     * In local mode a null player makes start a no-op, and the state is then reported as paused.
     * Online, the session is marked playing at once, before the posted script has run on the
     * view's thread.
     */
    private fun handlePlay() {
        // Jika ini mode lokal, kontrol MediaPlayer
        if (isLocalMode) {
            mediaPlayer?.start()
            updatePlaybackState(if (mediaPlayer != null) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED)
            return
        }
        isSkipping = false
        updatePlaybackState(PlaybackStateCompat.STATE_PLAYING)
        webViewReference?.let { webView ->
            webView.post {
                // Set manualPause = false secara eksplisit sebelum play untuk resume autoplay
                val js = "window.manualPause = false; var v = document.querySelector('video'); if(v) v.play();"
                webView.evaluateJavascript(js, null)
            }
        }
    }

    /**
     * Mirrors handlePlay: the session is marked paused immediately, before the posted page script
     * runs.
     */
    private fun handlePause() {
        // Jika ini mode lokal, kontrol MediaPlayer
        if (isLocalMode) {
            mediaPlayer?.pause()
            updatePlaybackState(PlaybackStateCompat.STATE_PAUSED)
            return
        }
        isSkipping = false // Reset skipping saat user manual pause
        updatePlaybackState(PlaybackStateCompat.STATE_PAUSED)
        webViewReference?.let { webView ->
            webView.post {
                // Set manualPause = true agar Visibility Handler tahu ini pause manual
                val js = "window.manualPause = true; var v = document.querySelector('video'); if(v) v.pause();"
                webView.evaluateJavascript(js, null)
            }
        }
    }

    /**
     * Online, the position and duration are zeroed and the state is set to playing before the page
     * reacts, so the notification drops the old track's progress at once. ACTION_UPDATE_PROGRESS
     * later supplies the new values.
     */
    private fun handleNext() {
        if (isLocalMode) {
            playNextLocalFile()
            return
        }
        // Set flag skipping untuk mencegah pause heartbeat sesaat
        isSkipping = true
        // Removing the pending reset first restarts the 3000 ms window, so after two quick skips
        // the flag stays set until 3000 ms after the second one.
        skipHandler.removeCallbacks(resetSkipFlag)
        skipHandler.postDelayed(resetSkipFlag, 3000)

        // Paksa reset state di Service agar notif langsung berubah jadi "Play"
        currentPosition = 0 
        currentDuration = 0
        updatePlaybackState(PlaybackStateCompat.STATE_PLAYING)
        
        webViewReference?.let { webView ->
            webView.post {
                // Berikan window.manualPause = false agar script visibility tidak menekan pause
                val js = "window.manualPause = false; " +
                         "var btn = document.querySelector('.ytp-next-button, .ytm-next-button, [aria-label=\"Next\"], [aria-label=\"Next video\"]'); " +
                         "if(btn) { btn.click(); } else { " +
                         "var nextLink = document.querySelector('a.compact-media-item:first-of-type, ytm-video-with-context-renderer:first-of-type a'); " +
                         "if(nextLink) nextLink.click(); " +
                         "}"
                // The script clicks the first matching next button. If there is none, it clicks
                // the first item of the related list; if that is also missing, nothing happens.
                webView.evaluateJavascript(js, null)
            }
        }
    }

    /**
     * Resets state the same way as handleNext, but the script falls back to window.history.back()
     * when no previous button exists.
     */
    private fun handlePrev() {
        if (isLocalMode) {
            playPreviousLocalFile()
            return
        }
        // Set flag skipping
        isSkipping = true
        skipHandler.removeCallbacks(resetSkipFlag)
        skipHandler.postDelayed(resetSkipFlag, 3000)

        // Paksa reset state di Service
        currentPosition = 0
        currentDuration = 0
        updatePlaybackState(PlaybackStateCompat.STATE_PLAYING)
        
        webViewReference?.let { webView ->
            webView.post {
                val js = "window.manualPause = false; " +
                         "var btn = document.querySelector('.ytp-prev-button, .ytm-prev-button, [aria-label=\"Previous\"], [aria-label=\"Previous video\"]'); " +
                         "if(btn) btn.click(); else window.history.back();"
                webView.evaluateJavascript(js, null)
            }
        }
    }

    /**
     * pos is in milliseconds. Local mode passes it to MediaPlayer.seekTo as an Int. Online mode
     * converts it to whole seconds, so 90,500 ms seeks to 90 s and the last 500 ms are dropped.
     */
    private fun handleSeekTo(pos: Long) {
        if (isLocalMode) {
            mediaPlayer?.seekTo(pos.toInt())
            currentPosition = pos
            // Keeps the current play or pause state and publishes only the new position.
            updatePlaybackState(currentPlaybackState)
            return
        }
        val seconds = pos / 1000
        val js = "var v = document.querySelector('video'); if(v) v.currentTime = $seconds;"
        webViewReference?.let { webView ->
            webView.post {
                webView.evaluateJavascript(js, null)
            }
        }
    }

    /**
     * Cancels the sleep timer first so it cannot fire later. It then stops whichever player is
     * active and calls stopSelf, which leads to onDestroy releasing the locks and the session.
     */
    private fun handleStopAll() {
        cancelSleepTimer()
        
        if (isLocalMode) {
            mediaPlayer?.stop()
            mediaPlayer?.release()
            // Clearing the field turns later mediaPlayer?. calls into no-ops.
            mediaPlayer = null
        } else {
            // Hentikan audio/video di WebView
            webViewReference?.let { webView ->
                webView.post {
                    val js = "window.manualPause = true; var v = document.querySelector('video'); if(v) v.pause();"
                    webView.evaluateJavascript(js, null)
                }
            }
        }
        stopSelf()
    }

    // --- TIMER LOGIC ---
    private fun startSleepTimer(minutes: Int) {
        // Any running timer is replaced. A value of 0 or less only cancels, so ACTION_SET_TIMER
        // without the extra behaves like ACTION_CANCEL_TIMER.
        cancelSleepTimer()
        if (minutes <= 0) return

        // The 1000L factor makes the result a Long: 30 minutes gives 1,800,000 ms.
        val millis = minutes * 60 * 1000L
        timerRemainingMillis = millis
        isTimerActive = true

        // CountDownTimer delivers onTick and onFinish on the looper of the thread that created it.
        // That is the main thread here, because onStartCommand runs there.
        timerCountdownTimer = object : CountDownTimer(millis, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                timerRemainingMillis = millisUntilFinished
                // Update metadata only on whole minutes or near the end
                if (timerRemainingMillis / 1000 % 60 == 0L || timerRemainingMillis < 5000) {
                    updateMetadata()
                }
                updateNotification()
            }

            // The fields are cleared before handleStopAll. Its cancelSleepTimer then cancels an
            // already finished timer and republishes metadata without the timer text before the
            // service stops.
            override fun onFinish() {
                timerRemainingMillis = 0
                isTimerActive = false
                handleStopAll()
            }
        }.start()
        
        updateMetadata()
        updateNotification()
    }

    /**
     * Works with no timer running, and every call still republishes both metadata and the
     * notification.
     */
    private fun cancelSleepTimer() {
        timerCountdownTimer?.cancel()
        timerCountdownTimer = null
        timerRemainingMillis = 0
        isTimerActive = false
        updateMetadata()
        updateNotification()
    }

    /**
     * Publishes the title, the duration and the album art. The artist field carries either the
     * sleep-timer countdown or a fixed credit line.
     */
    private fun updateMetadata() {
        val timerInfo = if (timerRemainingMillis > 0) {
            val secs = (timerRemainingMillis / 1000) % 60
            // From 60,000 ms the minutes are rounded up: 125,000 ms gives "3 menit", 120,000 ms
            // "2 menit". Below that, seconds are shown: 45,000 ms gives "45 detik".
            if (timerRemainingMillis >= 60000) "Sleep timer: ${(timerRemainingMillis + 59999) / 60000} menit" else "Sleep timer: ${secs} detik"
        } else {
            "YTku by @sample_author"
        }

        val builder = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, videoTitle)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, timerInfo)
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, currentDuration)
        
        // Art larger than 500 px on either side is scaled so its longer side becomes 500 and the
        // aspect ratio is kept. For example, 1280x720 gives ratio 1.778 and so 500x281; 720x1280
        // gives ratio 0.5625 and so 281x500. If scaling fails, the full-size bitmap is used.
        var bitmapToUse = currentThumbnail
        if (bitmapToUse != null) {
            try {
                if (bitmapToUse.width > 500 || bitmapToUse.height > 500) {
                    val ratio = bitmapToUse.width.toFloat() / bitmapToUse.height.toFloat()
                    val newWidth = if (ratio > 1) 500 else (500 * ratio).toInt()
                    val newHeight = if (ratio > 1) (500 / ratio).toInt() else 500
                    bitmapToUse = Bitmap.createScaledBitmap(bitmapToUse, newWidth, newHeight, true)
                }
            } catch (e: Exception) {
            }
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmapToUse)
        }
        
        mediaSession.setMetadata(builder.build())
    }

    /**
     * Records the state in currentPlaybackState, which progress updates and createNotification
     * reuse. It publishes the state with currentPosition at speed 1.0, so controllers can advance
     * the position themselves between updates. The action mask is the same for every state, and
     * each call ends by rebuilding the notification.
     */
    private fun updatePlaybackState(state: Int) {
        currentPlaybackState = state
        val stateBuilder = PlaybackStateCompat.Builder()
            .setActions(
                PlaybackStateCompat.ACTION_PLAY or
                PlaybackStateCompat.ACTION_PAUSE or
                PlaybackStateCompat.ACTION_PLAY_PAUSE or
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                PlaybackStateCompat.ACTION_SEEK_TO or
                PlaybackStateCompat.ACTION_STOP
            )
            .setState(state, currentPosition, 1.0f)
        mediaSession.setPlaybackState(stateBuilder.build())
        
        // Update UI Notifikasi setelah state berubah
        updateNotification()
    }

    /**
     * With a null intent, as after a START_STICKY restart, only the notification is refreshed.
     * Otherwise the action is dispatched, and unknown actions fall through to the final refresh.
     * An exception from any branch is logged, and the notification is still refreshed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent == null) {
            updateNotification()
            return START_STICKY
        }
        
        try {
            when (intent.action) {
                ACTION_PLAY -> handlePlay()
                ACTION_PAUSE -> handlePause()
            ACTION_NEXT -> handleNext()
            ACTION_PREV -> handlePrev()
            ACTION_STOP -> handleStopAll()
            ACTION_PLAY_LOCAL -> {
                val path = intent.getStringExtra(EXTRA_FILE_PATH)
                // An intent without a path is ignored.
                if (path != null) {
                    playLocalFile(path)
                }
            }
            ACTION_SET_TIMER -> {
                val mins = intent.getIntExtra(EXTRA_TIMER_MINUTES, 0)
                startSleepTimer(mins)
            }
            ACTION_CANCEL_TIMER -> {
                cancelSleepTimer()
            }
            ACTION_STOP_LOCAL -> {
                // Acts only in local mode. The player is released without stop, the title saved in
                // lastOnlineTitle comes back, and duration, position, path and art are cleared.
                // The state is published as paused before ACTION_LOCAL_STOPPED is broadcast.
                if (isLocalMode) {
                    mediaPlayer?.release()
                    mediaPlayer = null
                    isLocalMode = false
                    
                    // Restore online state info
                    videoTitle = lastOnlineTitle
                    currentDuration = 0
                    currentPosition = 0
                    currentFilePath = null
                    currentThumbnail = null
                    currentThumbnailUrl = null
                    
                    updateMetadata()
                    updatePlaybackState(PlaybackStateCompat.STATE_PAUSED)

                    // Beritahu UI untuk restore OnlineControls
                    val stopLocalIntent = Intent(ACTION_LOCAL_STOPPED)
                    sendBroadcast(stopLocalIntent)
                }
            }
            // The page flags are always recorded, but the playback state changes only online.
            // There are three cases: playing gives STATE_PLAYING; paused with isManualPause gives
            // STATE_PAUSED; paused without it still gives STATE_PLAYING, so the notification keeps
            // its Pause button.
            ACTION_UPDATE_STATE -> {
                val isPlaying = intent.getBooleanExtra(EXTRA_IS_PLAYING, true)
                val isManualPause = intent.getBooleanExtra(EXTRA_IS_MANUAL_PAUSE, false)
                isOnWatchPage = intent.getBooleanExtra(EXTRA_IS_WATCH_PAGE, isOnWatchPage)
                isInPip = intent.getBooleanExtra(EXTRA_IS_PIP, isInPip)
                
                if (!isLocalMode) {
                    if (isPlaying) {
                        isSkipping = false
                        updatePlaybackState(PlaybackStateCompat.STATE_PLAYING)
                    } else if (isManualPause) {
                        isSkipping = false
                        updatePlaybackState(PlaybackStateCompat.STATE_PAUSED)
                    } else {
                        updatePlaybackState(PlaybackStateCompat.STATE_PLAYING)
                    }
                }
            }
            ACTION_UPDATE_TITLE -> {
                // A missing title falls back to the same default as videoTitle. lastOnlineTitle
                // updates even in local mode, but the visible title and art change only online. A
                // new thumbnail is fetched only when the URL differs from currentThumbnailUrl, and
                // a null URL keeps the current art.
                val title = intent.getStringExtra(EXTRA_TITLE) ?: "Memuat..."
                val thumbUrl = intent.getStringExtra(EXTRA_THUMBNAIL_URL)
                lastOnlineTitle = title
                
                if (!isLocalMode) {
                    videoTitle = title
                    if (thumbUrl != null && thumbUrl != currentThumbnailUrl) {
                        downloadThumbnail(thumbUrl)
                    }
                    updateMetadata()
                }
            }
            // Ignored in local mode, where the progress timer reads the position from mediaPlayer.
            // Both values default to 0 when absent.
            ACTION_UPDATE_PROGRESS -> {
                 if (!isLocalMode) {
                      currentDuration = intent.getLongExtra(EXTRA_DURATION, 0)
                      currentPosition = intent.getLongExtra(EXTRA_POSITION, 0)
                      
                      updateMetadata()
                      updatePlaybackState(currentPlaybackState) // Tetap pertahankan play/pause state saat progress update
                 }
            }
        }
        } catch (e: Exception) {
            Log.e(TAG, "Error in onStartCommand for action: ${intent.action}", e)
        }
        
        // Runs for every non-null intent, including after branches that already refreshed it, so
        // the foreground decision is re-evaluated on each start.
        updateNotification()
        return START_STICKY
    }

    /**
     * The URL is stored before the thread starts. A second request for the same URL is therefore
     * skipped, and an older download that finishes later sees a mismatch and is dropped. The
     * previous art stays until the new bitmap arrives, and a failure is logged and leaves the art
     * unchanged.
     */
    private fun downloadThumbnail(urlString: String) {
        currentThumbnailUrl = urlString
        Thread {
            try {
                val url = URL(urlString)
                val connection = url.openConnection()
                connection.doInput = true
                connection.connect()
                // decodeStream returns null for data it cannot decode. The stream is closed once
                // read, and the field is written on the main looper, only while this URL is current.
                val bitmap = connection.getInputStream().use { BitmapFactory.decodeStream(it) }
                
                // Metadata and the notification are refreshed even when the result is dropped.
                Handler(Looper.getMainLooper()).post {
                    if (urlString == currentThumbnailUrl) currentThumbnail = bitmap
                    updateMetadata()
                    updateNotification()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to download thumbnail: $urlString", e)
            }
        }.start()
    }

    /**
     * Runs on its own thread, and the retriever is released in finally whether extraction succeeds
     * or fails.
     */
    private fun extractLocalThumbnail(path: String) {
        Thread {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(path)
                
                // 1. Try to get embedded album art (for MP3, etc.)
                val art = retriever.embeddedPicture
                // Embedded art takes precedence, but decodeByteArray can still return null, and
                // then nothing is posted. getFrameAtTime takes microseconds, so 1000000 asks for
                // the sync frame nearest 1 s.
                val resultBitmap: Bitmap? = if (art != null) {
                    BitmapFactory.decodeByteArray(art, 0, art.size)
                } else {
                    // 2. Fallback: Get a frame from the video (at 1 second)
                    retriever.getFrameAtTime(1000000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                }

                if (resultBitmap != null) {
                    Handler(Looper.getMainLooper()).post {
                        // Art that arrives after a skip belongs to an earlier file and is dropped.
                        if (path == currentFilePath) currentThumbnail = resultBitmap
                        updateMetadata()
                        updateNotification()
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to extract local thumbnail", e)
            } finally {
                retriever.release()
            }
        }.start()
    }

    /**
     * The steps run in this order: the page is paused, and local mode and currentFilePath are set
     * before the thumbnail thread starts, so its path check matches. The art is cleared so the
     * previous file's image does not linger.
     */
    private fun playLocalFile(path: String) {
        // Pause WebView agar audio/video online berhenti saat memutar lokal
        webViewReference?.let { webView ->
            webView.post {
                val js = "window.manualPause = true; var v = document.querySelector('video'); if(v) v.pause();"
                webView.evaluateJavascript(js, null)
            }
        }
        isLocalMode = true
        currentFilePath = path
        currentThumbnail = null
        currentThumbnailUrl = null
        extractLocalThumbnail(path)
        
        // The old player is stopped and released before the new one is created, so two local
        // players do not play at once.
        mediaPlayer?.let {
            it.stop()
            it.release()
        }
        mediaPlayer = null
        
        val file = File(path)
        // The file name, extension included, becomes the title.
        videoTitle = file.name

        try {
            // MediaPlayer.create returns null on failure. The safe calls then leave the duration
            // at 0 and skip start, the state is reported as paused, and the track-changed
            // broadcast is still sent.
            mediaPlayer = MediaPlayer.create(this, Uri.fromFile(file))
            currentDuration = mediaPlayer?.duration?.toLong() ?: 0
            updateMetadata()
            
            // Handle completion for auto-next
            mediaPlayer?.setOnCompletionListener {
                // Completion advances to the next file, so playback walks the folder until
                // playNextLocalFile reaches the end and pauses.
                playNextLocalFile()
            }

            mediaPlayer?.start()
            updatePlaybackState(if (mediaPlayer != null) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED)
            
        } catch (e: Exception) {
            Log.e(TAG, "Error playing local file", e)
        }

        // Beritahu UI bahwa track berganti
        val trackChangedIntent = Intent(ACTION_TRACK_CHANGED).apply {
            putExtra(EXTRA_FILE_PATH, path)
        }
        sendBroadcast(trackChangedIntent)
    }

    /**
     * Lists .mp4, .mp3, .mkv and .webm files in the current folder, matching the extension
     * case-insensitively and sorting newest first by lastModified, so "next" is the next older
     * file. If the current file is last or no longer listed, the player pauses. A missing parent
     * or a null listing returns with no change.
     */
    private fun playNextLocalFile() {
        val currentFile = currentFilePath ?: return
        val file = File(currentFile)
        val parentFolder = file.parentFile ?: return
        val files = parentFolder.listFiles { _, n -> 
            n.lowercase().let { it.endsWith(".mp4") || it.endsWith(".mp3") || it.endsWith(".mkv") || it.endsWith(".webm") }
        }?.toList()?.sortedByDescending { it.lastModified() } ?: return

        val currentIndex = files.indexOfFirst { it.absolutePath == currentFile }
        if (currentIndex != -1 && currentIndex < files.size - 1) {
            val nextFile = files[currentIndex + 1]
            playLocalFile(nextFile.absolutePath)
        } else {
            // End of the list: pause the player and mark as paused
            mediaPlayer?.pause()
            updatePlaybackState(PlaybackStateCompat.STATE_PAUSED)
        }
    }

    /**
     * Uses the same listing as playNextLocalFile, so "previous" is the next newer file. At the
     * newest file, or when the current file is not found, nothing happens.
     */
    private fun playPreviousLocalFile() {
        val currentFile = currentFilePath ?: return
        val file = File(currentFile)
        val parentFolder = file.parentFile ?: return
        val files = parentFolder.listFiles { _, n -> 
            n.lowercase().let { it.endsWith(".mp4") || it.endsWith(".mp3") || it.endsWith(".mkv") || it.endsWith(".webm") }
        }?.toList()?.sortedByDescending { it.lastModified() } ?: return

        val currentIndex = files.indexOfFirst { it.absolutePath == currentFile }
        if (currentIndex > 0) {
            val prevFile = files[currentIndex - 1]
            playLocalFile(prevFile.absolutePath)
        }
    }

    /**
     * When the notification should show, the first call promotes the service with startForeground,
     * and later calls only update it through notify. When it should not show, a foreground service
     * is demoted and its notification removed. Exceptions are logged, and isForeground keeps its
     * old value.
     */
    private fun updateNotification() {
        try {
            // Hanya tampilkan notifikasi foreground jika:
            // 1. Toggle 'background_playback' di Settings aktif (ON)
            // 2. Kita sedang di halaman watch video YouTube ATAU sedang mode Lokal
            // 3. Kita TIDAK sedang di Picture-in-Picture
            
            val prefs = applicationContext.getSharedPreferences("YTkuPrefs", Context.MODE_PRIVATE)
            val isBackgroundToggleOn = prefs.getBoolean("background_playback", true)
            
            // Example: toggle on, not in PiP, and online but not on a watch page gives false, so
            // the notification is hidden.
            val shouldShowNotification = isBackgroundToggleOn && !isInPip && (isLocalMode || isOnWatchPage)
            
            if (shouldShowNotification) {
                val notification = createNotification(currentPlaybackState)
                if (!isForeground) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // From Android 10 on, the foreground type is passed explicitly as media
                        // playback.
                        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
                    } else {
                        startForeground(NOTIFICATION_ID, notification)
                    }
                    isForeground = true
                } else {
                    val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                    manager.notify(NOTIFICATION_ID, notification)
                }
            } else {
                if (isForeground) {
                    // Passing true also removes the notification.
                    stopForeground(true)
                    isForeground = false
                } else if (isBackgroundToggleOn) {
                    // Bahkan jika tidak foreground, kita perlu memanggil startForeground 
                    // lalu stopForeground segera jika onStartCommand yang memicunya.
                    startForeground(NOTIFICATION_ID, createNotification(currentPlaybackState))
                    stopForeground(true)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to update notification", e)
        }
    }

    /**
     * Builds the notification from the current fields and the given state. Each button is a
     * PendingIntent back into onStartCommand with its own request code: 1 pause, 2 play, 3 stop, 4
     * prev and 5 next, with 6 for the timer broadcast.
     */
    private fun createNotification(state: Int): Notification {
        val intent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        // Actions
        val prevIntent = Intent(this, VideoService::class.java).apply { action = ACTION_PREV }
        val prevPendingIntent = PendingIntent.getService(this, 4, prevIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        // Skipping and buffering states count as playing, so they also show the Pause button.
        val isPlaying = state == PlaybackStateCompat.STATE_PLAYING || 
                        state == PlaybackStateCompat.STATE_SKIPPING_TO_NEXT ||
                        state == PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS ||
                        state == PlaybackStateCompat.STATE_BUFFERING

        val playPauseAction = if (isPlaying) {
            val pauseIntent = Intent(this, VideoService::class.java).apply { action = ACTION_PAUSE }
            val pausePendingIntent = PendingIntent.getService(this, 1, pauseIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            NotificationCompat.Action(android.R.drawable.ic_media_pause, "Pause", pausePendingIntent)
        } else {
            val playIntent = Intent(this, VideoService::class.java).apply { action = ACTION_PLAY }
            val playPendingIntent = PendingIntent.getService(this, 2, playIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            NotificationCompat.Action(android.R.drawable.ic_media_play, "Play", playPendingIntent)
        }

        val nextIntent = Intent(this, VideoService::class.java).apply { action = ACTION_NEXT }
        val nextPendingIntent = PendingIntent.getService(this, 5, nextIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        val stopIntent = Intent(this, VideoService::class.java).apply { action = ACTION_STOP }
        val stopPendingIntent = PendingIntent.getService(this, 3, stopIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        // Timer Cancel Action via SleepTimerReceiver
        val cancelTimerIntent = Intent(this, SleepTimerReceiver::class.java).apply { action = ACTION_CANCEL_TIMER }
        val cancelTimerPendingIntent = PendingIntent.getBroadcast(this, 6, cancelTimerIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        // Actions are indexed in the order they are added: 0 Prev, 1 Play or Pause, 2 Next, 3
        // Stop, and 4 Cancel Timer while a timer runs. The compact view shows indices 1, 2 and 3,
        // and the notification is ongoing only while playing.
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(videoTitle)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setLargeIcon(currentThumbnail)
            .setContentIntent(pendingIntent)
            .setOngoing(isPlaying)
            // Tambahkan semua aksi langsung di notifikasi, termasuk Stop
            .addAction(android.R.drawable.ic_media_previous, "Prev", prevPendingIntent)
            .addAction(playPauseAction)
            .addAction(android.R.drawable.ic_media_next, "Next", nextPendingIntent)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", stopPendingIntent)
            .setStyle(androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(mediaSession.sessionToken)
                .setShowActionsInCompactView(1, 2, 3))
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)

        // Customize text & timer display
        if (timerRemainingMillis > 0) {
            // Whole minutes and seconds of the remaining time, so 125,000 ms gives 02:05; the same
            // text goes into both the content text and the sub text.
            val minutes = (timerRemainingMillis / 1000) / 60
            val seconds = (timerRemainingMillis / 1000) % 60
            val timeStr = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds)
            val status = "Sleep timer aktif ($timeStr tersisa)"
            builder.setContentText(status)
            builder.setSubText(status) // Pastikan selalu tampil di notif bar
            builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Cancel Timer", cancelTimerPendingIntent)
        } else {
            builder.setContentText(if (isLocalMode) "Memutar Koleksi Offline" else "YTku Background Play")
            // Clearing the sub text keeps a finished timer's text from staying visible.
            builder.setSubText(null)
        }

        return builder.build()
    }

    private fun createNotificationChannel() {
        // Low importance keeps the channel silent. Creating it again with the same id on each
        // onCreate does not add a second channel.
        val serviceChannel = NotificationChannel(
            CHANNEL_ID, "YTku Service", NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java).createNotificationChannel(serviceChannel)
    }

    override fun onDestroy() {
        // cancelSleepTimer runs first because it still publishes through mediaSession, which is
        // released last. Each lock is released only if still held: the wake lock may already have
        // timed out, and releasing an unheld lock throws.
        try {
            cancelSleepTimer()
            progressTimer?.cancel()
            if (wakeLock?.isHeld == true) wakeLock?.release()
            if (wifiLock?.isHeld == true) wifiLock?.release()
            mediaPlayer?.release()
            mediaPlayer = null
            mediaSession.release()
        } catch (e: Exception) {
            Log.e(TAG, "Error in onDestroy", e)
        }
        super.onDestroy()
    }

    /**
     * Binding is not supported; clients reach the service only through intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
