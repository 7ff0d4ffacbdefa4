/*
 * Calls TransactionValidator's rules and checkPayToPhoneVersion directly, with no manager or
 * service involved: per-method amount bounds, amount text, tips fields, refund ids and the payment
 * app version needed for tips. Each validate or check call returns null when its rule passes, or
 * an error with a code and details.
 */
package ru.evmebex.posterminal.p2psdk.manager

import android.content.Context
import android.content.pm.PackageInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.evmebex.posterminal.p2psdk.P2P_PACKAGE_NAME
import ru.evmebex.posterminal.p2psdk.PaymentMethod
import ru.evmebex.posterminal.p2psdk.PaymentTipsData
import ru.evmebex.posterminal.p2psdk.PaymentTransactionData
import ru.evmebex.posterminal.p2psdk.RefundTransactionData

@RunWith(RobolectricTestRunner::class)
class ValidationRulesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun amountBoundsAreInclusivePerMethod() {
        // Ranges are in kopecks, listed in PaymentMethod.values() order.
        assertEquals(
            listOf(100L..99999999999L, 1000L..100000000L, 1000L..99999999999L),
            PaymentMethod.values().map { it.minAmount..it.maxAmount },
        )
        for (method in PaymentMethod.values()) {
            // One step outside each bound fails with 2001 and the bounds themselves pass, so both
            // ends are inclusive; for the first method 99 fails and 100 passes.
            val amounts = listOf(method.minAmount - 1, method.minAmount, method.maxAmount, method.maxAmount + 1)
            val codes = amounts.map {
                TransactionValidator.validateAmount(PaymentTransactionData.create(it, method), context)?.code
            }
            assertEquals(listOf(2001, null, null, 2001), codes)
        }
    }

    @Test
    fun amountTextHasRoublesKopecksOrBoth() {
        assertEquals(
            listOf("150 руб.", "50 коп.", "123 руб. 45 коп."),
            listOf(15000L, 50L, 12345L).map { TransactionValidator.getAmountString(it, context) },
        )
    }

    @Test
    fun tipsNeedAPositiveAmountALayoutAndAPositiveFeeIfAny() {
        fun check(tips: PaymentTipsData) =
            TransactionValidator.validateTips(PaymentTransactionData.create(1000, paymentTips = tips), context)

        assertNull(check(PaymentTipsData.create(1, null, "tips")))
        assertNull(check(PaymentTipsData.create(1, 1, "tips")))
        // Each bad case breaks one rule: zero amount, blank layout, zero fee; all give 2004.
        val bad = listOf(PaymentTipsData.create(0, null, "tips"), PaymentTipsData.create(1, null, " "), PaymentTipsData.create(1, 0, "tips"))
        assertEquals(listOf(2004, 2004, 2004), bad.map { check(it)?.code })
        assertEquals("Некорректные данные чаевых (ru.evmebex.posterminal.p2psdk)", check(bad[0])?.details)
    }

    @Test
    fun refundNeedsAPositiveTransactionIdThenAPositiveMid() {
        fun details(transactionId: Long, mid: Long) = TransactionValidator.validateMidAndTransactionId(
            RefundTransactionData.create(1000, PaymentMethod.NFC, transactionId, mid)
        )?.details

        // Both ids are bad here, but only transactionId is reported, so it is checked before mid.
        assertEquals("Incorrect transactionId=0", details(0, 0))
        assertEquals("Incorrect mid=-1", details(1, -1))
        assertNull(details(1, 1))
    }

    @Test
    fun tipsNeedAnInstalledPaymentAppOfAtLeast1229() {
        val withTips = PaymentTransactionData.create(1000, paymentTips = PaymentTipsData.create(100, null, "tips"))
        // Each call installs the payment app again with the given versionName before checking.
        fun check(version: String): Int? {
            shadowOf(context.packageManager).installPackage(PackageInfo().apply {
                packageName = P2P_PACKAGE_NAME
                versionName = version
            })
            return checkPayToPhoneVersion(withTips, context)?.code
        }

        // Nothing is installed yet, and no error is returned.
        assertNull(checkPayToPhoneVersion(withTips, context))
        assertEquals(
            listOf(4002, null, null, null, 4002),
            listOf("1.2.28", "1.2.29", "1.10.0", "1.3-rc1", "1.2.28-beta").map(::check),
        )
        // The last install was 1.2.28-beta, so this check fails, and its details name the version
        // needed.
        assertEquals("Для чаевых нужна версия Pay to phone не ниже 1.2.29", checkPayToPhoneVersion(withTips, context)?.details)
        // A part that is not a number, as in 1.2.x, throws instead of returning an error.
        assertThrows(IllegalStateException::class.java) { check("1.2.x") }
    }
}
