/*
 * Runs a Razorpay checkout inside an Android activity and reports the outcome back to a Unity
 * scene. onCreate first checks which package started the activity for a result. Only when that
 * check passes does it load the layout, preload Checkout and read a four-item string list from the
 * launching intent. That list fills orderId, rzpKey and rzpPass before startPayment builds the
 * options and opens checkout, so these fields must be set first. Checkout then calls
 * onPaymentSuccess or onPaymentError, and each sends one message to the AddMoneyView object and
 * finishes the activity.
 */
package com.example.unity_android_payments_plugin

import android.app.Activity
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.widget.Toast

import com.razorpay.Checkout
import com.razorpay.PaymentData
import com.razorpay.PaymentResultWithDataListener
import com.unity3d.player.UnityPlayer

import java.security.SignatureException
import java.util.Arrays

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import org.json.JSONObject

class PaymentActivity : Activity(), PaymentResultWithDataListener {

    /**
     * Set from index 1 of the intent list and reused as the checkout order_id, in the description
     * text, and as the payload of the failure message to Unity.
     */
    var orderId: String = ""
    private var rzpKey: String = ""
    private var rzpPass: String = ""
    private val HMAC_SHA256_ALGORITHM = "HmacSHA256"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stays false when the activity was started with startActivity rather than for a result,
        // because callingActivity is then null.
        var passedFromCp = false
        // Only start a payment when launched for a result by the expected host app
        if(callingActivity != null && callingActivity?.packageName.equals("com.ConjunctionsTech.LudoMemeStar",false)){
            val parentCPName = callingActivity?.packageName ?: ""

            Log.d("-------asdfadsfasdfasdf",parentCPName)
            passedFromCp = true
        }

        if (passedFromCp){
            setContentView(R.layout.activity_payment)
            Checkout.preload(applicationContext)
            val extraBundle = intent.extras
            var paymentData: ArrayList<String>? = null
            if (extraBundle != null) {
                paymentData = extraBundle.getStringArrayList("paymentParams")
            }
            Log.d("recd data  ", "onCreate: ${paymentData?.take(3)}")
            // Expected order: amount, order id, key id, key secret
            if (paymentData != null && paymentData.size == 4) {
                orderId = paymentData[1]
                rzpKey = paymentData[2]
                rzpPass = paymentData[3]
                startPayment(paymentData[0])
            }
        }

    }

    private fun startPayment(amount: String) {
        val checkout = Checkout()
        checkout.setKeyID(rzpKey)
        try {
            Log.d("enter", "enter")

            val options = JSONObject()
            options.put("name", "Sample Game ( \u00a9 Sample Studio)")
            options.put("description", "Txn Id : " + orderId)
            options.put(
                "image",
                "https://images.example/app-icon.png"
            )

            options.put("theme.color", "#000000")
            options.put("currency", "INR")
            options.put("order_id", orderId)
            // The amount string is passed through as received; no unit conversion happens here.
            options.put("amount", amount)

            options.put("send_sms_hash", false)

            options.put("modal.escape", false)
            checkout.open(this, options)
        } catch (e: Exception) {
            Toast.makeText(this, "Error in payment: " + e.message, Toast.LENGTH_LONG).show()
            e.printStackTrace()
            // Routing the exception through onPaymentError means Unity still receives
            // PaymentFailed with the order id and the activity finishes.
            onPaymentError(Checkout.INVALID_OPTIONS, e.message, null)
        }
    }

    override fun onPaymentSuccess(razorpayPaymentId: String?, paymentData: PaymentData?) {
        // Sends the id from PaymentData rather than the razorpayPaymentId parameter; if
        // paymentData is null, the message payload is null.
        UnityPlayer.UnitySendMessage("AddMoneyView","PaymentCompleted", paymentData?.paymentId)
        finish()
    }

    override fun onPaymentError(code: Int, response: String?, paymentData: PaymentData?) {
        UnityPlayer.UnitySendMessage("AddMoneyView","PaymentFailed", orderId)
        finish()
    }


    /**
     * Signs orderId and paymentId joined by a pipe, keyed with rzpPass; for example, order_1 and
     * pay_2 give the input "order_1|pay_2".
     */
    private fun generateSignature(orderId: String, paymentId: String): String {
        Log.d("orderid", orderId)
        Log.d("paymentid", paymentId)
        val value = "$orderId|$paymentId"
        val sig = calculateRFC2104HMAC(value, rzpPass)
        Log.d("siggen", sig)
        return sig
    }

    /**
     * Computes RFC 2104-compliant HMAC signature.
     * * data
     * The data to be signed.
     * * secret
     * The signing key.
     *
     * @return
     * The Base64-encoded RFC 2104-compliant HMAC signature.
     *
     * @throws SignatureException
     * when signature generation fails
     */
    @Throws(SignatureException::class)
    fun calculateRFC2104HMAC(data: String,secret:String): String {
        try {
            val signingKey = SecretKeySpec(secret.toByteArray(Charsets.UTF_8),HMAC_SHA256_ALGORITHM)
            val mac = Mac.getInstance(HMAC_SHA256_ALGORITHM)
            mac.init(signingKey)
            val rawSignature = mac.doFinal(data.toByteArray(Charsets.UTF_8))
            // Readable array form of the raw bytes, built only for the log line below.
            val rawSigString: String = Arrays.toString(rawSignature)
            Log.d("rawsig", rawSigString)
            // Base64.DEFAULT wraps lines and ends the encoded text with a newline.
            return Base64.encodeToString(rawSignature, Base64.DEFAULT)
        } catch (e: Exception) {
            // Any failure, such as an unavailable algorithm or an invalid key, is rethrown as
            // SignatureException carrying the original message.
            throw SignatureException("Failed to generate HMAC : " + e.message)
        }
    }
}
