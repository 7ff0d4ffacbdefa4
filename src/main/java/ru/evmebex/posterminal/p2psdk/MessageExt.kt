/*
 * Message and Messenger extensions that tag outgoing messages with the client package and turn
 * reply messages into a SoftposResult or a SoftposException. A success reply is decoded from what,
 * then arg1 (payment or refund), then arg2 (NFC or QR), and its data bundle is passed on as it is.
 */
package ru.evmebex.posterminal.p2psdk

import android.os.Message
import android.os.Messenger

/**
 * The value lives in the message data bundle under package, and reading it before it is set throws
 * IllegalStateException.
 */
internal var Message.clientPackage: String
    get() = this.data.getString("package")
        ?: throw IllegalStateException("Need to specify package name")
    set(value) {
        this.data.putString("package", value)
    }

/**
 * Полученное из IPC сообщение конвертируется в SoftposResult
 */
internal fun Message.toSoftposResult(): SoftposResult {
    // Only success replies are decoded here, so a failure reply has to go to
    // toTransactionException instead.
    if (what != IPC_RESULT_SUCCESS) error("Message is not payment result message")

    // For example, arg1=2 with arg2=2 becomes a QR refund whose id key is payment_id.
    return when (arg1) {
        IPC_A1_PAYMENT -> {
            when (arg2) {
                IPC_A2_NFC -> SoftposResult(data, PaymentMethod.NFC, RRN_KEY, false)
                IPC_A2_QR -> SoftposResult(data, PaymentMethod.QR, PAYMENT_ID_KEY, false)
                else -> error("Payment: incorrect arg2=$arg2 in message")
            }
        }
        IPC_A1_REFUND -> {
            when (arg2) {
                IPC_A2_NFC -> SoftposResult(data, PaymentMethod.NFC, RRN_KEY, true)
                IPC_A2_QR -> SoftposResult(data, PaymentMethod.QR, PAYMENT_ID_KEY, true)
                else -> error("Refund: incorrect arg2=$arg2 in message")
            }
        }
        else -> error("Incorrect arg1=$arg1 in message")
    }
}

/**
 * Проверка, что сообщение является платежом.
 */
internal fun Message.isPayment(): Boolean {
    return this.arg1 == IPC_A1_PAYMENT
}

/**
 * Полученное из IPC сообщение конвертируется в TransactionException
 */
internal fun Message.toTransactionException(): SoftposException {
    // A reply without error_code is reported as 1001, and a missing error_message stays null.
    return SoftposException(
        code = this.data.getInt(ERROR_CODE_KEY, REJECT_BY_USER_ERROR_CODE),
        details = this.data.getString(ERROR_MESSAGE_KEY)
    )
}

/**
 * Проверяет установлено ли соединение с сервисом.
 */
internal val Messenger?.isBound: Boolean get() = this?.binder?.isBinderAlive ?: false
