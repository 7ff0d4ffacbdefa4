/*
 * Carries the outcome of a successful operation (amount, dateTime text, refund flag, mid, tid,
 * transactionId and payment method) as a read-only value. Code outside the module cannot build it,
 * because the constructor is internal. Inside the module, the Bundle-reading SoftposResult
 * function creates it after checking every field.
 */
package ru.evmebex.posterminal.p2psdk

/**
 * Every field is a val, so a result never changes after it is created.
 */
class SoftposResult internal constructor(
    val amount: Long,
    val dateTime: String,
    val isRefund: Boolean,
    val mid: Long,
    val paymentMethod: PaymentMethod,
    val transactionId: Long,
    val tid: Long
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SoftposResult) return false

        if (amount != other.amount) return false
        if (dateTime != other.dateTime) return false
        if (isRefund != other.isRefund) return false
        if (mid != other.mid) return false
        if (paymentMethod != other.paymentMethod) return false
        if (transactionId != other.transactionId) return false
        if (tid != other.tid) return false

        return true
    }

    override fun hashCode(): Int {
        var result = amount.hashCode()
        result = 31 * result + dateTime.hashCode()
        result = 31 * result + isRefund.hashCode()
        result = 31 * result + mid.hashCode()
        result = 31 * result + paymentMethod.hashCode()
        result = 31 * result + transactionId.hashCode()
        result = 31 * result + tid.hashCode()
        return result
    }

    /**
     * dateTime is quoted so that an empty or space-padded value stays visible in logs.
     */
    override fun toString(): String {
        return "SoftposResult(" +
            "amount=$amount, " +
            "dateTime='$dateTime', " +
            "isRefund=$isRefund, " +
            "mid=$mid, " +
            "paymentMethod=$paymentMethod, " +
            "transactionId=$transactionId, " +
            "tid=$tid)"
    }
}
