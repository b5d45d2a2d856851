/*
 * Runs a RevenueCat test-purchase flow for one user id. open rejects bad input and repeat calls
 * through busy, then configures Purchases, reuses the current user, or logs in before offerings
 * loads the "preview_test" offering and shows a chooser dialog. Picking a package starts a
 * purchase, and the neutral button restores purchases. Every ending clears busy, and each success
 * calls changed and then reports whether the "premium" entitlement is active.
 */
package app.calralor.web

import android.app.Activity
import android.app.AlertDialog
import com.revenuecat.purchases.DangerousSettings
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration
import com.revenuecat.purchases.getOfferingsWith
import com.revenuecat.purchases.logInWith
import com.revenuecat.purchases.purchaseWith
import com.revenuecat.purchases.restorePurchasesWith

/**
 * changed runs after each successful purchase or restore, before the result message is posted.
 */
class TestBilling(
    private val activity: Activity,
    private val changed: () -> Unit
) {
    /**
     * Set when a flow starts and cleared on every ending path: failure, cancelled purchase,
     * success, dialog close or cancel, or a closed activity. While it is true, open returns at
     * once.
     */
    private var busy = false

    fun open(userId: String) {
        // Rejects blank ids and ids over 128 characters, so a 129-character id returns with busy
        // still false and no dialog.
        if (busy || userId.isBlank() || userId.length > 128 || activity.isFinishing) return
        busy = true
        try {
            // Configuration happens only once per process, and the first caller's id becomes the
            // app user id. Later calls with another id go through logInWith.
            if (!Purchases.isConfigured) {
                Purchases.configure(
                    PurchasesConfiguration.Builder(activity, TEST_KEY)
                        .appUserID(userId)
                        // Lets the Test Store key work in release builds too.
                        .dangerousSettings(DangerousSettings().apply {
                            forceAllowTestStoreInReleaseBuilds()
                        })
                        .build()
                )
                offerings()
            } else if (Purchases.sharedInstance.appUserID == userId) {
                offerings()
            } else {
                Purchases.sharedInstance.logInWith(
                    userId,
                    onError = { error -> fail(error.message) },
                    onSuccess = { _, _ -> offerings() }
                )
            }
        } catch (error: Exception) {
            // Only exceptions thrown synchronously inside the try reach here. Asynchronous errors
            // arrive through the onError callbacks, which call fail themselves.
            fail("Impossible de démarrer les achats de test. Réessayez.")
        }
    }

    private fun offerings() {
        // Only the offering keyed "preview_test" is read. A missing offering gives an empty list,
        // and packages whose product id is outside PRODUCT_IDS are dropped.
        Purchases.sharedInstance.getOfferingsWith(
            onError = { error -> fail(error.message) },
            onSuccess = { result ->
                val packages = result.all["preview_test"]?.availablePackages.orEmpty()
                    .filter { it.product.id in PRODUCT_IDS }
                activity.runOnUiThread {
                    // The result can arrive after the activity has closed. In that case busy is
                    // cleared and nothing is shown.
                    if (activity.isFinishing || activity.isDestroyed) {
                        busy = false
                        return@runOnUiThread
                    }
                    if (packages.isEmpty()) {
                        fail("Aucune offre de test disponible.")
                        return@runOnUiThread
                    }
                    // The period comes from the id suffix: calralor_premium_annual gives "Annuel",
                    // and anything else, such as calralor_premium_lifetime, gives "À vie".
                    val labels = packages.map { item ->
                        val period = if (item.product.id.endsWith("annual")) "Annuel" else "À vie"
                        "$period · ${item.product.price.formatted} · TEST"
                    }.toTypedArray()
                    // labels and packages share one order, so the tapped index picks
                    // packages[index]. A cancelled purchase clears busy without a message, while
                    // other purchase errors go to fail.
                    AlertDialog.Builder(activity)
                        .setTitle("Achats de test — aucun débit")
                        .setItems(labels) { _, index ->
                            Purchases.sharedInstance.purchaseWith(
                                PurchaseParams.Builder(activity, packages[index]).build(),
                                onError = { error, cancelled ->
                                    if (cancelled) busy = false else fail(error.message)
                                },
                                onSuccess = { _, customer ->
                                    busy = false
                                    changed()
                                    message(
                                        if (customer.entitlements.active.containsKey("premium")) {
                                            "Achat de test réussi. Le compte se synchronise dans quelques instants."
                                        } else {
                                            "Achat reçu. Le droit Premium n’est pas actif."
                                        }
                                    )
                                }
                            )
                        }
                        .setNeutralButton("Restaurer") { _, _ ->
                            Purchases.sharedInstance.restorePurchasesWith(
                                onError = { error -> fail(error.message) },
                                onSuccess = { customer ->
                                    busy = false
                                    changed()
                                    message(
                                        if (customer.entitlements.active.containsKey("premium")) {
                                            "Achats de test restaurés. Le compte se synchronise."
                                        } else {
                                            "Aucun achat Premium actif pour ce compte."
                                        }
                                    )
                                }
                            )
                        }
                        .setNegativeButton("Fermer") { _, _ -> busy = false }
                        .setOnCancelListener { busy = false }
                        .show()
                }
            }
        )
    }

    /**
     * Clears busy before showing the text, so any error path lets open run again.
     */
    private fun fail(text: String) {
        busy = false
        message(text)
    }

    /**
     * Posts to the UI thread so it works from any caller. It shows nothing once the activity is
     * finishing or destroyed.
     */
    private fun message(text: String) {
        activity.runOnUiThread {
            if (!activity.isFinishing && !activity.isDestroyed) {
                AlertDialog.Builder(activity)
                    .setTitle("CalraLor · Test Store")
                    .setMessage(text)
                    .setPositiveButton("OK", null)
                    .show()
            }
        }
    }

    companion object {
        private const val TEST_KEY = "REVENUECAT_TEST_API_KEY"
        /**
         * These two ids are the only products offered, and the "annual" suffix decides the label.
         */
        private val PRODUCT_IDS = setOf("calralor_premium_annual", "calralor_premium_lifetime")
    }
}
