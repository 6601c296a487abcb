/*
 * Builds one WebView as the whole screen, with scripts and DOM storage on, and publishes it
 * through a static VideoService field. It then loads the home page and starts VideoService, so the
 * service can run scripts against that same view. The field is set before startService, so the
 * service's first command already finds the view.
 */
package com.example.ytku

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The screen that owns the WebView: it shows the page that VideoService's scripts drive, shares
 * the WebView as VideoService.webViewReference and starts the service.
 */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // The service's Play and Next are scripts, not touches.
            settings.mediaPlaybackRequiresUserGesture = false
            // Links open inside the WebView, not in a browser.
            webViewClient = WebViewClient()
        }
        setContentView(webView)
        VideoService.webViewReference = webView
        webView.loadUrl(HOME_URL)
        startService(Intent(this, VideoService::class.java))
    }

    companion object {
        /**
         * MainActivityTest reads this to check which page was loaded.
         */
        const val HOME_URL = "https://m.youtube.com/"
    }
}
