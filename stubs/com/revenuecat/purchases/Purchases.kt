/*
 * Stand-in for the RevenueCat Purchases SDK, a billing service's client that can't be reached
 * from here. It is not the real library: it has only the members that TestBilling calls. It serves
 * the catalogue of catalogue.properties beside it and records each user's purchases in memory. It
 * answers unpaid: no entitlement is active unless a test's own call to grantEntitlement sets one.
 * Callbacks run at once, on the caller's thread.
 */
package com.revenuecat.purchases

import android.app.Activity
import android.content.Context
import java.util.Properties

class DangerousSettings {
    /** The stand-in is a test store in every build: nothing to allow. */
    fun forceAllowTestStoreInReleaseBuilds() {}
}

class PurchasesConfiguration private constructor(internal val appUserID: String) {
    class Builder(context: Context, apiKey: String) {
        private var appUserID: String? = null

        fun appUserID(appUserID: String) = apply { this.appUserID = appUserID }

        fun dangerousSettings(settings: DangerousSettings) = this

        fun build() = PurchasesConfiguration(checkNotNull(appUserID) { "appUserID is required" })
    }
}

class PurchaseParams private constructor(internal val packageToPurchase: Package) {
    class Builder(activity: Activity, private val packageToPurchase: Package) {
        fun build() = PurchaseParams(packageToPurchase)
    }
}

class Offerings(val all: Map<String, Offering>)

class Offering(val availablePackages: List<Package>)

class Package(val product: StoreProduct)

class StoreProduct(val id: String, val price: Price)

class Price(val formatted: String)

class CustomerInfo(val entitlements: EntitlementInfos)

class EntitlementInfos(val active: Map<String, EntitlementInfo>)

class EntitlementInfo(val identifier: String)

class PurchasesError(val message: String)

class Purchases private constructor(appUserID: String) {
    var appUserID = appUserID
        internal set

    internal fun customerInfo() = CustomerInfo(
        EntitlementInfos(entitlements[appUserID].orEmpty().associateWith { EntitlementInfo(it) })
    )

    companion object {
        private var instance: Purchases? = null

        // Each user's purchased products, and the entitlements that a test has granted.
        internal val purchases = HashMap<String, MutableSet<String>>()
        private val entitlements = HashMap<String, MutableSet<String>>()

        internal val catalogue: Offerings by lazy {
            val properties = Properties()
            Purchases::class.java.getResourceAsStream("catalogue.properties")!!.reader().use(properties::load)
            val packages = properties.stringPropertyNames().sorted().groupBy({ it.substringBefore('/') }) {
                Package(StoreProduct(it.substringAfter('/'), Price(properties.getProperty(it))))
            }
            Offerings(packages.mapValues { Offering(it.value) })
        }

        val isConfigured get() = instance != null

        val sharedInstance: Purchases get() = checkNotNull(instance) { "Purchases is not configured" }

        fun configure(configuration: PurchasesConfiguration) = Purchases(configuration.appUserID).also { instance = it }

        /** For a test's own call only: the stand-in never grants an entitlement by itself. */
        fun grantEntitlement(appUserID: String, entitlement: String) {
            entitlements.getOrPut(appUserID) { mutableSetOf() } += entitlement
        }
    }
}

fun Purchases.getOfferingsWith(onError: (PurchasesError) -> Unit, onSuccess: (Offerings) -> Unit) =
    onSuccess(Purchases.catalogue)

fun Purchases.logInWith(appUserID: String, onError: (PurchasesError) -> Unit, onSuccess: (CustomerInfo, Boolean) -> Unit) {
    this.appUserID = appUserID
    onSuccess(customerInfo(), appUserID !in Purchases.purchases)
}

fun Purchases.purchaseWith(
    purchaseParams: PurchaseParams,
    onError: (PurchasesError, Boolean) -> Unit,
    onSuccess: (Package, CustomerInfo) -> Unit,
) {
    val product = purchaseParams.packageToPurchase.product.id
    if (Purchases.purchases.getOrPut(appUserID) { mutableSetOf() }.add(product)) {
        onSuccess(purchaseParams.packageToPurchase, customerInfo())
    } else {
        onError(PurchasesError("This product is already owned by $appUserID."), false)
    }
}

fun Purchases.restorePurchasesWith(onError: (PurchasesError) -> Unit, onSuccess: (CustomerInfo) -> Unit) =
    onSuccess(customerInfo())
