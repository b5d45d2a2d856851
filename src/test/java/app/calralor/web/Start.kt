package app.calralor.web

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: runs MainActivity as a launcher would, with the extra `query` given as -Dquery, then
 * serves the URL that its WebView loaded through the activity's own WebViewClient. Not part of
 * the default test run: `mvn -q test -Dtest=Start -Dquery='?from=tv'`.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = launch(System.getProperty("query")).get()
        val web = webView(activity)
        val url = shadowOf(web).lastLoadedUrl
        val response = web.webViewClient.shouldInterceptRequest(web, request(url))!!
        val page = response.data.reader().readText()
        println(url)
        // The WebView answers 200 for an intercepted response that gives no status.
        println("status ${response.statusCode.takeIf { it != 0 } ?: 200}")
        println("title ${Regex("<title>(.*)</title>").find(page)?.groupValues?.get(1)}")
    }
}

fun launch(query: String? = null) =
    Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).putExtra("query", query))
        .create().start().resume()

fun webView(activity: Activity): WebView {
    var view = activity.findViewById<View>(android.R.id.content)
    while (view !is WebView) view = (view as ViewGroup).getChildAt(0)
    return view
}

fun bridge(web: WebView) = shadowOf(web).getJavascriptInterface("VuzoAndroid") as MainActivity.Bridge

fun request(url: String, headers: Map<String, String> = emptyMap(), method: String = "GET", mainFrame: Boolean = true) =
    object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = method
        override fun getRequestHeaders() = headers
    }
