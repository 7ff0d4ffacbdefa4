/*
 * Drives card payments and refunds in an external SoftPOS app over Android Messenger IPC. A
 * payToPhone call runs a chain of validators, stores the caller's callback, then posts to the main
 * thread a battery-optimization check. After that check it binds the service if needed. Once
 * connected, it sends the transaction message and opens the payment screen. Replies arrive on a
 * main-looper Handler, which turns them into a result or an error, clears the callback and, for
 * payments, answers with a health-check message. The non-null callback is the only marker of an
 * in-flight transaction, so every ending path nulls it, and unbindSoftpos resets all connection
 * state.
 */
package ru.evmebex.posterminal.p2psdk

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException

import androidx.annotation.VisibleForTesting

import ru.evmebex.posterminal.p2psdk.manager.TransactionValidator
import ru.evmebex.posterminal.p2psdk.manager.checkAndRequestBatteryOptimization
import ru.evmebex.posterminal.p2psdk.manager.checkPayToPhoneVersion

/**
 * A manager for handling secure transactions (payment and refund) via SoftPOS.
 *
 * This class provides a safe and convenient interface for initiating card payments
 * and refunds. It manages binding to the SoftPOS service, prevents concurrent
 * transaction attempts, and ensures callbacks are executed on the main thread.
 *
 * **Recommended Usage:** Instantiate this class as a singleton to avoid unnecessary
 * service rebinding and ensure consistent transaction handling.
 */
