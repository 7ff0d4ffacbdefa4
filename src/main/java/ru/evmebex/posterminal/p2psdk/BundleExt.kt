/*
 * Bundle extensions that write a TransactionData into IPC extras and print a bundle's entries as a
 * brace-wrapped string.
 */
package ru.evmebex.posterminal.p2psdk

import android.os.Bundle
import java.util.UUID

/**
 * Добавляет в bundle данные транзакции.
 */
internal fun Bundle.appendData(transactionData: TransactionData): Bundle {
    // A new random UUID is made on every call, so appending the same data twice gives two
    // different uuid values.
    val uuid = UUID.randomUUID().toString()

    putLong(AMOUNT_KEY, transactionData.amount)
    putString(UUID_KEY, uuid)
    transactionData.mid?.let {
        putLong(MERCHANT_ID_KEY, it)
    }

    if (transactionData is PaymentTransactionData) {
        transactionData.paymentTips?.let { tips ->
            putLong(TIPS_AMOUNT_KEY, tips.amount)
            tips.fee?.let { putLong(TIPS_FEE_KEY, it) }
            putString(TIPS_LAYOUT_ID_KEY, tips.layoutId)
        }
    }

    if (transactionData is RefundTransactionData) {
        // For refunds, transactionId goes under rrn for NFC or payment_id for QR. UNDEFINED throws
        // IllegalStateException after amount, uuid and merchant_id are already in the bundle.
        val key = when (transactionData.paymentMethod) {
            PaymentMethod.NFC -> RRN_KEY
            PaymentMethod.QR -> PAYMENT_ID_KEY
            else -> error("Incorrect paymentMethod in refund case")
        }

        putLong(key, transactionData.transactionId)
    }

    return this
}

internal fun Bundle.toStringFormat(): String {
    // Gives output like {amount=1000, uuid=...}, with each value printed through the toString of
    // get(k).
    return keySet().joinToString(prefix = "{", postfix = "}") { k -> "$k=${get(k)}" }
}
