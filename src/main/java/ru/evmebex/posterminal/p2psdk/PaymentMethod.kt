/*
 * Payment methods, each carrying its IPC arg2 code and its allowed amount range. UNDEFINED spans
 * the widest range, 1000 to 99999999999, by taking QR's minimum and NFC's maximum.
 */
package ru.evmebex.posterminal.p2psdk

/**
 * Метод оплаты
 *
 * @property minAmount минимальная сумма транзакции
 * @property maxAmount максимальная сумма транзакции
 */
enum class PaymentMethod(
    internal val ipcArgValue: Int,
    val minAmount: Long,
    val maxAmount: Long,
) {
    NFC(IPC_A2_NFC, MIN_MONEY_AMOUNT_NFC, MAX_MONEY_AMOUNT_NFC),
    QR(IPC_A2_QR, MIN_MONEY_AMOUNT_QR, MAX_MONEY_AMOUNT_QR),
    UNDEFINED(IPC_A2_UNDEFINED, MIN_MONEY_AMOUNT_QR, MAX_MONEY_AMOUNT_NFC)
}
