/*
 * Immutable payment request that appendData turns into bundle extras, and the only transaction
 * type whose tips get written. Instances come only from create, which defaults to the UNDEFINED
 * method with no mid and no tips.
 */
package ru.evmebex.posterminal.p2psdk

/**
 * Данные платежа.
 *
 * @param amount сумма транзакции в минимальных единицах на счете (например, копейки — для счета в рублях).
 * @param paymentMethod способ оплаты.
 * @param mid идентификационный номер магазина, на который будет выполнен зачисление, если отличается от магазина, указанного в Mapping, или необходимо проводить оплату без использования Mapping
 * @param paymentTips данные для чаевых
 *
 */
class PaymentTransactionData private constructor(
    override val amount: Long,
    override val paymentMethod: PaymentMethod,
    override val mid: Long?,
    val paymentTips: PaymentTipsData?
) : TransactionData {

    /**
     * Equality covers all four fields, and tips compare by value because PaymentTipsData is a data
     * class.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PaymentTransactionData) return false

        if (amount != other.amount) return false
        if (paymentMethod != other.paymentMethod) return false
        if (mid != other.mid) return false
        if (paymentTips != other.paymentTips) return false

        return true
    }

    /**
     * Folds the same fields as equals with the usual multiplier of 31, using 0 for a null mid or
     * null tips, so equal objects always get equal hashes.
     */
    override fun hashCode(): Int {
        var result = amount.hashCode()
        result = 31 * result + paymentMethod.hashCode()
        result = 31 * result + (mid?.hashCode() ?: 0)
        result = 31 * result + (paymentTips?.hashCode() ?: 0)
        return result
    }

    /**
     * Nested tips print through the data-class toString of PaymentTipsData.
     */
    override fun toString(): String {
        return "PaymentTransactionData(amount=$amount, paymentMethod=$paymentMethod, mid=$mid, paymentTips=$paymentTips)"
    }

    companion object {
        /**
         * Создает данные для платежа.
         *
         * @param amount сумма транзакции в минимальных единицах на счете (например, копейки — для счета в рублях).
         * @param paymentMethod способ оплаты, по умолчанию [PaymentMethod.UNDEFINED].
         * @param mid идентификационный номер магазина, на который будет выполнен зачисление, если отличается от магазина, указанного в Mapping, или необходимо проводить оплату без использования Mapping.
         * @param paymentTips данные для чаевых.
         */
        @JvmOverloads
        @JvmStatic
        fun create(
            amount: Long,
            paymentMethod: PaymentMethod = PaymentMethod.UNDEFINED,
            mid: Long? = null,
            paymentTips: PaymentTipsData? = null
        ): PaymentTransactionData {
            // Values are stored as given, and amount is not checked against the paymentMethod
            // minAmount and maxAmount here.
            return PaymentTransactionData(amount, paymentMethod, mid, paymentTips)
        }
    }
}
