/*
 * Checks transaction input before processing and returns a SoftposException for the first problem
 * found, or null when the data passes. Each validate method is independent and inspects only the
 * transaction subtype it cares about, so callers run each one separately. getAmountString turns
 * kopeck amounts into localized ruble and kopeck text for the amount error message.
 */
package ru.evmebex.posterminal.p2psdk.manager

import android.content.Context
import ru.evmebex.posterminal.p2psdk.PaymentTransactionData
import ru.evmebex.posterminal.p2psdk.R
import ru.evmebex.posterminal.p2psdk.RefundTransactionData
import ru.evmebex.posterminal.p2psdk.SoftposException
import ru.evmebex.posterminal.p2psdk.TIPS_VALIDATION_ERROR_CODE
import ru.evmebex.posterminal.p2psdk.TransactionData
import ru.evmebex.posterminal.p2psdk.VALIDATION_ERROR_CODE

internal object TransactionValidator {

    fun validateAmount(transactionData: TransactionData, context: Context): SoftposException? {
        val amount = transactionData.amount
        val paymentMethod = transactionData.paymentMethod
        // Both bounds are inclusive. With minAmount 100 and maxAmount 500000, the amounts 100 and
        // 500000 pass and 99 fails with code 2001.
        return if (amount < paymentMethod.minAmount || amount > paymentMethod.maxAmount) {
            SoftposException(
                code = VALIDATION_ERROR_CODE,
                details = context.getString(
                    R.string.pay_to_phone_sdk_invalid_amount,
                    getAmountString(paymentMethod.minAmount, context),
                    getAmountString(paymentMethod.maxAmount, context),
                    context.packageManager.getApplicationLabel(context.applicationInfo)
                )
            )
        } else {
            null
        }
    }

    fun validateTips(transactionData: TransactionData, context: Context): SoftposException? {
        if (transactionData is PaymentTransactionData) {
            // A null tips object passes, and the return inside let exits validateTips itself. The
            // tip amount must be positive and layoutId non-blank. fee may be null, but if present
            // it must be positive.
            transactionData.paymentTips?.let { tipsData ->
                if (tipsData.amount <= 0 ||
                    tipsData.layoutId.isBlank() ||
                    (tipsData.fee != null && (tipsData.fee <= 0))
                ) {
                    return SoftposException(
                        code = TIPS_VALIDATION_ERROR_CODE,
                        details = context.getString(
                            R.string.pay_to_phone_invalid_tips_data,
                            context.packageManager.getApplicationLabel(context.applicationInfo)
                        )
                    )
                }
            }
        }
        return null
    }

    fun validateMidAndTransactionId(transactionData: TransactionData): SoftposException? {
        if (transactionData is RefundTransactionData) {
            // transactionId is checked before mid, so when both are invalid only the transactionId
            // error is reported. Payments always pass.
            return if (transactionData.transactionId <= 0) {
                SoftposException(
                    code = VALIDATION_ERROR_CODE,
                    details = "Incorrect transactionId=${transactionData.transactionId}"
                )
            } else if (transactionData.mid <= 0) {
                SoftposException(
                    code = VALIDATION_ERROR_CODE,
                    details = "Incorrect mid=${transactionData.mid}"
                )
            } else {
                null
            }
        }
        return null
    }

    fun getAmountString(amount: Long, context: Context): String {
        // Amounts are in kopecks. 15000 gives 150 rub with no kopecks, 50 gives only kopecks, and
        // 12345 gives 123 rub 45 kop.
        val rubles = amount / 100
        val cop = amount % 100

        return when {
            cop == 0L -> {
                context.getString(R.string.pay_to_phone_sdk_amount_part_rub, rubles)
            }

            rubles == 0L -> {
                context.getString(R.string.pay_to_phone_sdk_amount_part_cop, cop)
            }

            else -> {
                context.getString(R.string.pay_to_phone_sdk_amount_part_rub_cop, rubles, cop)
            }
        }
    }
}
