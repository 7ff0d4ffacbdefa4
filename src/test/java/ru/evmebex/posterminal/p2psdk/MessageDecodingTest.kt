/*
 * Checks how reply Messages from the payment service become a SoftposResult or an exception, and
 * that transaction data survives a Parcel and compares by value. Replies come from reply(), which
 * starts from a complete success reply, so each case changes only what it names.
 */
package ru.evmebex.posterminal.p2psdk

import android.os.Message
import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessageDecodingTest {
    /**
     * Defaults give a complete NFC payment success reply; without names one bundle key to remove,
     * so a case can differ from a valid reply by that single key.
     */
    private fun reply(what: Int = IPC_RESULT_SUCCESS, arg1: Int = IPC_A1_PAYMENT, arg2: Int = IPC_A2_NFC, without: String? = null) =
        Message.obtain(null, what, arg1, arg2).apply {
            data.putLong(RRN_KEY, 7)
            data.putLong(PAYMENT_ID_KEY, 8)
            data.putLong(AMOUNT_KEY, 100)
            data.putString(DATE_TIME_KEY, "2026-12-16T10:00:00")
            data.putLong(TERMINAL_ID_KEY, 1)
            data.putLong(MERCHANT_ID_KEY, 2)
            without?.let { data.remove(it) }
        }

    @Test
    fun successReplyIsDecodedFromItsArgsAndRejectedWhenWrongOrIncomplete() {
        // With QR the expected result holds 8, the PAYMENT_ID_KEY value, not 7 from RRN_KEY.
        assertEquals(
            SoftposResult(100, "2026-12-16T10:00:00", true, 2, PaymentMethod.QR, 8, 1),
            reply(arg1 = IPC_A1_REFUND, arg2 = IPC_A2_QR).toSoftposResult(),
        )
        val wrong = listOf(
            reply(what = IPC_RESULT_FAILURE), reply(arg1 = 3), reply(arg2 = IPC_A2_UNDEFINED),
            reply(arg1 = IPC_A1_REFUND, arg2 = IPC_A2_UNDEFINED),
        ) + listOf(RRN_KEY, AMOUNT_KEY, DATE_TIME_KEY, TERMINAL_ID_KEY, MERCHANT_ID_KEY).map { reply(without = it) }
        for (message in wrong) {
            assertThrows(IllegalStateException::class.java) { message.toSoftposResult() }
        }
    }

    @Test
    fun failureReplyWithoutCodeOrMessageGives1001AndNull() {
        // A failure Message with an empty bundle, so it has neither an error code nor an error
        // message key.
        val error = Message.obtain(null, IPC_RESULT_FAILURE).toTransactionException()

        assertEquals(1001 to null, error.code to error.details)
        // The message joins the code and the details with a comma, and a missing detail prints as
        // null.
        assertEquals("1001, null", error.message)
    }

    @Test
    fun tipsSurviveAParcelAndTransactionDataComparesByValue() {
        val tips = PaymentTipsData.create(500, null, "tips")
        val parcel = Parcel.obtain().apply {
            writeParcelable(tips, 0)
            // Rewinds to the start; without it the read would begin after the written data.
            setDataPosition(0)
        }
        @Suppress("DEPRECATION")
        assertEquals(tips, parcel.readParcelable<PaymentTipsData>(tips.javaClass.classLoader))

        val payment = PaymentTransactionData.create(100, PaymentMethod.NFC, 1, tips)
        val same = PaymentTransactionData.create(100, PaymentMethod.NFC, 1, PaymentTipsData.create(500, null, "tips"))
        // Pairing each value with its hash checks equals and hashCode together for tips built
        // anew.
        assertEquals(payment to payment.hashCode(), same to same.hashCode())
        val refund = RefundTransactionData.create(100, PaymentMethod.NFC, 1, 2)
        assertEquals(refund, RefundTransactionData.create(100, PaymentMethod.NFC, 1, 2))
        assertNotEquals(refund, RefundTransactionData.create(100, PaymentMethod.NFC, 1, 3))
    }
}
