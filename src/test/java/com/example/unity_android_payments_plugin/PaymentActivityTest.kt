/*
 * Drives PaymentActivity the way the game does: UnityInteractor.startPayActivity on a plain host
 * activity gives the intent that opens PaymentActivity, and once set up, PaymentActivity starts a
 * checkout activity for result whose OPTIONS JSON carries the amount, order id and key. Each test
 * then feeds that checkout a result and reads what the game is told, which
 * UnityPlayer.UnitySendMessage logs under tag "Unity" as "GameObject.Method: message".
 */
package com.example.unity_android_payments_plugin

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PaymentActivityTest {

    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun openPayment(intent: Intent, caller: ComponentName = host.componentName): PaymentActivity {
        val controller = Robolectric.buildActivity(PaymentActivity::class.java, intent)
        // The caller is set before setup() because the tests read nextStartedActivityForResult as
        // soon as setup() returns, so by then the checkout has already been started or held back.
        shadowOf(controller.get()).setCallingActivity(caller)
        return controller.setup().get()
    }

    private fun pay(): Pair<PaymentActivity, Intent> {
        UnityInteractor.startPayActivity(host, "50000", "order_T1", "rzp_test_K1", "secret")
        val payment = openPayment(shadowOf(host).nextStartedActivityForResult.intent)
        // nextStartedActivityForResult removes the intent from the shadow's queue, so a second
        // read returns the next intent or null.
        return payment to shadowOf(payment).nextStartedActivityForResult.intent
    }

    private fun unityMessages() = ShadowLog.getLogsForTag("Unity").map { it.msg }

    @Test
    fun paidCheckoutReportsPaymentIdAndFinishes() {
        val (payment, checkout) = pay()
        // The arguments given to startPayActivity come back in this order: "50000" is the amount,
        // "order_T1" the order id, "rzp_test_K1" the key.
        val options = JSONObject(checkout.getStringExtra("OPTIONS")!!)
        assertEquals("50000", options.getString("amount"))
        assertEquals("order_T1", options.getString("order_id"))
        assertEquals("rzp_test_K1", options.getString("key"))

        val result = Intent().putExtra("RESULT",
            """{"razorpay_payment_id":"pay_P1","razorpay_order_id":"order_T1","razorpay_signature":"sig"}""")
        // With result code 1 and a RESULT JSON extra, the value reported to the game is
        // razorpay_payment_id ("pay_P1"), not the order id or the signature.
        shadowOf(payment).receiveResult(checkout, 1, result)
        assertEquals(listOf("AddMoneyView.PaymentCompleted: pay_P1"), unityMessages())
        assertTrue(payment.isFinishing)
    }

    @Test
    fun cancelledCheckoutReportsOrderIdAsFailed() {
        val (payment, checkout) = pay()
        // A cancelled result with no data reports the order id from the original parameters, since
        // nothing else is available to report.
        shadowOf(payment).receiveResult(checkout, Activity.RESULT_CANCELED, null)
        assertEquals(listOf("AddMoneyView.PaymentFailed: order_T1"), unityMessages())
        assertTrue(payment.isFinishing)
    }

    @Test
    fun keySecretIsNotLogged() {
        pay()
        // Every tag is searched and substrings count, so the key secret must not appear anywhere
        // in any log message.
        assertTrue(ShadowLog.getLogs().none { "secret" in it.msg })
    }

    @Test
    fun noCheckoutForWrongParamsOrForeignCaller() {
        val threeParams = Intent(host, PaymentActivity::class.java)
            .putStringArrayListExtra("paymentParams", arrayListOf("50000", "order_T1", "rzp_test_K1"))
        // Three parameters instead of the four that startPayActivity sends is enough to stop any
        // checkout from starting.
        assertNull(shadowOf(openPayment(threeParams)).nextStartedActivityForResult)

        UnityInteractor.startPayActivity(host, "50000", "order_T1", "rzp_test_K1", "secret")
        val fromOtherApp = openPayment(shadowOf(host).nextStartedActivityForResult.intent,
            ComponentName("com.other.app", "com.other.app.Main"))
        assertNull(shadowOf(fromOtherApp).nextStartedActivityForResult)
        // A caller from another package gets no checkout, and the activity is not finishing
        // either, so it stays open.
        assertFalse(fromOtherApp.isFinishing)
    }

    /**
     * The expected value ends in a newline, so changing the encoding so that the line break is
     * dropped fails this test. The data comes first and the key second.
     */
    @Test
    fun signatureIsBase64OfHmacSha256() {
        // RFC 4231 test case 2
        assertEquals("W9zBRr9gdU5qBCQmCJV1x1oAPwidJzmDnexYuWTsOEM=\n",
            PaymentActivity().calculateRFC2104HMAC("what do ya want for nothing?", "Jefe"))
    }
}
