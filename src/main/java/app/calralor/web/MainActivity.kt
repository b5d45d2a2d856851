package app.calralor.web

import android.annotation.SuppressLint
import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.WindowInsets
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.webkit.WebViewAssetLoader
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/**
 * Vuzo TV — enveloppe Android minimale autour de l'application web. L'app
 * apporte :
 *  - un WebView plein écran servant les fichiers de assets/ ;
 *  - un proxy natif pour les requêtes GET externes (hors images) ;
 *  - le bridge VuzoAndroid exposé à la page ;
 *  - le pont télécommande (touches converties en événements clavier) ;
 *  - le clavier Android à la demande de la page ;
 *  - l'affichage bord à bord sur mobile Android 11+ ;
 *  - les paiements en mode test (TestBilling) ;
 *  - la mise à jour (AutoUpdater), vérifiée à chaque reprise.
 */
class MainActivity : Activity() {

    private lateinit var web: WebView
    private val updater by lazy { AutoUpdater(this) }
    private val testBilling by lazy {
        TestBilling(this) {
            runOnUiThread {
                if (!isDestroyed) {
                    web.evaluateJavascript("window.dispatchEvent(new Event('vuzo-billing-changed'))", null)
                }
            }
        }
    }

    /** Seules les URL http(s) hors des hôtes de l'application passent par le proxy. */
    private fun shouldProxy(url: Uri): Boolean {
        val scheme = url.scheme ?: return false
        if (scheme != "http" && scheme != "https") return false
        val host = url.host ?: return false
        return host != "calralor.vercel.app" && host != "calralor.app" &&
            !host.endsWith(".blob.vercel-storage.com")
    }

    /**
     * Relaie la requête en natif et suit les redirections (6 au plus). Le corps
     * de la réponse est transmis en flux.
     */
    private fun proxy(start: String, headers: Map<String, String>): WebResourceResponse {
        var current = start
        var hops = 0
        return try {
            while (hops <= 6) {
                val conn = URL(current).openConnection() as HttpURLConnection
                conn.instanceFollowRedirects = false
                conn.connectTimeout = 15_000
                conn.readTimeout = 30_000
                for ((key, value) in headers) {
                    // Tous les en-têtes sont relayés, sauf Accept-Encoding et Origin.
                    if (key.equals("Accept-Encoding", true) || key.equals("Origin", true)) continue
                    conn.setRequestProperty(key, value)
                }
                val code = conn.responseCode
                if (code in 300..399) {
                    val location = conn.getHeaderField("Location")
                    conn.disconnect()
                    if (location == null) return error(502, "Redirection sans adresse")
                    current = URL(URL(current), location).toString()
                    hops += 1
                    continue
                }
                // Les en-têtes CORS du serveur sont remplacés par les nôtres : la
                // page servie depuis l'hôte local doit pouvoir lire la réponse.
                val responseHeaders = HashMap<String, String>()
                for ((key, values) in conn.headerFields) {
                    if (key != null && !values.isNullOrEmpty()) {
                        val name = key.lowercase(Locale.ROOT)
                        if (name !in DROPPED_HEADERS && !name.startsWith("access-control-")) {
                            responseHeaders[key] = values.joinToString(", ")
                        }
                    }
                }
                responseHeaders.putAll(CORS)
                val contentType = conn.contentType ?: "application/octet-stream"
                val mime = contentType.substringBefore(';').trim()
                val encoding = Regex("charset=([^;]+)", RegexOption.IGNORE_CASE)
                    .find(contentType)?.groupValues?.get(1)?.trim('"', ' ')
                val body: InputStream = if (code >= 400) {
                    conn.errorStream ?: ByteArrayInputStream(ByteArray(0))
                } else {
                    conn.inputStream
                }
                val reason = conn.responseMessage?.takeIf { it.isNotBlank() } ?: "OK"
                return WebResourceResponse(
                    mime,
                    encoding,
                    // WebResourceResponse refuse les codes hors 100..599 et les 3xx.
                    code.coerceIn(200, 599).let { if (it in 300..399) 502 else it },
                    reason,
                    responseHeaders,
                    body,
                )
            }
            error(502, "Trop de redirections")
        } catch (e: Exception) {
            // Toute erreur réseau devient une réponse 502 lisible par la page.
            error(502, e.message ?: "Erreur réseau")
        }
    }

    private fun error(status: Int, message: String) = WebResourceResponse(
        "text/plain",
        "utf-8",
        status,
        "Bad Gateway",
        CORS,
        ByteArrayInputStream(message.toByteArray()),
    )

