/*
 * Turns a success-message Bundle into a SoftposResult. Each field is read under a fixed key, and
 * check throws IllegalStateException at the first missing or invalid value. The caller passes the
 * key that holds the transaction id.
 */
package ru.evmebex.posterminal.p2psdk

import android.os.Bundle

internal fun SoftposResult(
    bundle: Bundle,
    paymentMethod: PaymentMethod,
    transactionKey: String,
    isRefund: Boolean
): SoftposResult {
    // Bundle.getLong returns 0 for an absent key, so the > 0 check below also rejects a missing
    // transactionId.
    val transactionId = bundle.getLong(transactionKey)
    check(transactionId > 0L) { "Incorrect success message: transactionId=$transactionId, paymentMethod=$paymentMethod" }
    val amount = bundle.getLong(AMOUNT_KEY)
    check(amount > 0L) { "Incorrect success message: amount=$amount, paymentMethod=$paymentMethod" }
    val dateTime = bundle.getString(DATE_TIME_KEY)
    // Rejects null, empty and blank values, which guarantees that the later !! succeeds.
    check(!dateTime.isNullOrBlank()) { "Incorrect success message: dateTime=$dateTime, paymentMethod=$paymentMethod" }
    val tid = bundle.getLong(TERMINAL_ID_KEY)
    check(tid > 0L) { "Incorrect success message: tid=$tid, paymentMethod=$paymentMethod" }
    val mid = bundle.getLong(MERCHANT_ID_KEY)
    check(mid > 0L) { "Incorrect success message: mid=$mid, paymentMethod=$paymentMethod" }
    return SoftposResult(
        amount = amount,
        dateTime = dateTime!!,
        isRefund = isRefund,
        mid = mid,
        paymentMethod = paymentMethod,
        transactionId = transactionId,
        tid = tid
    )
}
