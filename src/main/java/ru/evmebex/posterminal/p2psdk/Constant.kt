/*
 * Shared constants for talking to the payment app: its package name, intent actions, the content
 * URI used to wake its process, bundle keys, per-method amount limits in minor units, and the
 * integer codes placed in Message what, arg1 and arg2. MessageExt compares incoming messages
 * directly against these codes, so they must match what the other process sends.
 */
package ru.evmebex.posterminal.p2psdk

// Общее
internal const val TLOG_TAG = "TSoftposManager"

// Intent action 
internal const val PAYMENT_ACTION = "ru.evmebex.posterminal.action.PAYMENT"
internal const val IPC_PAYMENT_SERVICE_ACTION = "ru.evmebex.posterminal.action.PAY_TO_PHONE"

// Мат часть для Wake up процесса
internal const val WAKE_UP_PROVIDER = "WakeUpProvider"
/**
 * Resolves to ru.tinkoff.posterminal.WakeUpProvider, which ties the provider authority to the
 * payment app's package name.
 */
internal const val WAKE_UP_PROVIDER_AUTHORITY = "$P2P_PACKAGE_NAME.$WAKE_UP_PROVIDER"
internal const val WAKE_UP_PROVIDER_CONTENT_URI =
    "content://${WAKE_UP_PROVIDER_AUTHORITY}/wakeup"

// Версии
internal const val MIN_P2P_TIPS_SUPPORT_VERSION_NAME = "1.2.29"

internal const val P2P_APP_NAME = "Pay to phone"

// Bundle keys
internal const val AMOUNT_KEY = "amount"
internal const val RRN_KEY = "rrn"
internal const val PAYMENT_ID_KEY = "payment_id"
internal const val DATE_TIME_KEY = "date_time"
internal const val TERMINAL_ID_KEY = "terminal_id"
internal const val MERCHANT_ID_KEY = "merchant_id"
internal const val TIPS_AMOUNT_KEY = "tips_amount"
internal const val TIPS_FEE_KEY = "tips_fee"
internal const val TIPS_LAYOUT_ID_KEY = "tips_layout_id"
internal const val ERROR_MESSAGE_KEY = "error_message"
internal const val ERROR_CODE_KEY = "error_code"
internal const val UUID_KEY = "uuid"


// Минимальная/максимальные сумма транзакции для QR/NFC
internal const val MIN_MONEY_AMOUNT_QR = 1000L
/**
 * The QR range is 1000 to 100000000 minor units, which is 10.00 to 1 000 000.00 for a rouble
 * account.
 */
internal const val MAX_MONEY_AMOUNT_QR = 100000000L

internal const val MIN_MONEY_AMOUNT_NFC = 100L
/**
 * The NFC range is 100 to 99999999999 minor units, so NFC has the lower minimum and QR has the
 * lower maximum.
 */
internal const val MAX_MONEY_AMOUNT_NFC = 99999999999L

// Аргумент first
internal const val IPC_PAY = 2
/**
 * These are values for Message.what, where 3 marks a success reply and 4 a failure reply.
 */
internal const val IPC_RESULT_SUCCESS = 3
internal const val IPC_RESULT_FAILURE = 4

// double/long привязка А1 -> А2
internal const val IPC_A1_PAYMENT = 1
/**
 * These are arg1 values telling a payment from a refund.
 */
internal const val IPC_A1_REFUND = 2

// double/long привязка А2 -> А1
internal const val IPC_A2_NFC = 1
/**
 * These arg2 values repeat the numbers used for arg1, so each is meaningful only in its own
 * argument slot.
 */
internal const val IPC_A2_QR = 2
internal const val IPC_A2_UNDEFINED = 3

// HealthCheck задачи
internal const val IPC_HEALTH_CHECK = 5
internal const val IPC_A1_HEALTH_CHECK_SUCCESS = 6
internal const val IPC_A1_HEALTH_CHECK_FAILURE = 7

// Коды ошибок
internal const val REJECT_BY_USER_ERROR_CODE  = 1001
/**
 * toTransactionException falls back to REJECT_BY_USER_ERROR_CODE when a reply has no error_code.
 */
internal const val VALIDATION_ERROR_CODE      = 2001
internal const val TIPS_VALIDATION_ERROR_CODE = 2004
internal const val TIPS_P2P_VERSION_ERROR_CODE = 4002
