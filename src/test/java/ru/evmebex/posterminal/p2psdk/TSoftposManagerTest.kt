/*
 * Drives TSoftposManager end to end against PaymentAppStub under Robolectric: checks before
 * sending, what the stub receives, the result or error given to the Callback, the health check
 * that follows, reuse of the binding, one transaction at a time, the battery-optimization prompt
 * and logging. JUnit makes a new instance per test, so manager, callback and stub start fresh.
 * setUp exempts the app from battery optimization, so no prompt appears unless a test turns the
 * exemption off. Work that payToPhone posts runs only when idle() drains the main looper.
 */
package ru.evmebex.posterminal.p2psdk

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import ru.evmebex.posterminal.p2psdk.stub.PaymentAppStub

@RunWith(RobolectricTestRunner::class)
class TSoftposManagerTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val application = activity.application
    private val manager = TSoftposManager.create(activity)
    private val callback = RecordingCallback()
    private val payment = PaymentTransactionData.create(15000, PaymentMethod.NFC)
    private lateinit var stub: PaymentAppStub

    @Before
    fun setUp() {
        stub = PaymentAppStub.install(application)
        exemptFromBatteryOptimization(true)
    }

    private fun exemptFromBatteryOptimization(exempt: Boolean) =
        shadowOf(activity.getSystemService(PowerManager::class.java))
            .setIgnoringBatteryOptimizations(activity.packageName, exempt)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Pays and drains the looper, so on return the callback already has its result or error.
     */
    private fun pay(data: TransactionData, to: Callback = callback) {
        manager.payToPhone(activity, data, to)
        idle()
    }

    @Test
    fun amountBelowTheMethodsMinimumIsRejectedBeforeSending() {
        // 50 is below the method's minimum, so the error arrives without idle(), and nothing is
        // left in progress.
        manager.payToPhone(activity, PaymentTransactionData.create(50, PaymentMethod.NFC), callback)

        val error = callback.errors.single() as SoftposException
        assertEquals(2001, error.code)
        assertEquals("Сумма должна быть от 1 руб. до 999999999 руб. 99 коп. (ru.evmebex.posterminal.p2psdk)", error.details)
        assertFalse(manager.isTransactionInProgress)
    }

    @Test
    fun paymentReachesTheCallbackAndIsAnsweredWithAHealthCheck() {
        // Merchant id 777 and tips of 500 with fee 10 must each reach the stub's bundle under
        // their own key.
        pay(PaymentTransactionData.create(15000, PaymentMethod.NFC, 777, PaymentTipsData.create(500, 10, "tips")))

        val request = stub.requests.single()
        assertEquals(listOf(IPC_PAY, IPC_A1_PAYMENT, IPC_A2_NFC), listOf(request.what, request.arg1, request.arg2))
        assertEquals(activity.packageName, request.clientPackage)
        assertNotNull(request.data.getString(UUID_KEY))
        assertEquals(
            listOf(15000L, 777L, 500L, 10L),
            listOf(AMOUNT_KEY, MERCHANT_ID_KEY, TIPS_AMOUNT_KEY, TIPS_FEE_KEY).map { request.data.getLong(it) },
        )
        assertEquals("tips", request.data.getString(TIPS_LAYOUT_ID_KEY))
        // Called with an Activity, the payment screen starts from it, so FLAG_ACTIVITY_NEW_TASK
        // stays clear.
        val screen = shadowOf(activity).nextStartedActivity
        assertEquals(PAYMENT_ACTION, screen.action)
        assertEquals(0, screen.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        val result = callback.results.single()
        // The tid comes from the stub's reply; the mid is the request's 777, which the stub sends
        // back.
        assertEquals(listOf(15000L, 777L, stub.terminalId), listOf(result.amount, result.mid, result.tid))
        assertEquals(PaymentMethod.NFC, result.paymentMethod)
        assertFalse(result.isRefund)
        assertTrue(result.transactionId > 0)
        // The callback returned true, so the manager answers with the success health check
        // carrying the client's package.
        assertEquals(listOf(IPC_A1_HEALTH_CHECK_SUCCESS to activity.packageName), stub.healthChecks)
        assertFalse(manager.isTransactionInProgress)

        // A callback returning false still gets its result, but the health check sent is the
        // failure one.
        val notRegistering = RecordingCallback(registered = false)
        pay(PaymentTransactionData.create(2000, PaymentMethod.QR), notRegistering)

        assertEquals(PaymentMethod.QR, notRegistering.results.single().paymentMethod)
        assertEquals(IPC_A1_HEALTH_CHECK_FAILURE, stub.healthChecks.last().first)
    }

    @Test
    fun refundIsReportedAsRefundWithoutHealthCheck() {
        pay(PaymentTransactionData.create(5000, PaymentMethod.QR, 777))
        val paid = callback.results.single()

        // The refund names the QR payment by its transactionId, which reaches the stub under
        // PAYMENT_ID_KEY.
        pay(RefundTransactionData.create(5000, PaymentMethod.QR, paid.transactionId, 777))

        val request = stub.requests.last()
        assertEquals(IPC_A1_REFUND, request.arg1)
        assertEquals(paid.transactionId, request.data.getLong(PAYMENT_ID_KEY))
        val refund = callback.results.last()
        assertTrue(refund.isRefund)
        assertEquals(paid.transactionId, refund.transactionId)
        // Still one health check: the refund added none.
        assertEquals(1, stub.healthChecks.size)

        pay(RefundTransactionData.create(5000, PaymentMethod.UNDEFINED, paid.transactionId, 777))
        assertEquals("Incorrect paymentMethod in refund case", callback.errors.single().message)
        assertFalse(manager.isTransactionInProgress)
    }

    @Test
    fun failureReplyReachesOnErrorWithItsCodeAndMessage() {
        // Transaction 42 was never paid, so the stub replies IPC_RESULT_FAILURE with
        // VALIDATION_ERROR_CODE and a reason, which reach onError as code and details.
        pay(RefundTransactionData.create(5000, PaymentMethod.NFC, 42, 777))

        val error = callback.errors.single() as SoftposException
        assertEquals(VALIDATION_ERROR_CODE, error.code)
        assertEquals("Transaction 42 not found", error.details)
        assertFalse(manager.isTransactionInProgress)
    }

    @Test
    fun deprecatedCallFromTheApplicationContextStartsThePaymentScreenInANewTask() {
        // Not exempt, yet the result below still arrives after idle() without any dialog being
        // answered.
        exemptFromBatteryOptimization(false)

        @Suppress("DEPRECATION")
        manager.payToPhone(payment, callback)
        idle()

        // With only the application context, the screen starts from the application and needs
        // FLAG_ACTIVITY_NEW_TASK.
        val screen = shadowOf(application).nextStartedActivity
        assertEquals(PAYMENT_ACTION, screen.action)
        assertTrue(screen.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals(15000L, callback.results.single().amount)
    }

    @Test
    fun bindingIsReusedUntilTheConnectionIsLost() {
        pay(payment)
        pay(payment)
        // wakeUps counts calls to the stub's wake-up provider; two payments over one binding make
        // one.
        assertEquals(1, stub.wakeUps)
        assertEquals(2, callback.results.size)

        // Simulates the service going away, so the next payment must bind again and wakes the app
        // a second time.
        shadowOf(application).boundServiceConnections.single().onServiceDisconnected(null)
        pay(payment)

        assertEquals(2, stub.wakeUps)
        assertEquals(3, callback.results.size)
    }

    @Test
    fun secondCallWhileInProgressFailsAndUnbindingEndsTheTransaction() {
        manager.payToPhone(activity, payment, callback)
        val second = RecordingCallback()
        // Rejected while the first still waits for its posted battery check.
        manager.payToPhone(activity, payment, second)
        // The battery check binds; then the connection sends the payment.
        repeat(2) { shadowOf(Looper.getMainLooper()).runOneTask() }
        assertTrue(manager.isTransactionInProgress)

        // Now that the payment has been sent, a third call is also rejected, so second holds two
        // identical errors.
        manager.payToPhone(activity, payment, second)
        assertEquals(List(2) { "Transaction is already in progress!" }, second.errors.map { it.message })

        // Unbinding ends the transaction without any callback: the first callback gets neither a
        // result nor an error.
        manager.unbindSoftpos()
        idle()
        assertFalse(manager.isTransactionInProgress)
        assertTrue(callback.results.isEmpty() && callback.errors.isEmpty())
    }

    @Test
    fun failedBindEndsInOnError() {
        // bindService for this action now fails, so the payment ends in onError.
        shadowOf(application).declareActionUnbindable(IPC_PAYMENT_SERVICE_ACTION)

        pay(payment)

        assertEquals("Failed to bind to Pay to phone (ru.tinkoff.posterminal)!", callback.errors.single().message)
        assertFalse(manager.isTransactionInProgress)
    }

    @Test
    fun batteryPromptShowsOnceADayAndThePaymentGoesOnWhenItIsDismissed() {
        exemptFromBatteryOptimization(false)
        // Not exempt, so the prompt shows and the payment waits: the stub has no request until the
        // dialog goes.
        pay(payment)

        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Оптимизация батареи", shadowOf(dialog).title)
        assertEquals(
            "Чтобы оплата проходила без сбоев, отключите для приложения оптимизацию батареи.",
            shadowOf(dialog).message,
        )
        assertEquals("Позже", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        assertTrue(stub.requests.isEmpty())

        // The positive button opens the battery-optimization list and leaves the dialog showing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertTrue(dialog.isShowing)
        // Where nothing handles the battery-optimization list, the app's details page opens.
        shadowOf(application).checkActivities(true)
        val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${activity.packageName}"))
        shadowOf(application.packageManager).addResolveInfoForIntent(details, ResolveInfo())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(details.action, shadowOf(activity).nextStartedActivity.action)
        // Turns the checks off so later starts in this test need no resolvable activity.
        shadowOf(application).checkActivities(false)

        // Dismissing the prompt lets the waiting payment go on.
        dialog.dismiss()
        idle()
        assertEquals(1, callback.results.size)

        // A second payment the same day shows no new dialog and completes at once.
        pay(payment)
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(2, callback.results.size)
    }

    @Test
    fun sdkLogsGoToTheAppsLoggerAndTheDefaultLoggerWritesToAndroidLog() {
        val logged = mutableListOf<String?>()
        manager.initLogger(object : TLogger {
            override fun logDebug(tag: String?, message: String) { logged += message }
            override fun logInfo(tag: String?, message: String) { logged += message }
            override fun logError(tag: String?, message: String?, throwable: Throwable?) { logged += message }
        })
        exemptFromBatteryOptimization(false)
        // With the prompt turned off, a non-exempt app pays without a dialog, and the manager logs
        // why.
        manager.batteryOptimizationPromptEnabled = false

        pay(PaymentTransactionData.create(15000, PaymentMethod.NFC, null, PaymentTipsData.create(500, null, "tips")))

        assertTrue("Service connected" in logged)
        assertTrue("Battery optimization prompt is disabled" in logged)
        // The version line still reaches Android log under TLOG_TAG although the app's logger is
        // set; 1.2.29 is the stub's default version.
        assertTrue(ShadowLog.getLogsForTag(TLOG_TAG).any { it.msg.startsWith("Pay to phone version on device: 1.2.29") })
    }
}
