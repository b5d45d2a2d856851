/*
 * Checks a remote JSON manifest on a background thread. When the manifest lists a newer version
 * code, an https URL and a 64-character hex digest, it shows a dialog on the main thread offering
 * the update. If the user accepts, the APK is streamed into the cache as a partial file and hashed
 * as it arrives, then renamed to its final name only when the digest matches. Installation hands a
 * FileProvider URI to the system installer, or first sends the user to the unknown-sources setting
 * and sets a preference flag that onResume reads to resume with the cached file. Background work
 * reaches the UI only through posts to the main-thread handler.
 */
package app.calralor.web

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Mises à jour hors Play Store : un manifeste JSON indique la dernière
 * version ; l'APK est téléchargé, vérifié (SHA-256) puis confié à
 * l'installateur du système via FileProvider. La vérification a lieu au
 * plus une fois toutes les six heures.
 */
class AutoUpdater(private val activity: Activity) {

    /**
     * Parsed manifest entry; sha256 is the expected hex digest, compared without regard to case
     * after download.
     */
    private data class Update(val versionCode: Int, val versionName: String, val url: String, val sha256: String)

    /**
     * A single worker thread, so a queued check and a queued download run one after the other,
     * never in parallel.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Holds the last check time and the pending-permission flag, shared by checkIfDue, install and
     * onResume.
     */
    private val prefs = activity.getSharedPreferences("app-updater", Context.MODE_PRIVATE)
    /**
     * Set by download and cleared by install or the failure path; null while no download dialog is
     * showing.
     */
    private var progress: ProgressDialog? = null

    fun checkIfDue() {
        val now = System.currentTimeMillis()
        // Example: a check five hours ago leaves a gap below 21,600,000 ms, so this returns. On
        // first run the default of 0 makes any current time due.
        if (now - prefs.getLong("checked-at", 0L) < CHECK_INTERVAL) return
        // The time is stored before the network call, so a failed or rejected check also waits the
        // full interval.
        prefs.edit().putLong("checked-at", now).apply()
        worker.execute {
            // Any network, JSON, missing-key or require failure is absorbed here, so nothing is
            // shown.
            runCatching {
                val json = JSONObject(get(MANIFEST_URL))
                val remote = Update(
                    versionCode = json.getInt("versionCode"),
                    versionName = json.getString("versionName"),
                    url = json.getString("url"),
                    sha256 = json.getString("sha256"),
                )
                // This is the installed version code: longVersionCode on API 28 and later, the
                // older int field otherwise.
                val local = activity.packageManager.getPackageInfo(activity.packageName, 0).let {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode
                    else @Suppress("DEPRECATION") it.versionCode.toLong()
                }
                // Rien n'est proposé si la version n'est pas plus récente, si
                // l'URL n'est pas en https ou si l'empreinte est mal formée ;
                // l'échec est ignoré en silence.
                require(remote.versionCode > local &&
                    Uri.parse(remote.url).scheme == "https" &&
                    Regex("[a-fA-F0-9]{64}").matches(remote.sha256))
                // Posted because dialogs must be built on the main thread; skipped if the activity
                // is closing in the meantime.
                main.post { if (!activity.isFinishing && !activity.isDestroyed) offer(remote) }
            }
        }
    }

    /** Reprend une installation mise en attente par l'autorisation : l'APK,
     * déjà téléchargé et vérifié, est toujours dans le cache. */
    fun onResume() {
        // Acts only after install() has recorded that it sent the user to the permission screen.
        if (!prefs.getBoolean("install-permission-pending", false)) return
        // If the permission is still missing, the flag stays set and a later resume tries again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !activity.packageManager.canRequestPackageInstalls()) return
        // Cleared before installing, so repeated resumes do not reopen the installer.
        prefs.edit().putBoolean("install-permission-pending", false).apply()
        val apk = File(activity.cacheDir, "updates/calralor-update.apk")
        if (apk.isFile) install(apk)
    }

    private fun offer(update: Update) {
        AlertDialog.Builder(activity)
            .setTitle("Mise à jour CalraLor disponible")
            .setMessage("Version ${update.versionName}. Télécharger et installer la mise à jour ?")
            .setPositiveButton("Mettre à jour") { _, _ -> download(update) }
            .setNegativeButton("Plus tard", null)
            .show()
    }

