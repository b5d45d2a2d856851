/*
 * Tests MainActivity under Robolectric. Each test instance launches it with the query ?from=tv and
 * takes its WebView, WebViewClient and page bridge through the helpers in Start.kt. Tests then
 * call the client or the bridge directly and read shadow state such as the last loaded URL, the
 * last evaluated script or the next started activity. A local HTTP server on a free port acts as
 * the upstream that the client proxies to, and it keeps the headers of the latest request it got
 * in seen.
 */
package app.calralor.web

import android.app.UiModeManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Insets
import android.view.KeyEvent
import android.view.View
import android.view.WindowInsets
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowUIModeManager

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val controller = launch("?from=tv")
    private val activity = controller.get()
    private val web = webView(activity)
    private val client = web.webViewClient
    private val bridge = bridge(web)

    // A local server for the proxy: /hop/N redirects N times, /missing is a 404, the rest is 200.
    private var seen = mapOf<String, List<String>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            seen = exchange.requestHeaders
            // /hop/6 yields 6 and answers with a 302 to /hop/5; any path without that prefix
            // yields null and gets the plain body.
            val hops = exchange.requestURI.path.removePrefix("/hop/").toIntOrNull()
            val body = if (exchange.requestURI.path == "/missing") "missing" else "ok"
            exchange.responseHeaders.apply {
                add("Content-Type", "text/plain; charset=utf-8")
                // Sent so the proxy test can check that the credentials header is dropped while
                // X-Served is kept.
                add("Access-Control-Allow-Credentials", "true")
                add("X-Served", "yes")
            }
            if (hops != null && hops > 0) {
                exchange.responseHeaders.add("Location", "/hop/${hops - 1}")
                exchange.sendResponseHeaders(302, -1)
            } else {
                // A length of 0 makes the server send the body chunked, so upstream carries
                // Transfer-Encoding, which the proxy test expects to be dropped.
                exchange.sendResponseHeaders(if (body == "ok") 200 else 404, 0)
                exchange.responseBody.write(body.toByteArray())
            }
            exchange.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @After
    fun stop() = server.stop(0)

    private fun js() = shadowOf(web).lastEvaluatedJavascript

    private fun intercept(url: String, headers: Map<String, String> = emptyMap()) =
        client.shouldInterceptRequest(web, request(url, headers))

    @Test
    fun launchLoadsIndexWithQueryFromAssetsEdgeToEdge() {
        val url = shadowOf(web).lastLoadedUrl
        assertEquals("https://appassets.androidplatform.net/index.html?from=tv", url)
        val page = intercept(url)!!
        assertEquals("text/html", page.mimeType)
        assertTrue("<title>CalraLor</title>" in page.data.reader().readText())

        // Edge to edge: the container is padded by the system bars and the keyboard.
        val container = web.parent as FrameLayout
        // The bars give 24 at the top and 48 at the bottom, and the keyboard 300 at the bottom.
        // The expected bottom is 300, not 348, so the keyboard's inset is not added to the bars'.
        container.dispatchApplyWindowInsets(
            WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300))
                .build(),
        )
        assertEquals(listOf(24, 300), listOf(container.paddingTop, container.paddingBottom))

        // A query without '?' is dropped; a recreation restores the WebView instead of loading.
        assertEquals("https://appassets.androidplatform.net/index.html", shadowOf(webView(launch("from=tv").get())).lastLoadedUrl)
        assertNull(shadowOf(webView(controller.recreate().get())).lastLoadedUrl)
    }

    @Test
    fun proxyRelaysHeadersFollowsRedirectsAndReplacesCors() {
        // Six redirects are followed down to /hop/0 and its 200, while /hop/7 in the next test is
        // one too many. Of the request headers, X-Token is relayed while Origin and
        // Accept-Encoding are not.
        val response = intercept("$base/hop/6", mapOf("X-Token" to "t", "Origin" to "o", "Accept-Encoding" to "gzip"))!!
        // seen holds the last hop's request; its keys are lowercased so they compare without
        // regard to case.
        val sent = seen.keys.map { it.lowercase() }
        assertTrue("x-token" in sent && "origin" !in sent && "accept-encoding" !in sent)
        assertEquals(200, response.statusCode)
        // The upstream Content-Type text/plain; charset=utf-8 is split into the MIME type and the
        // encoding.
        assertEquals("text/plain", response.mimeType)
        assertEquals("utf-8", response.encoding)
        assertEquals("ok", response.data.reader().readText())
        val headers = response.responseHeaders.mapKeys { it.key.lowercase() }
        // Allow-Origin comes back as * whatever the upstream sent.
        assertEquals("*", headers["access-control-allow-origin"])
        assertEquals("yes", headers["x-served"])
        assertFalse("transfer-encoding" in headers || "access-control-allow-credentials" in headers)
    }

    @Test
    fun proxyPassesErrorStatusesAndAnswersFailuresWith502() {
        val missing = intercept("$base/missing")!!
        assertEquals(404 to "missing", missing.statusCode to missing.data.reader().readText())
        val loop = intercept("$base/hop/7")!!
        assertEquals(502 to "Trop de redirections", loop.statusCode to loop.data.reader().readText())
        // Takes a free port and closes it at once, so the connection is refused and the proxy
        // answers 502.
        val closed = ServerSocket(0).use { it.localPort }
        val down = intercept("http://127.0.0.1:$closed/")!!
        assertEquals(502, down.statusCode)
        assertTrue(down.data.reader().readText().isNotBlank())
    }

    @Test
    fun imagesOwnHostsAndOtherMethodsAreLeftToTheWebView() {
        // Null means the WebView loads the request itself. That holds for image requests
        // recognized by their Accept header, for the app's own host, and for any method other than
        // GET.
        assertNull(intercept("$base/a.png", mapOf("Accept" to "image/webp,*/*")))
        assertNull(intercept("https://calralor.app/api"))
        assertNull(client.shouldInterceptRequest(web, request("$base/post", method = "POST")))
    }

    @Test
    fun externalMainFrameLinksOpenInTheBrowser() {
        // True means handled: an external main-frame link starts an ACTION_VIEW activity, while
        // asset pages and sub-frames stay in the WebView and start nothing.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/page")))
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://appassets.androidplatform.net/a.html")))
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://example.org/frame", mainFrame = false)))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun remoteKeysReachThePageAsDomKeys() {
        // Left maps to key code 37, media pause to 19 and back to 27; an unmapped key such as A
        // evaluates no script, which leaves js() unchanged.
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)))
        assertTrue("'keydown'" in js() && "return 37" in js() && "repeat:false" in js())
        // A repeat count of 1 makes the event a repeat, which reaches the page as repeat:true.
        activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE), 1, 1))
        assertTrue("return 19" in js() && "repeat:true" in js())
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue("'keyup'" in js() && "return 27" in js())
        val last = js()
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A))
        assertEquals(last, js())
    }

    @Test
    fun bridgeAnswersThePage() {
        ShadowBuild.setManufacturer("google")
        ShadowBuild.setModel("Chromecast")
        // isTelevision is false outside television mode. The model joins manufacturer and model
        // with the manufacturer capitalized, so google and Chromecast give Google Chromecast.
        assertEquals(listOf("false", "0.1.9", "stable", "Google Chromecast"),
            listOf(bridge.isTelevision().toString(), bridge.appVersion(), bridge.releaseChannel(), bridge.model()))
        bridge.showKeyboard()
        assertTrue(shadowOf(activity.getSystemService(InputMethodManager::class.java)).isSoftInputVisible)
        bridge.exit()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pauseStopsVideosAndResumeFocusesThePage() {
        controller.pause()
        // Pausing runs a script that touches videos and pauses the WebView; resuming dispatches a
        // focus event to the page.
        assertTrue("video" in js() && shadowOf(web).wasOnPauseCalled())
        controller.resume()
        assertEquals("window.dispatchEvent(new Event('focus'))", js())
        assertTrue(shadowOf(web).wasOnResumeCalled())
    }

    @Test
    fun televisionIsLandscapeWithoutEdgeToEdge() {
        val modes = RuntimeEnvironment.getApplication().getSystemService(UiModeManager::class.java)
        // The UI mode is set before launching a second activity, which then asks for landscape and
        // puts the WebView straight into the content view.
        Shadow.extract<ShadowUIModeManager>(modes).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        val tv = launch().get()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, tv.requestedOrientation)
        assertEquals(android.R.id.content, (webView(tv).parent as View).id)
        assertTrue(bridge(webView(tv)).isTelevision())
    }
}
