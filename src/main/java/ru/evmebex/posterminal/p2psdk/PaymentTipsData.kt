/*
 * Parcelable tip details that appendData writes as tips_amount, tips_fee and tips_layout_id, with
 * the fee written only when it is non-null.
 */
package ru.evmebex.posterminal.p2psdk

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Данные для чаевых.
 *
 * @param amount сумма чаевых
 * @param fee сумма комиссии
 * @param layoutId идентификатор страницы с клавиатурой ввода чаевых
 */
@Parcelize
data class PaymentTipsData private constructor(
    val amount: Long,
    val fee: Long?,
    val layoutId: String,
) : Parcelable {

    /**
     * The private constructor makes create the only way in. JvmOverloads gives Java callers an
     * overload without fee, and all values are stored unchanged.
     */
    companion object {
        /**
         * Создает данные чаевых.
         *
         * @param amount сумма чаевых
         * @param fee сумма комиссии
         * @param layoutId идентификатор страницы с клавиатурой ввода чаевых
         */
        @JvmStatic
        @JvmOverloads
        fun create(
            amount: Long,
            fee: Long? = null,
            layoutId: String
        ): PaymentTipsData = PaymentTipsData(amount, fee, layoutId)
    }
}
