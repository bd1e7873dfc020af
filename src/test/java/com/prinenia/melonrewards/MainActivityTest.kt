/*
 * Robolectric tests that launch MainActivity through the app's launcher intent and check the
 * WebView's settings, link routing, token callback handling, load-error fallback and back
 * navigation. JUnit makes a new instance for each test, so every test gets a freshly set-up
 * activity. The helpers build fake requests and feed them straight to the client the activity
 * installed, without doing any real network loading.
 */
package com.prinenia.melonrewards

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import java.lang.reflect.Proxy
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    private val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    /**
     * The test expects the WebView to be the first child of the content view.
     */
    private val web = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    private val shadow = shadowOf(web)

    /**
     * A dynamic proxy stands in for WebResourceRequest: getUrl returns the parsed URL, and any
     * other method returns main, which is what isForMainFrame reports.
     */
    private fun req(url: String, main: Boolean = true) = Proxy.newProxyInstance(app.classLoader, arrayOf(WebResourceRequest::class.java)) { _, m, _ ->
        if (m.name == "getUrl") Uri.parse(url) else main } as WebResourceRequest
    private fun go(url: String) = shadow.webViewClient.shouldOverrideUrlLoading(web, req(url))
    /**
     * The error code -2 equals WebViewClient.ERROR_HOST_LOOKUP.
     */
    private fun fail(main: Boolean) = shadow.webViewClient.onReceivedError(web, req("https://portal.example/app.html", main),
        object : WebResourceError() { override fun getErrorCode() = -2; override fun getDescription() = "offline" })

    @Test fun launch() {
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        assertEquals("https://portal.example/app.html", shadow.lastLoadedUrl)
        val s = web.settings
        assertTrue(s.javaScriptEnabled && s.domStorageEnabled && s.allowFileAccess && s.allowContentAccess && !s.supportZoom())
        assertEquals(listOf(WebSettings.MIXED_CONTENT_NEVER_ALLOW, 100, WebSettings.LOAD_DEFAULT, View.LAYER_TYPE_HARDWARE),
            listOf(s.mixedContentMode, s.textZoom, s.cacheMode, web.layerType))
    }

    @Test fun linkRouting() {
        // A false result means the WebView loads the URL itself. a.google.com stays inside, but
        // evilgoogle.com is sent to an external VIEW intent.
        for (u in listOf("file:///a.html", "https://portal-api.example/", "https://google.com/", "https://a.google.com/",
            "https://challenges.cloudflare.com/")) assertFalse(u, go(u))
        assertTrue(go("https://evilgoogle.com/p"))
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals("android.intent.action.VIEW https://evilgoogle.com/p", sent.action + " " + sent.dataString)
        // With this setting, an intent that no activity resolves is not started, and the test then
        // expects false.
        shadowOf(app).checkActivities(true)
        assertFalse(go("https://other.example/"))
    }

    @Test fun portalCallback() {
        // The token is taken from either the fragment or the query, kept percent-encoded, and
        // every other parameter is dropped.
        for ((url, tok) in listOf("#token=abc&x=1" to "abc", "?token=q%20r" to "q%20r", "?token=zz#state=1" to "zz")) {
            assertTrue(go("https://portal.example/cb$url"))
            assertEquals("https://portal.example/app.html?token=$tok", shadow.lastLoadedUrl)
        }
        // An empty token is not intercepted, so the last loaded URL stays the previous one.
        assertFalse(go("https://portal.example/cb?token="))
        assertEquals("https://portal.example/app.html?token=zz", shadow.lastLoadedUrl)
    }

    @Test fun loadErrorFallback() {
        // A subframe error leaves the page alone, while a main-frame error loads the bundled
        // asset, which links back to the portal.
        fail(false)
        assertEquals("https://portal.example/app.html", shadow.lastLoadedUrl)
        fail(true)
        assertEquals("file:///android_asset/index.html", shadow.lastLoadedUrl)
        assertTrue(activity.assets.open("index.html").reader().readText().contains("href=\"https://portal.example/app.html\""))
        web.loadUrl("https://portal.example/app.html")
        // After the portal page is loaded again, a second main-frame error does not repeat the
        // fallback.
        fail(true)
        assertEquals("https://portal.example/app.html", shadow.lastLoadedUrl)
    }

    @Test fun back() {
        shadow.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadow.goBackInvocations)
        assertFalse(activity.isFinishing)
        shadow.setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