class TSoftposManager
    /**
     * Private, so create is the only way to get an instance; the application context it receives
     * is used for both bindService and unbindService, and Android requires the same context for
     * both.
     */
    private constructor(private val applicationContext: Context) {
    // Set in executePayToPhone and cleared on every result, error or unbind;
    // isTransactionInProgress reads only this field, so a path that left it set would make every
    // later call fail with the in-progress error.
    @Volatile
    private var callback: Callback? = null

    // Filled in onServiceConnected and nulled in unbindSoftpos; bindSoftpos and both IPC senders
    // check isBound on it to decide whether the connection can be reused.
    @Volatile
    private var softposMessenger: Messenger? = null
    // Used by every log call and replaced through initLogger; not volatile, unlike the fields
    // above.
    private var tLogger: TLogger = TLogger.Default

    /** Stored client package name for use in delayed messages */
    @Volatile
    private var clientPackage: String? = null

    /**
     * Controls whether to show the battery optimization prompt when launching a transaction.
     *
     * When enabled, the SDK checks battery optimization before starting a transaction and
     * may prompt the user to disable it for the SoftPOS app.
     *
     * Applications can disable this prompt by setting this property to false if they handle
     * battery optimization settings themselves.
     *
     * Default value is `true`.
     */
    var batteryOptimizationPromptEnabled: Boolean = true

    /** Connection with the SoftPOS service */
    private val serviceConnection =
        object : ServiceConnection {
            // Pending start action stored by bindSoftpos before bindService; it runs once on
            // connection and is cleared in finally, so a later reconnect does not replay an old
            // transaction.
            var onReadyToTransact: Runnable? = null

            override fun onServiceConnected(
                name: ComponentName?,
                service: IBinder?,
            ) {
                tLogger.logInfo(TLOG_TAG, "Service connected")
                softposMessenger = Messenger(service)
                try {
                    // Runs the IPC send and the activity start; anything they throw goes to the
                    // current callback, which is then dropped so a new transaction can begin.
                    onReadyToTransact?.run()
                } catch (e: Exception) {
                    callback?.onError(e)
                    callback = null
                } finally {
                    onReadyToTransact = null
                }
            }

            // Disconnect, dead binding and null binding all end in unbindSoftpos, which drops the
            // pending callback without calling it.
            override fun onServiceDisconnected(name: ComponentName?) {
                tLogger.logInfo(TLOG_TAG, "onServiceDisconnected: $name")
                unbindSoftpos()
            }

            override fun onBindingDied(name: ComponentName?) {
                tLogger.logInfo(TLOG_TAG, "onBindingDied: $name")
                unbindSoftpos()
            }

            override fun onNullBinding(name: ComponentName?) {
                tLogger.logInfo(TLOG_TAG, "onNullBinding: $name")
                unbindSoftpos()
            }
        }

    /** Handler to process messages from the SoftPOS service on the main thread */
    private val handler: Handler =
        object : Handler(Looper.getMainLooper()) {
            // Runs on the main looper, so callbacks always reach the app on the main thread; what
            // codes other than 3 and 4 are ignored and leave the callback in place.
            override fun handleMessage(msg: Message) {
                tLogger.logDebug(
                    TLOG_TAG,
                    "Received message what: ${msg.what}, arg1: ${msg.arg1}, arg2: ${msg.arg2}, data: ${msg.data.toStringFormat()}",
                )
                when (msg.what) {
                    // Transaction result
                    IPC_RESULT_SUCCESS -> {
                        try {
                            // With no callback the result counts as not registered, so false is
                            // reported.
                            val isRegistered = callback?.onTransactionRegistered(msg.toSoftposResult()) ?: false

                            tLogger.logDebug(TLOG_TAG, "isRegistered: $isRegistered")
                            // Only payment replies get a health check; it uses clientPackage,
                            // which payToPhoneIPC saved when it sent the request.
                            if (msg.isPayment()) {
                                // Use stored client package instead of reading it from the message data
                                sendHealthCheckResult(isRegistered, clientPackage)
                            }
                        } catch (e: Exception) {
                            // Catches exceptions from the app's callback and from
                            // sendHealthCheckResult, such as an unbound messenger or a blank
                            // package.
                            callback?.onError(e)
                        } finally {
                            // Runs on success and failure alike, so one result message always ends
                            // the transaction.
                            callback = null
                        }
                    }
                    // Transaction error
                    IPC_RESULT_FAILURE -> {
                        callback?.onError(msg.toTransactionException())
                        callback = null
                    }
                }
            }
        }

    /** Messenger to receive messages from the SoftPOS service */
    private val clientMessenger = Messenger(handler)

    /** `true` if a transaction is currently in progress */
    val isTransactionInProgress: Boolean
        get() = callback != null

    /** Unbinds from the SoftPOS service and drops the current transaction callback. */
    fun unbindSoftpos() {
        tLogger.logDebug(TLOG_TAG, "Unbind service")
        // Passing null removes every queued message and posted runnable, including a battery-check
        // post from executePayToPhone that has not yet run.
        handler.removeCallbacksAndMessages(null)
        softposMessenger = null
        callback = null
        try {
            // unbindService throws IllegalArgumentException when nothing is bound; catching it
            // lets this method be called repeatedly.
            applicationContext.unbindService(serviceConnection)
        } catch (e: IllegalArgumentException) {
            tLogger.logDebug(TLOG_TAG, "Service was not bound: $e")
        }
    }

    /**
     * Starts a card payment transaction via SoftPOS.
     *
     * The provided [callback] will be called once the transaction completes.
     *
     * @param activity The activity context required for starting the Pay to Phone screen
     * @param transactionData SoftPOS payment transaction data
     * @param callback Callback to receive the transaction result
     */
    fun payToPhone(
        activity: Activity,
        transactionData: TransactionData,
        callback: Callback,
    ) {
        executePayToPhone(activity, transactionData, callback)
    }

    /**
     * Starts a card payment transaction via SoftPOS.
     *
     * The provided [callback] will be called once the transaction completes.
     *
     * @param transactionData SoftPOS payment transaction data
     * @param callback Callback to receive the transaction result
     * @param context Required for starting the Pay to Phone screen.
     *                If a non-[Activity] context is passed, the SDK will use [Intent.FLAG_ACTIVITY_NEW_TASK].
     */
    @Deprecated(
        message = "Use payToPhone(Activity, TransactionData, Callback) instead.",
        replaceWith = ReplaceWith("payToPhone(activity, transactionData, callback)"),
    )
    @JvmOverloads
    fun payToPhone(
        transactionData: TransactionData,
        callback: Callback,
        context: Context = applicationContext,
    ) {
        // Only logs; startActivityIfPossible adds FLAG_ACTIVITY_NEW_TASK for such contexts.
        if (context !is Activity) {
            tLogger.logInfo(TLOG_TAG, "Warning: payToPhone called with non-Activity context. App navigation (back stack) may be broken.")
        }
        executePayToPhone(context, transactionData, callback)
    }

    private fun executePayToPhone(
        context: Context,
        transactionData: TransactionData,
        callback: Callback,
    ) {
        tLogger.logDebug(TLOG_TAG, "payToPhone(): $transactionData, isTransactionInProgress=$isTransactionInProgress")
        // A second call gets the error on its own callback; the running transaction's callback is
        // untouched.
        if (isTransactionInProgress) {
            callback.onError(IllegalStateException("Transaction is already in progress!"))
            return
        }
        // Checks run in order and the first non-null exception wins, e.g. a failing amount means
        // tips and MID are never checked; the callback is never stored, so no transaction is
        // marked in progress.
        val amountException = TransactionValidator.validateAmount(transactionData, context)
        if (amountException != null) {
            callback.onError(amountException)
            return
        }
        val versionException = checkPayToPhoneVersion(transactionData, context)
        if (versionException != null) {
            callback.onError(versionException)
            return
        }
        val tipsException = TransactionValidator.validateTips(transactionData, context)
        if (tipsException != null) {
            callback.onError(tipsException)
            return
        }
        val midValidationException = TransactionValidator.validateMidAndTransactionId(transactionData)
        if (midValidationException != null) {
            callback.onError(midValidationException)
            return
        }

        // Stored before the posted check, so a second call during the check or prompt is rejected.
        this.callback = callback
        // Check battery optimization before proceeding with transaction
        handler.post {
            // Posted to the main looper, so the check and everything after it run on the main
            // thread whatever thread called payToPhone.
            checkAndRequestBatteryOptimization(
                context,
                tLogger,
                batteryOptimizationPromptEnabled,
            ) {
                proceedWithTransaction(context, transactionData, callback)
            }
        }
    }

    /**
     * Proceeds with the transaction after battery optimization check is complete.
     */
    private fun proceedWithTransaction(
        context: Context,
        transactionData: TransactionData,
        callback: Callback,
    ) {
        // Stored before binding so that bind failures, wake-up errors and replies can reach it.
        this.callback = callback
        try {
            bindSoftpos(
                Runnable {
                    startActivityIfPossible(context, transactionData)
                },
            )
        } catch (e: Exception) {
            // Reached when bindSoftpos throws, including errors from the start action, which runs
            // directly here when the service is already bound.
            callback.onError(e)
            this.callback = null
        }
    }

    /** Initializes logging implementation for debugging purposes. */
    fun initLogger(tLogger: TLogger) {
        this.tLogger = tLogger
    }

    @Throws(IllegalStateException::class)
    private fun bindSoftpos(onReadyToTransact: Runnable) {
        // Reuses an existing connection and runs the action synchronously.
        if (softposMessenger.isBound) {
            onReadyToTransact.run()
        } else {
            // Wake up the SoftPOS app before binding
            wakeUpPayToPhone()

            val intent =
                Intent(IPC_PAYMENT_SERVICE_ACTION).apply {
                    setPackage(P2P_PACKAGE_NAME)
                }
            // Must be set before bindService, since onServiceConnected fires only afterwards and
            // reads it then.
            serviceConnection.onReadyToTransact = onReadyToTransact
            val isBound =
                applicationContext.bindService(
                    intent,
                    serviceConnection,
                    Context.BIND_AUTO_CREATE or Context.BIND_IMPORTANT,
                )

            // bindService returned false, so the error is reported and unbindSoftpos resets the
            // connection state and clears the callback.
            if (!isBound) {
                callback?.onError(IllegalStateException("Failed to bind to $P2P_APP_NAME ($P2P_PACKAGE_NAME)!"))
                unbindSoftpos()
            }
        }
    }

    /**
     * Wakes up the Pay to Phone service before binding by calling the WakeUpProvider.
     * A failure is thrown, so proceedWithTransaction reports it to the current callback.
     */
    private fun wakeUpPayToPhone() {
        val wakeUpUri = Uri.parse(WAKE_UP_PROVIDER_CONTENT_URI)
        tLogger.logInfo(TLOG_TAG, "Wake-up: $WAKE_UP_PROVIDER_AUTHORITY")
        try {
            // Querying the provider's type makes Android start its process; the returned type is
            // ignored.
            applicationContext.contentResolver.getType(wakeUpUri)
            tLogger.logInfo(TLOG_TAG, "Wakeup Success")
        } catch (e: Exception) {
            tLogger.logInfo(TLOG_TAG, "Wake-up Error: ${e.message}")
            // Stops bindSoftpos; proceedWithTransaction reports it to the callback and clears it.
            throw IllegalStateException("Failed to wake up pay to phone process!")
        }
    }

    private fun startActivityIfPossible(
        context: Context,
        transactionData: TransactionData,
    ) {
        // IPC available, start the SoftPOS payment screen
        payToPhoneIPC(transactionData, context)

        // Built after the IPC send, so an exception there means no screen is started.
        val intent =
            Intent(PAYMENT_ACTION).apply {
                addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                if (context !is Activity) {
                    // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a
                    // non-Activity context.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            }
        context.startActivity(intent)
    }

    @Throws(IllegalStateException::class, RemoteException::class)
    private fun payToPhoneIPC(
        transactionData: TransactionData,
        context: Context,
    ) {
        // Reads the volatile field once so the check and the send use the same instance.
        val messenger = softposMessenger
        if (!messenger.isBound) {
            throw IllegalStateException("Messenger is not bound. Did you forget to call bindSoftpos()?")
        }

        val paymentMethod = transactionData.paymentMethod
        // Only RefundTransactionData can provide transaction ID for refund transactions.
        val transactionId = (transactionData as? RefundTransactionData)?.transactionId

        // Store client package for use in delayed health check messages
        clientPackage = context.packageName

        // Taken from the shared message pool and returned to it in the finally below.
        val message = Message.obtain(null, IPC_PAY)
        message.clientPackage = context.packageName
        // Replies to this message go to clientMessenger and so to the handler above.
        message.replyTo = clientMessenger
        // 2 for a refund, 1 for a payment
        message.arg1 = if (transactionId != null) IPC_A1_REFUND else IPC_A1_PAYMENT
        // For arg1, every RefundTransactionData gives 2, since its transactionId is never null, and
        // any other data gives 1.
        message.arg2 = paymentMethod.ipcArgValue

        // Prepare message data
        val data = message.data
        data.appendData(transactionData)

        try {
            messenger?.send(message)
        } catch (e: RemoteException) {
            tLogger.logError(TLOG_TAG, "Send message", e)
            // Rethrown after logging so onServiceConnected or proceedWithTransaction can report it
            // to the callback.
            throw e
        } finally {
            message.recycle()
        }
    }

    /**
     * Sends a health check response back to the SoftPOS service indicating whether the callback
     * successfully registered the transaction result.
     *
     * @param isRegistered `true` if the callback was successfully registered, `false` if there was an error
     * @param packageName Package name of the client to include in the message
     */
    @Throws(IllegalStateException::class, RemoteException::class)
    private fun sendHealthCheckResult(
        isRegistered: Boolean,
        packageName: String?,
    ) {
        val messenger = softposMessenger
        if (!messenger.isBound) {
            throw IllegalStateException("Messenger is not bound. Did you forget to call bindSoftpos()?")
        }

        // clientPackage stays null until payToPhoneIPC has run, so a payment reply before any
        // request ends up in onError.
        if (packageName.isNullOrBlank()) {
            throw IllegalStateException("Package name is null or empty")
        }

        // Same pooled-message handling as payToPhoneIPC, with replies again routed to the handler.
        val message = Message.obtain(null, IPC_HEALTH_CHECK)
        message.clientPackage = packageName
        message.replyTo = clientMessenger
        // 6 if registered, 7 otherwise
        message.arg1 = if (isRegistered) IPC_A1_HEALTH_CHECK_SUCCESS else IPC_A1_HEALTH_CHECK_FAILURE

        try {
            messenger?.send(message)
        } catch (e: RemoteException) {
            tLogger.logError(TLOG_TAG, "Send health check message failed", e)
            throw e
        } finally {
            message.recycle()
        }
    }

    companion object {
        /**
         * Factory method for immutable singleton usage
         *
         * @param context Context needed to bind to the SoftPOS service
         */
        @JvmStatic
        fun create(context: Context): TSoftposManager {
            // Each call builds a new instance; keeping one shared instance is up to the caller.
            return TSoftposManager(context.applicationContext)
        }
    }

    // Test helper methods for unit tests

    @VisibleForTesting
    internal fun setMessengerForTest(messenger: Messenger) {
        // Lets tests set up a bound state without a real service connection.
        softposMessenger = messenger
    }

    @VisibleForTesting
    internal fun handleMessageForTest(message: Message) {
        // Goes through the real handler, so the message is handled later on the main looper, not
        // during this call.
        handler.sendMessage(message)
    }
}
