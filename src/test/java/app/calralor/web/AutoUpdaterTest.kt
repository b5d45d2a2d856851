/*
 * Drives the in-app updater end to end against a local HTTPS server that serves a JSON manifest
 * and an APK body. Each test sets the manifest text and the APK status, then triggers a check. It
 * then runs the main looper with until while the updater's worker thread fetches, and answers
 * dialogs by their title. manifestReads counts the manifests served, which tells a test that a
 * check has reached the network.
 */
package app.calralor.web

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.time.Duration
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The update server runs here on 127.0.0.1:443; src/test/hosts sends downloads.example to it. */
@RunWith(RobolectricTestRunner::class)
class AutoUpdaterTest {
    private val apk = "an update".toByteArray()
    /**
     * Lowercase hex with two digits per byte: the 32 digest bytes give 64 characters, the same
     * length as the bad-hash manifest's value.
     */
    private val sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    private var manifest = ""
    private var apkStatus = 200
    /**
     * Volatile because the handler increments it on the server's thread while until polls it on
     * the test thread.
     */
    @Volatile private var manifestReads = 0

    /**
     * Port 443 because the manifest URLs name no port; a backlog of 0 leaves the queue length to
     * the system default.
     */
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
        val password = "updates".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File("target/update-server.p12").inputStream().use { keys.load(it, password) }
        val tls = SSLContext.getInstance("TLS")
        tls.init(
            KeyManagerFactory.getInstance("PKIX").apply { init(keys, password) }.keyManagers,
            TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers,
            null,
        )
        httpsConfigurator = HttpsConfigurator(tls)
        // Process-wide, so the updater's HttpsURLConnections trust this server, whose certificate
        // the trust managers above also load.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        // The count rises only after the reply has been written and closed.
        createContext("/downloads/calralor-web-latest.json") { reply(it, 200, manifest.toByteArray()); manifestReads++ }
        // The status comes with the same body, so a 404 still sends the APK bytes and only the
        // status can make the download fail.
        createContext("/apk") { reply(it, apkStatus, apk) }
        start()
    }

    private fun reply(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
        exchange.close()
    }

    @After
    fun stop() = server.stop(0)

    private fun manifest(versionCode: Int = 10, url: String = "https://downloads.example/apk", sha: String = sha256) {
        manifest = """{"versionCode":$versionCode,"versionName":"0.$versionCode","url":"$url","sha256":"$sha"}"""
    }

    /** Runs the main looper until [done], while the updater's worker thread works. */
    private fun until(done: () -> Boolean) {
        // 400 rounds with 25 ms sleeps give the worker about ten seconds; each round first runs
        // whatever it has posted to the main looper.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
        fail("timed out")
    }

    private fun latest() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    private fun clickWhenShown(title: String) {
        until { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title == title } == true }
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun newerVersionIsOfferedDownloadedCheckedAndInstalled() {
        manifest()
        val controller = launch()
        val activity = controller.get()
        // Advances the main looper's clock by three seconds, running tasks posted on launch with a
        // delay of up to that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        clickWhenShown("Mise à jour CalraLor disponible")
        clickWhenShown("Autoriser la mise à jour")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)

        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // Granting the permission alone starts nothing; on this resume the updater sees it and
        // starts the installer.
        controller.pause().resume()
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.data.toString().startsWith("content://app.calralor.web.production.updates/"))
        assertArrayEquals(apk, File(activity.cacheDir, "updates/calralor-update.apk").readBytes())
    }

    @Test
    fun badDownloadsAndStaleOrUnsafeManifestsAreRefused() {
        val activity = launch().get()
        val updater = AutoUpdater(activity)
        val prefs = activity.getSharedPreferences("app-updater", Context.MODE_PRIVATE)
        // Clearing the updater's preferences keeps the six-hour gate from skipping the call; the
        // wait ends once the manifest has been read one more time.
        fun check() {
            val reads = manifestReads
            prefs.edit().clear().commit()
            updater.checkIfDue()
            until { manifestReads > reads }
        }
        fun refused(toast: String) {
            check()
            clickWhenShown("Mise à jour CalraLor disponible")
            until { ShadowToast.getTextOfLatestToast() == "Mise à jour impossible : $toast" }
        }

        manifest(sha = "0".repeat(64))
        refused("empreinte SHA-256 invalide")
        assertEquals(emptyList<String>(), File(activity.cacheDir, "updates").list()!!.toList())
        manifest()
        apkStatus = 404
        refused("téléchargement refusé (404)")

        // Within six hours nothing is read; an old version or a plain http URL offers nothing.
        updater.checkIfDue()
        manifest(versionCode = 9)
        check()
        manifest(url = "http://downloads.example/apk")
        check()
        manifest(versionCode = 12)
        check()
        until { shadowOf(latest()).message.startsWith("Version 0.12.") }
        assertEquals(3, ShadowDialog.getShownDialogs().count { shadowOf(it as AlertDialog).title == "Mise à jour CalraLor disponible" })
        // Worked count: the two refused downloads read the manifest twice and the early call reads
        // nothing. Versions 9, the http URL and 12 then read once each, 5 in all. Offers came only
        // from the two refused downloads and from 12, hence the 3 above.
        assertEquals(5, manifestReads)
    }
}
