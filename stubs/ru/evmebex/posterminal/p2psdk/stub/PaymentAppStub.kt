/*
 * STAND-IN for the payment app (package P2P_PACKAGE_NAME) that TSoftposManager talks to. The real app
 * is another program and can't be had here; this one runs under Robolectric in the test's process.
 * install() makes it an installed package with the given versionName, registers its wake-up content
 * provider and answers bindService for the intent that bindSoftpos builds. Messages reach it as
 * parcelled copies, as from a second process. It approves every payment, refunds only a payment it
 * approved (same method, amount not above what is left of it) and records the health checks it gets.
 */
package ru.evmebex.posterminal.p2psdk.stub

import android.app.Application
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Parcel
import android.util.Log
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import ru.evmebex.posterminal.p2psdk.*
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PaymentAppStub private constructor() {
    val terminalId = 10_000_001L
    val merchantId = 20_000_001L

    /** Copies of the IPC_PAY messages received, in order. */
    val requests = mutableListOf<Message>()

    /** Health checks received: arg1 (6 registered, 7 not) and the package they came from. */
    val healthChecks = mutableListOf<Pair<Int, String>>()
    var wakeUps = 0
        private set

    private class Payment(val method: Int, var refundable: Long)

    private val payments = mutableMapOf<Long, Payment>()
    private var lastTransactionId = 0L
    private val messenger = Messenger(Handler(Looper.getMainLooper()) { handle(it); true })

    /** What the client binds to: forwards each call's Parcel, so the stand-in gets a copy of the message. */
    private val binder = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean =
            messenger.binder.transact(code, data, reply, flags)
    }

    private fun handle(msg: Message) {
        when (msg.what) {
            IPC_PAY -> {
                requests += Message.obtain(msg)
                msg.replyTo.send(if (msg.arg1 == IPC_A1_REFUND) refund(msg) else pay(msg))
            }
            IPC_HEALTH_CHECK -> {
                healthChecks += msg.arg1 to msg.clientPackage
                Log.i("PaymentAppStub", "health check ${msg.arg1} from ${msg.clientPackage}")
            }
        }
    }

    private fun pay(request: Message): Message {
        // UNDEFINED leaves the choice to the buyer: here a card is tapped.
        val method = if (request.arg2 == IPC_A2_QR) IPC_A2_QR else IPC_A2_NFC
        val amount = request.data.getLong(AMOUNT_KEY)
        val id = ++lastTransactionId
        payments[id] = Payment(method, amount)
        return success(IPC_A1_PAYMENT, method, id, amount, request.data)
    }

    private fun refund(request: Message): Message {
        val method = request.arg2
        val id = request.data.getLong(if (method == IPC_A2_QR) PAYMENT_ID_KEY else RRN_KEY)
        val amount = request.data.getLong(AMOUNT_KEY)
        val payment = payments[id]
        val why = when {
            payment == null -> "Transaction $id not found"
            payment.method != method -> "Transaction $id was paid by another method"
            amount > payment.refundable -> "Refund $amount exceeds ${payment.refundable} left of transaction $id"
            else -> null
        }
        if (why != null) {
            return Message.obtain(null, IPC_RESULT_FAILURE).apply {
                data.putInt(ERROR_CODE_KEY, VALIDATION_ERROR_CODE)
                data.putString(ERROR_MESSAGE_KEY, why)
            }
        }
        payment!!.refundable -= amount
        return success(IPC_A1_REFUND, method, id, amount, request.data)
    }

    private fun success(arg1: Int, method: Int, id: Long, amount: Long, request: Bundle): Message =
        Message.obtain(null, IPC_RESULT_SUCCESS, arg1, method).apply {
            data.putLong(if (method == IPC_A2_QR) PAYMENT_ID_KEY else RRN_KEY, id)
            data.putLong(AMOUNT_KEY, amount)
            data.putString(DATE_TIME_KEY, SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).format(Date()))
            data.putLong(TERMINAL_ID_KEY, terminalId)
            data.putLong(MERCHANT_ID_KEY, request.getLong(MERCHANT_ID_KEY, merchantId))
        }

    private inner class WakeUpProvider : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null.also { wakeUps++ }
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    companion object {
        /** Installs a new stand-in into [application], as version [versionName] of the payment app. */
        fun install(application: Application, versionName: String = MIN_P2P_TIPS_SUPPORT_VERSION_NAME): PaymentAppStub {
            val stub = PaymentAppStub()
            shadowOf(application.packageManager).installPackage(PackageInfo().apply {
                packageName = P2P_PACKAGE_NAME
                this.versionName = versionName
            })
            ShadowContentResolver.registerProviderInternal(WAKE_UP_PROVIDER_AUTHORITY, stub.WakeUpProvider())
            // As on Android, unbindService does not call the client's onServiceDisconnected.
            shadowOf(application).setUnbindServiceCallsOnServiceDisconnected(false)
            shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                Intent(IPC_PAYMENT_SERVICE_ACTION).setPackage(P2P_PACKAGE_NAME),
                ComponentName(P2P_PACKAGE_NAME, "$P2P_PACKAGE_NAME.PayToPhoneService"),
                stub.binder,
            )
            return stub
        }
    }
}