    /**
     * Shows a non-cancellable progress dialog, then downloads on the worker thread. On success,
     * install runs on the main thread and dismisses the dialog.
     */
    private fun download(update: Update) {
        progress = ProgressDialog(activity).apply {
            setTitle("Mise à jour CalraLor")
            setMessage("Téléchargement…")
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            max = 100
            setProgress(0)
            setCancelable(false)
            show()
        }
        worker.execute {
            runCatching {
                val apk = fetchApk(update)
                main.post { if (!activity.isFinishing && !activity.isDestroyed) install(apk) }
            }.onFailure { error ->
                main.post {
                    // The dialog is dismissed even if the activity is finishing, but the toast is
                    // not shown. The text falls back when the exception has no message.
                    progress?.dismiss()
                    progress = null
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        Toast.makeText(
                            activity,
                            "Mise à jour impossible : ${error.message ?: "erreur réseau"}",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }
    }

    private fun fetchApk(update: Update): File {
        // Fixed names are used, so each download overwrites the previous one, and onResume looks
        // for the same final name.
        val directory = File(activity.cacheDir, "updates").apply { mkdirs() }
        val partial = File(directory, "calralor-update.apk.part")
        val target = File(directory, "calralor-update.apk")
        val digest = MessageDigest.getInstance("SHA-256")
        val connection = URL(update.url).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 60_000
        try {
            // Non-2xx responses abort before any bytes are written.
            if (connection.responseCode !in 200..299) {
                throw IllegalArgumentException("téléchargement refusé (${connection.responseCode})")
            }
            // This is -1 when the server sends no length; progress updates are then skipped by the
            // total > 0 test.
            val total = connection.contentLengthLong
            var downloaded = 0L
            connection.inputStream.use { input ->
                FileOutputStream(partial).use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 8)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        downloaded += read
                        // The count is checked before writing, so the file on disk never exceeds
                        // MAX_APK_BYTES.
                        if (downloaded > MAX_APK_BYTES) throw IllegalArgumentException("fichier trop volumineux")
                        output.write(buffer, 0, read)
                        // The hash receives exactly the bytes written, so the digest covers the
                        // file contents.
                        digest.update(buffer, 0, read)
                        // Example: 30 MB of 120 MB gives 30 * 100 / 120 = 25; multiplying first
                        // keeps the integer division from yielding 0.
                        if (total > 0) main.post { progress?.progress = (downloaded * 100 / total).toInt() }
                    }
                }
            }
            // Two lowercase hex digits per byte give 64 characters, the format required during the
            // check.
            val sum = digest.digest().joinToString("") { "%02x".format(it) }
            if (!sum.equals(update.sha256, ignoreCase = true)) {
                throw IllegalArgumentException("empreinte SHA-256 invalide")
            }
            // The earlier APK is removed so that the verified file takes its name.
            if (target.exists()) target.delete()
            if (!partial.renameTo(target)) throw IllegalStateException("impossible de préparer l'installation")
        } finally {
            connection.disconnect()
            // Removes the partial file after any failure; after a successful rename it no longer
            // exists, so this does nothing.
            partial.delete()
        }
        return target
    }

    /**
     * Dismisses the progress dialog first so it does not remain over the settings screen or the
     * installer.
     */
    private fun install(apk: File) {
        progress?.dismiss()
        progress = null
        // Below API 26 there is no per-app install permission, so the request is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.packageManager.canRequestPackageInstalls()) {
            // C'est l'autorisation elle-même qui exige un geste : on mène
            // aux réglages et, au retour dans l'app, onResume() reprend
            // sans avoir à tout retélécharger.
            prefs.edit().putBoolean("install-permission-pending", true).apply()
            AlertDialog.Builder(activity)
                .setTitle("Autoriser la mise à jour")
                .setMessage("Autorisez CalraLor à installer les mises à jour, puis revenez dans l'application.")
                .setPositiveButton("Ouvrir les réglages") { _, _ ->
                    activity.startActivity(
                        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))
                    )
                }
                .setNegativeButton("Annuler", null)
                .show()
            return
        }
        // Also cleared here, so a direct install leaves no stale resume for onResume.
        prefs.edit().putBoolean("install-permission-pending", false).apply()
        // Si aucune activité ne prend l'intent, on invite à ouvrir le
        // fichier à la main.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.updates", apk)
        // The read grant lets the installer open the content URI, whose authority must match a
        // registered FileProvider covering the updates directory.
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        runCatching { activity.startActivity(intent) }.onFailure {
            Toast.makeText(activity, "Ouvrez le fichier téléchargé pour installer la mise à jour.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Reads the whole body as text. A non-2xx status throws, which the caller's runCatching
     * absorbs.
     */
    private fun get(url: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        return try {
            if (connection.responseCode !in 200..299) throw IllegalArgumentException("vérification indisponible")
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        /**
         * 300 MiB, that is 314,572,800 bytes.
         */
        const val MAX_APK_BYTES = 300L * 1024 * 1024
        /**
         * Six hours, that is 21,600,000 ms.
         */
        const val CHECK_INTERVAL = 6 * 60 * 60 * 1000L
        const val MANIFEST_URL = "https://downloads.example/downloads/calralor-web-latest.json"
    }
}
