/*
 * Hosts a full-screen WebView that opens the remote app page, keeps allowed hosts and local files
 * inside it, and hands other links to external apps. Portal callback URLs carrying a token are
 * turned into an app page load with the token in an encoded query. The first main-frame load error
 * swaps in a bundled asset page, tracked by a flag. Back presses step through WebView history
 * before leaving.
 */
package com.prinenia.melonrewards

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

class MainActivity : Activity() {

    private lateinit var webView: WebView
    /**
     * Set on the first main-frame error so the bundled page is loaded at most once and a failing
     * fallback cannot loop.
     */
    private var fellBack = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        setContentView(webView)
        with(webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setSupportZoom(false)
            textZoom = 100
            cacheMode = WebSettings.LOAD_DEFAULT
        }
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
                val u = req.url.toString()
                val host = req.url.host ?: ""
                // pass a token from the callback URL (fragment first, else query) on to the app page
                if (host == "portal.example" && u.contains("token=")) {
                    val frag = req.url.fragment
                    // The fragment is used when it holds a token; else the query parameter is
                    // read, e.g. fragment "token=abc&x=1" gives "abc".
                    val tok = frag?.takeIf { "token=" in it }?.substringAfter("token=")?.substringBefore("&")
                        ?: req.url.getQueryParameter("token")
                    if (!tok.isNullOrEmpty()) {
                        v.loadUrl("https://portal.example/app.html?token=" + Uri.encode(tok))
                        return true
                    }
                }
                // keep these pages inside the WebView; anything else goes to an external app
                val ok = u.startsWith("file://") || host == "portal.example" ||
                    host == "portal-api.example" || host == "google.com" || host.endsWith(".google.com") || host == "challenges.cloudflare.com"
                // Returning false lets the WebView load the URL itself.
                if (ok) return false
                // True marks the URL as handled by another app; if starting the activity throws,
                // false lets the WebView try the load.
                return try { startActivity(Intent(Intent.ACTION_VIEW, req.url)); true } catch (e: Exception) { false }
            }
            override fun onReceivedError(v: WebView, req: WebResourceRequest, err: WebResourceError) {
                if (req.isForMainFrame && !fellBack) { fellBack = true; v.loadUrl("file:///android_asset/index.html") }
            }
        }
        webView.loadUrl("https://portal.example/app.html")
    }

    @Deprecated("system back")
    override fun onBackPressed() {
        if (::webView.isInitialized && webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }
}
