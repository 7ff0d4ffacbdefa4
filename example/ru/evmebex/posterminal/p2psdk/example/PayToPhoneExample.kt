/*
 * The README's example: an app pays and then refunds that payment through TSoftposManager. Here
 * Robolectric is the Android host and the payment app is the stand-in in stubs/. Run it with
 *   mvn -q test -Dtest=PayToPhoneExample -Damount=15000 -Dmethod=QR
 */
package ru.evmebex.posterminal.p2psdk.example

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import ru.evmebex.posterminal.p2psdk.Callback
import ru.evmebex.posterminal.p2psdk.PaymentMethod
import ru.evmebex.posterminal.p2psdk.PaymentTransactionData
import ru.evmebex.posterminal.p2psdk.RefundTransactionData
import ru.evmebex.posterminal.p2psdk.SoftposResult
import ru.evmebex.posterminal.p2psdk.TSoftposManager
import ru.evmebex.posterminal.p2psdk.stub.PaymentAppStub

@RunWith(RobolectricTestRunner::class)
class PayToPhoneExample {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun payThenRefund() {
        PaymentAppStub.install(activity.application)
        val manager = TSoftposManager.create(activity)
        val amount = System.getProperty("amount", "15000").toLong()
        val method = PaymentMethod.valueOf(System.getProperty("method", "NFC"))

        var paid: SoftposResult? = null
        manager.payToPhone(activity, PaymentTransactionData.create(amount, method), printing("Paid") { paid = it })
        runUntilDone()
        paid?.let {
            val refund = RefundTransactionData.create(it.amount, it.paymentMethod, it.transactionId, it.mid)
            manager.payToPhone(activity, refund, printing("Refunded") {})
            runUntilDone()
        }
        manager.unbindSoftpos()
    }

    private fun printing(label: String, then: (SoftposResult) -> Unit) = object : Callback {
        override fun onTransactionRegistered(softposResult: SoftposResult): Boolean {
            println("$label: $softposResult")
            then(softposResult)
            return true
        }

        override fun onError(e: Throwable) {
            println("Error: $e")
        }
    }

    /** Runs the main looper; a battery-optimization dialog is answered "later", as a user may. */
    private fun runUntilDone() {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let {
            println("Dialog: ${shadowOf(it).title}")
            it.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            looper.idle()
        }
    }
}
