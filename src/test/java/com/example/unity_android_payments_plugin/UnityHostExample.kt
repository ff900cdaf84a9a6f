package com.example.unity_android_payments_plugin

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The start: does the Unity game's part, with Robolectric as the Android host,
 * and prints what the game receives through UnityPlayer.UnitySendMessage.
 */
@RunWith(RobolectricTestRunner::class)
class UnityHostExample {

    @Test
    fun run() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()

        UnityInteractor.startPayActivity(host, "50000", "order_Example123", "rzp_test_Example", "secret_Example")
        val started = shadowOf(host).nextStartedActivityForResult
        val payment = Robolectric.buildActivity(PaymentActivity::class.java, started.intent)
        shadowOf(payment.get()).setCallingActivity(host.componentName)
        payment.setup()

        // Razorpay's payment page can't run here: its checkout request is answered as cancelled (unpaid)
        val checkout = shadowOf(payment.get()).nextStartedActivityForResult
        shadowOf(payment.get()).receiveResult(checkout.intent, Activity.RESULT_CANCELED, null)

        UnityInteractor.referer = "utm_source=example"
        UnityInteractor.setRef()
        UnityInteractor.checkRoot(host)

        ShadowLog.getLogsForTag("Unity").forEach { println(it.msg) }
    }
}
