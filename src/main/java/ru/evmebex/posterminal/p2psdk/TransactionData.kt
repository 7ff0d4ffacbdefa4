package ru.evmebex.posterminal.p2psdk

/**
 * Represents the data required to start a secure transaction with the SoftPOS service.
 *
 * This interface defines the minimum set of parameters needed to initiate a payment session.
 */
sealed interface TransactionData {
    /**
     * The payment amount.
     */
    val amount: Long

    /**
     * The payment method to use for the transaction.
     *
     * @see [PaymentMethod]
     */
    val paymentMethod: PaymentMethod

    /**
     * The Merchant Identifier (MID) associated with the transaction, or null.
     */
    val mid: Long?
}
