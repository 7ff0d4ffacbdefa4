/*
 * Holds the immutable inputs of a refund request (amount, payment method, transactionId and mid)
 * as a TransactionData with value semantics. Instances come only from create, because the
 * constructor is private. equals and hashCode both cover all four fields, so requests with equal
 * fields are interchangeable, including as map or set keys.
 */
package ru.evmebex.posterminal.p2psdk

import kotlin.jvm.JvmStatic

class RefundTransactionData private constructor(
    override val amount: Long,
    override val paymentMethod: PaymentMethod,
    val transactionId: Long,
    override val mid: Long
) : TransactionData {
    companion object {
        @JvmStatic
        fun create(
            amount: Long,
            paymentMethod: PaymentMethod,
            transactionId: Long,
            mid: Long
        ) = RefundTransactionData(
            amount = amount,
            paymentMethod = paymentMethod,
            transactionId = transactionId,
            mid = mid
        )
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RefundTransactionData) return false

        if (amount != other.amount) return false
        if (paymentMethod != other.paymentMethod) return false
        if (transactionId != other.transactionId) return false
        if (mid != other.mid) return false

        return true
    }

    /**
     * Mixes the same four fields that equals compares, so equal objects always get equal hashes.
     */
    override fun hashCode(): Int {
        var result = amount.hashCode()
        result = 31 * result + paymentMethod.hashCode()
        result = 31 * result + transactionId.hashCode()
        result = 31 * result + mid.hashCode()
        return result
    }

    override fun toString(): String {
        return "RefundTransactionData(amount=$amount, paymentMethod=$paymentMethod, transactionId=$transactionId, mid=$mid)"
    }
}