    // Téléviseur ? Détecté une fois : conditionne l'orientation, le zoom et la
    // mise en page.
    private val television: Boolean by lazy {
        (getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType ==
            Configuration.UI_MODE_TYPE_TELEVISION
    }

    // Sert les fichiers de assets/ sous l'hôte local.
    private val assetLoader: WebViewAssetLoader by lazy {
        WebViewAssetLoader.Builder()
            .setDomain(ASSET_HOST)
            .addPathHandler("/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Téléviseur = paysage imposé ; mobile = orientation laissée au système.
        requestedOrientation = if (television) {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }

        web = WebView(this).apply {
            // Fond transparent : pas de flash blanc au chargement.
            setBackgroundColor(Color.TRANSPARENT)
            isFocusable = true
            isFocusableInTouchMode = true

            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                // Lecture des vidéos sans geste de l'utilisateur.
                mediaPlaybackRequiresUserGesture = false
                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                // Viewport large ; vue d'ensemble sur téléviseur seulement.
                useWideViewPort = true
                loadWithOverviewMode = television
                // Taille de texte fixe, pas de zoom.
                textZoom = 100
                setSupportZoom(false)
            }
            if (television) {
                // Mise à l'échelle d'une page pensée pour 1920 px de large.
                setInitialScale(resources.displayMetrics.widthPixels * 100 / 1920)
            }

            // Le pont JavaScript exposé à la page.
            addJavascriptInterface(Bridge(), "VuzoAndroid")

            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest,
                ): Boolean {
                    val url = request.url
                    // La navigation interne reste dans le WebView ; un lien
                    // externe s'ouvre dans le navigateur.
                    if (!request.isForMainFrame || url.host == ASSET_HOST) return false
                    if (url.scheme == "https" || url.scheme == "http") {
                        try {
                            startActivity(Intent(Intent.ACTION_VIEW, url))
                        } catch (_: Exception) {
                            // Pas de navigateur installé : on ignore.
                        }
                    }
                    return true
                }

                override fun shouldInterceptRequest(
                    view: WebView,
                    request: WebResourceRequest,
                ): WebResourceResponse? {
                    val url = request.url
                    return when {
                        url.host == ASSET_HOST -> assetLoader.shouldInterceptRequest(url)
                        // Les GET externes passent par le proxy natif, sauf les
                        // images (Accept image/*), laissées au WebView.
                        request.method == "GET" && shouldProxy(url) &&
                            !request.requestHeaders.any {
                                it.key.equals("Accept", true) &&
                                    it.value.startsWith("image/")
                            } -> proxy(url.toString(), request.requestHeaders)
                        else -> null
                    }
                }
            }
        }

