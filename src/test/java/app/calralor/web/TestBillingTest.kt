/*
 * Tests the test-purchase sheet that the page bridge opens with openTestPurchases, against the
 * in-memory Purchases class, whose callbacks run at once. dialog idles the main looper so that
 * posted dialogs appear, then returns the latest one. Tests pick sheet items or press buttons,
 * then read the resulting message dialog and the script evaluated for the page.
 */
package app.calralor.web

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import com.revenuecat.purchases.Purchases
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class TestBillingTest {
    private val web = webView(launch().get())
    private val bridge = bridge(web)

    private fun dialog(): AlertDialog {
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }

    private fun message() = shadowOf(dialog()).message.toString()

    @Test
    fun testPurchaseIsListedBoughtAndToldToThePage() {
        bridge.openTestPurchases("alice")
        val sheet = shadowOf(dialog())
        assertEquals("Achats de test — aucun débit", sheet.title)
        // Items list the catalogue's products with their formatted prices and a TEST mark;
        // clicking item 0 buys the annual one.
        assertEquals(listOf("Annuel · 29,99 € · TEST", "À vie · 79,99 € · TEST"), sheet.items.map { it.toString() })
        sheet.clickOnItem(0)
        // No entitlement was granted to alice, so the purchase is received but Premium stays
        // inactive.
        assertEquals("Achat reçu. Le droit Premium n’est pas actif.", message())
        assertEquals("window.dispatchEvent(new Event('vuzo-billing-changed'))", shadowOf(web).lastEvaluatedJavascript)
    }

    @Test
    fun blankUserRestoreEntitlementNewUserAndErrors() {
        bridge.openTestPurchases(" ")
        // A blank user opens no sheet at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        bridge.openTestPurchases("bob")
        val closed = dialog()
        closed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        bridge.openTestPurchases("bob")
        // After the negative button has closed it, opening the sheet again builds a new dialog.
        assertNotSame(closed, dialog())
        // The neutral button restores purchases; bob has no active entitlement.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        assertEquals("Aucun achat Premium actif pour ce compte.", message())

        // Another user is logged in before the list shows; the test itself grants the entitlement.
        Purchases.grantEntitlement("carol", "premium")
        bridge.openTestPurchases("carol")
        assertEquals("carol", Purchases.sharedInstance.appUserID)
        shadowOf(dialog()).clickOnItem(1)
        assertTrue(message().startsWith("Achat de test réussi."))
        bridge.openTestPurchases("carol")
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        assertEquals("Achats de test restaurés. Le compte se synchronise.", message())

        // A store error is shown in a dialog: the lifetime product can't be bought twice.
        bridge.openTestPurchases("carol")
        shadowOf(dialog()).clickOnItem(1)
        // The lifetime product was already added to carol's purchases by the earlier click, so
        // this purchase fails and the store's error is shown.
        assertEquals("This product is already owned by carol.", message())
    }
}
