/*
 * Asks the user, at most once a day, to exempt the app from battery optimization, using a dialog
 * whose positive button opens system settings. checkAndRequestBatteryOptimization runs a chain of
 * early exits: feature off, no Activity, already exempt, or shown within the cooldown. Each exit
 * calls onComplete at once. Otherwise it shows the dialog and stores the time in private
 * SharedPreferences, which shouldShowDialog reads on later calls. On the dialog path, onComplete
 * waits until the dialog is dismissed or fails to build.
 */
package ru.evmebex.posterminal.p2psdk.manager

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import ru.evmebex.posterminal.p2psdk.R
import ru.evmebex.posterminal.p2psdk.TLOG_TAG
import ru.evmebex.posterminal.p2psdk.TLogger

private const val PREFS_NAME = "p2psdk_battery_optimization"
private const val KEY_LAST_SHOWN_TIMESTAMP = "last_shown_timestamp"
/**
 * 24 × 60 × 60 × 1000 = 86,400,000 ms. The first 86,400 fits in Int before the Long multiply, so
 * nothing overflows.
 */
private const val COOLDOWN_MILLIS = 24 * 60 * 60 * 1000L // 1 день

/**
 * Показывает диалог об отключении оптимизации батареи, если необходимо
 *
 * @param context Контекст (должен быть Activity)
 * @param logger Логгер
 * @param isEnabled Включена ли проверка
 * @param onComplete Колбэк, вызываемый после закрытия диалога (или если диалог не показан)
 */
internal fun checkAndRequestBatteryOptimization(
    context: Context,
    logger: TLogger,
    isEnabled: Boolean,
    onComplete: () -> Unit
) {
    if (!isEnabled) {
        logger.logDebug(TLOG_TAG, "Battery optimization prompt is disabled")
        onComplete()
        return
    }

    // An AlertDialog needs an Activity window, and the smart cast lets the context be passed on
    // below as an Activity.
    if (context !is Activity) {
        logger.logDebug(
            TLOG_TAG,
            "Cannot show battery optimization dialog: context is not an Activity"
        )
        onComplete()
        return
    }

    if (isIgnoringBatteryOptimizations(context)) {
        logger.logDebug(TLOG_TAG, "App is already ignoring battery optimizations")
        onComplete()
        return
    }

    if (!shouldShowDialog(context)) {
        logger.logDebug(
            TLOG_TAG,
            "Battery optimization dialog was shown recently, skipping"
        )
        onComplete()
        return
    }

    // onComplete is not called here, because showBatteryOptimizationDialog fires it on dismiss or
    // on failure. The timestamp is written after the show call returns, so the cooldown starts
    // from this attempt.
    showBatteryOptimizationDialog(context, logger, onComplete)
    updateLastShownTimestamp(context)
}

private fun isIgnoringBatteryOptimizations(context: Context): Boolean {
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        ?: return true // Если PowerManager недоступен, считаем что оптимизация отключена
    return powerManager.isIgnoringBatteryOptimizations(context.packageName)
}

private fun shouldShowDialog(context: Context): Boolean {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val lastShown = prefs.getLong(KEY_LAST_SHOWN_TIMESTAMP, 0L)
    val currentTime = System.currentTimeMillis()
    // With no stored stamp, the default 0 makes the difference huge, so the first run shows the
    // dialog. A stamp 23 hours old gives 82,800,000 < 86,400,000 and returns false. A clock set
    // back before the stamp gives a negative difference and also false.
    return currentTime - lastShown >= COOLDOWN_MILLIS
}

private fun updateLastShownTimestamp(context: Context) {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    prefs.edit().putLong(KEY_LAST_SHOWN_TIMESTAMP, System.currentTimeMillis()).apply()
}

private fun showBatteryOptimizationDialog(
    activity: Activity,
    logger: TLogger,
    onComplete: () -> Unit
) {
    try {
        // A null listener on the negative button still dismisses the dialog, which fires the
        // dismiss listener and so onComplete.
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.pay_to_phone_sdk_battery_optimization_title)
            .setMessage(R.string.pay_to_phone_sdk_battery_optimization_message)
            .setNegativeButton(
                R.string.pay_to_phone_sdk_battery_optimization_negative,
                null
            )
            .setPositiveButton(
                R.string.pay_to_phone_sdk_battery_optimization_positive,
                null
            )
            .setOnDismissListener { onComplete() }
            .create()

        // getButton returns the button view only after show(), so the positive listener is swapped
        // after this call rather than set on the builder.
        dialog.show()

        // Переопределяем обработчик позитивной кнопки, чтобы диалог не закрывался
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            openBatteryOptimizationSettings(activity, logger)
            // Диалог не закрываем - пользователь сам закроет его после возврата
        }

        logger.logDebug(TLOG_TAG, "Battery optimization dialog shown")
    } catch (e: Exception) {
        logger.logError(TLOG_TAG, "Failed to show battery optimization dialog", e)
        // Keeps the rule that onComplete runs even when the dialog could not be shown.
        onComplete()
    }
}

private fun openBatteryOptimizationSettings(context: Context, logger: TLogger) {
    try {
        val uri = Uri.parse("package:${context.packageName}")
        try {
            // Пытаемся открыть список всех приложений
            val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            context.startActivity(intent)
        } catch (e: Exception) {
            logger.logDebug(
                TLOG_TAG,
                "Battery list intent failed, trying App Details"
            )
            // Fallback на страницу настроек конкретного приложения
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = uri
            }
            context.startActivity(intent)
        }
    } catch (e2: Exception) {
        // Reached when both intents throw, for example when no activity handles either. The
        // failure is only logged and the dialog stays open.
        logger.logError(
            TLOG_TAG,
            "Failed to open battery optimization settings",
            e2
        )
    }
}