        if (television || Build.VERSION.SDK_INT < 30) {
            setContentView(web)
        } else {
            // Mobile, Android 11+ : affichage bord à bord, fond sombre derrière
            // le WebView.
            window.setDecorFitsSystemWindows(false)
            val container = FrameLayout(this).apply { setBackgroundColor(Color.rgb(11, 11, 15)) }
            container.addView(
                web,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                ),
            )
            // Les marges suivent les barres système, l'encoche et le clavier.
            container.setOnApplyWindowInsetsListener { view, insets ->
                val bars = insets.getInsets(
                    WindowInsets.Type.systemBars() or
                        WindowInsets.Type.displayCutout() or
                        WindowInsets.Type.ime(),
                )
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                WindowInsets.CONSUMED
            }
            setContentView(container)
            container.requestApplyInsets()
        }
        web.requestFocus()

        // L'extra « query » (commençant par « ? ») est transmis à la page.
        val query = intent.getStringExtra("query").orEmpty().takeIf { it.startsWith("?") } ?: ""
        if (savedInstanceState == null) {
            web.loadUrl("https://$ASSET_HOST/index.html$query")
        } else {
            web.restoreState(savedInstanceState)
        }
    }

    // Les touches connues de KEYS sont relayées à la page sous forme de
    // KeyboardEvent portant le keyCode DOM correspondant.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val mapped = KEYS[event.keyCode] ?: return super.dispatchKeyEvent(event)
        val type = when (event.action) {
            KeyEvent.ACTION_DOWN -> "keydown"
            KeyEvent.ACTION_UP -> "keyup"
            else -> return true // Autres actions : avalées sans relais.
        }
        val repeat = event.repeatCount > 0
        web.evaluateJavascript(
            "(function(){var t=document.activeElement||document.body;" +
                "var e=new KeyboardEvent('$type',{bubbles:true,cancelable:true,repeat:$repeat});" +
                "Object.defineProperty(e,'keyCode',{get:function(){return $mapped}});" +
                "Object.defineProperty(e,'which',{get:function(){return $mapped}});" +
                "t.dispatchEvent(e)})()",
            null,
        )
        return true
    }

    override fun onPause() {
        super.onPause()
        // Met les vidéos en pause avant de suspendre le WebView.
        web.evaluateJavascript("document.querySelectorAll('video').forEach(function(v){v.pause()})", null)
        web.onPause()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        web.onResume()
        // La page est prévenue du retour au premier plan.
        web.evaluateJavascript("window.dispatchEvent(new Event('focus'))", null)

        // Mise à jour : reprise immédiate, vérification différée de 3 s.
        updater.onResume()
        mainHandler.postDelayed(
            {
                if (!isFinishing && !isDestroyed) updater.checkIfDue()
            },
            3000L,
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        web.saveState(outState)
    }

    override fun onDestroy() {
        web.destroy()
        super.onDestroy()
    }

    /**
     * Méthodes exposées à la page sous le nom VuzoAndroid.
     */
    inner class Bridge {
        @JavascriptInterface
        fun isTelevision(): Boolean = this@MainActivity.television

        /** Version de l'application. */
        @JavascriptInterface
        fun appVersion(): String = BuildConfig.VERSION_NAME

        /** Canal de release de l'APK. */
        @JavascriptInterface
        fun releaseChannel(): String = BuildConfig.RELEASE_CHANNEL

        /**
         * Identité de l'appareil : fabricant (initiale en majuscule) suivi du
         * modèle.
         */
        @JavascriptInterface
        fun model(): String {
            val brand = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
            return "$brand ${Build.MODEL}"
        }

        /** Ouvre les paiements en mode test pour l'utilisateur donné. */
        @JavascriptInterface
        fun openTestPurchases(userId: String) {
            runOnUiThread {
                val uid = userId.takeIf { it.isNotBlank() } ?: return@runOnUiThread
                testBilling.open(uid)
            }
        }

        /** Ferme l'activité. */
        @JavascriptInterface
        fun exit() {
            runOnUiThread { finish() }
        }

        /**
         * La page demande le clavier : on donne le focus au WebView puis on
         * affiche le clavier via l'InputMethodManager.
         */
        @JavascriptInterface
        fun showKeyboard() {
            runOnUiThread {
                web.requestFocus(View.FOCUS_DOWN)
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(web, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }

    private companion object {
        const val ASSET_HOST = "appassets.androidplatform.net"
        val mainHandler = Handler(Looper.getMainLooper())
        val CORS = mapOf(
            "Access-Control-Allow-Origin" to "*",
            "Access-Control-Expose-Headers" to "*",
        )

        // En-têtes de transport non relayés vers le WebView.
        val DROPPED_HEADERS = setOf(
            "transfer-encoding",
            "connection",
            "content-encoding",
            "keep-alive",
        )

        /**
         * KeyEvent Android -> keyCode DOM.
         */
        val KEYS = mapOf(
            // D-pad et validation.
            KeyEvent.KEYCODE_DPAD_LEFT to 37,
            KeyEvent.KEYCODE_DPAD_UP to 38,
            KeyEvent.KEYCODE_DPAD_RIGHT to 39,
            KeyEvent.KEYCODE_DPAD_DOWN to 40,
            KeyEvent.KEYCODE_DPAD_CENTER to 13,
            KeyEvent.KEYCODE_ENTER to 13,
            KeyEvent.KEYCODE_NUMPAD_ENTER to 13,
            // Retour matériel -> Échap.
            KeyEvent.KEYCODE_BACK to 27,
            // Touches média.
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE to 415,
            KeyEvent.KEYCODE_MEDIA_PLAY to 415,
            KeyEvent.KEYCODE_MEDIA_PAUSE to 19,
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD to 417,
            KeyEvent.KEYCODE_MEDIA_REWIND to 412,
            // Chaînes et pages.
            KeyEvent.KEYCODE_CHANNEL_UP to 427,
            KeyEvent.KEYCODE_CHANNEL_DOWN to 428,
            KeyEvent.KEYCODE_PAGE_UP to 33,
            KeyEvent.KEYCODE_PAGE_DOWN to 34,
        )
    }
}
