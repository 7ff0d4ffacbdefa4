/*
 * Rejects tip-carrying payments when the app installed under the hardcoded package is older than
 * 1.2.29. checkPayToPhoneVersion reads that package's versionName and hands it to
 * isP2pTipsSupported. That function strips any dash suffix, checks the format with
 * isValidVersionFormat and compares the numeric components. A missing package is not an error,
 * while other failures are rethrown.
 */
package ru.evmebex.posterminal.p2psdk.manager

import android.content.Context
import android.content.pm.PackageManager
import ru.evmebex.posterminal.p2psdk.MIN_P2P_TIPS_SUPPORT_VERSION_NAME
import ru.evmebex.posterminal.p2psdk.P2P_APP_NAME
import ru.evmebex.posterminal.p2psdk.P2P_PACKAGE_NAME
import ru.evmebex.posterminal.p2psdk.PaymentTransactionData
import ru.evmebex.posterminal.p2psdk.R
import ru.evmebex.posterminal.p2psdk.SoftposException
import ru.evmebex.posterminal.p2psdk.TIPS_P2P_VERSION_ERROR_CODE
import ru.evmebex.posterminal.p2psdk.TLOG_TAG
import ru.evmebex.posterminal.p2psdk.TLogger
import ru.evmebex.posterminal.p2psdk.TransactionData

/**
 * Проверяет версию приложения Pay to Phone, используемую для передачи данных чаевых,
 * и возвращает исключение, если она ниже минимально допустимой.
 * @param transactionData Данные оплаты или возврата.
 * @param context Контекст для получения информации о пакетах.
 */
internal fun checkPayToPhoneVersion(transactionData: TransactionData, context: Context): SoftposException? {
    if (transactionData is PaymentTransactionData && transactionData.paymentTips != null) {
        return try {
            val packageManager = context.packageManager
            val packageInfo = packageManager.getPackageInfo(
                P2P_PACKAGE_NAME,
                0
            )
            // A null versionName throws here. Like a failed format check in isP2pTipsSupported, it
            // lands in the generic catch below.
            val version = packageInfo.versionName!!
            if (!isP2pTipsSupported(version)) {
                SoftposException(
                    code = TIPS_P2P_VERSION_ERROR_CODE,
                    details = context.getString(
                        R.string.pay_to_phone_invalid_app_version_for_tips,
                        P2P_APP_NAME,
                        MIN_P2P_TIPS_SUPPORT_VERSION_NAME
                    )
                )
            } else {
                null
            }
        } catch (e: PackageManager.NameNotFoundException) {
            TLogger.logInfo(
                TLOG_TAG,
                "Pay to Phone not installed: ${e.message}"
            )
            // An absent package does not block the transaction; only a too-old installed version
            // does.
            null
        } catch (e: Exception) {
            // error throws IllegalStateException, so unexpected failures propagate to the caller
            // instead of coming back as a SoftposException.
            error("Failed to check Pay to phone version")
        }
    }
    return null
}

/**
 * Проверяет, поддерживается ли передача данных чаевых в указанной версии.
 * @param version Версия приложения Pay to Phone для проверки.
 * @return `true`, если версия >= 1.2.29, иначе `false`.
 */
private fun isP2pTipsSupported(version: String): Boolean {
    // A suffix such as "-beta" is dropped, so "1.2.30-beta" compares as "1.2.30".
    val normalizedVersion = version.substringBefore('-')
    val normalizedMinAppVersionForTips =
        MIN_P2P_TIPS_SUPPORT_VERSION_NAME.substringBefore('-')
    TLogger.logInfo(
        TLOG_TAG,
        "Pay to phone version on device: $version (numeric: $normalizedVersion)" +
                "\nMin available for tips: $MIN_P2P_TIPS_SUPPORT_VERSION_NAME" +
                " (numeric: $normalizedMinAppVersionForTips)"
    )
    require(isValidVersionFormat(normalizedVersion)) {
        "Pay to Phone version is not in the correct format: $version"
    }
    val currentV = normalizedVersion.split(".").map { it.toInt() }
    val targetV = normalizedMinAppVersionForTips.split(".").map { it.toInt() }
    for (i in 0 until maxOf(currentV.size, targetV.size)) {
        val current = currentV.getOrElse(i) { 0 }
        val target = targetV.getOrElse(i) { 0 }
        when {
            current > target -> return true
            current < target -> return false
        }
    }
    return true
}

private fun isValidVersionFormat(version: String): Boolean {
    if (version.isBlank()) return false
    // Rejects empty components, as in "1..2" or a trailing dot, so toInt only gets digit strings.
    val parts = version.split(".")
    return parts.all { part ->
        part.isNotEmpty() && part.all { it.isDigit() }
    }
}
