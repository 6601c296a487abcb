/*
 * Starts MainActivity under Robolectric and follows its hand-off to VideoService. It checks the
 * title and manifest theme, that the WebView filling the content view is the very object in
 * VideoService.webViewReference, the loaded home page and the service start intent. It then runs
 * that intent, with a pause action added, through a created service. The pause script must reach
 * the shared WebView, with no error logged under the VideoService tag.
 */
package com.example.ytku

import android.content.Intent
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsThePageSharesTheWebViewAndStartsTheService() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("YTku", activity.title)
        assertEquals(R.style.Theme_YTku, activity.packageManager.getActivityInfo(activity.componentName, 0).themeResource)

        // setContentView put the WebView as the first child of the content frame.
        val webView = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        assertSame(webView, VideoService.webViewReference)
        assertTrue(VideoService.webViewReference!!.settings.javaScriptEnabled)
        assertEquals(MainActivity.HOME_URL, shadowOf(VideoService.webViewReference).lastLoadedUrl)

        val started = shadowOf(activity).nextStartedService
        assertEquals(VideoService::class.java.name, started.component?.className)
        // Robolectric only records the started intent, so the test builds the service itself and
        // delivers a copy with ACTION_PAUSE set.
        Robolectric.buildService(VideoService::class.java, Intent(started).setAction(VideoService.ACTION_PAUSE))
            .create().startCommand(0, 1)
        // The script is checked only after the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(VideoService.webViewReference).lastEvaluatedJavascript.contains("window.manualPause = true"))
        assertTrue(ShadowLog.getLogsForTag("VideoService").none { it.type == Log.ERROR })
    }
}
