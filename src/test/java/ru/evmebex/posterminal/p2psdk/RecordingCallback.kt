package ru.evmebex.posterminal.p2psdk

/** Keeps what the SDK hands to its Callback; answers onTransactionRegistered with [registered]. */
class RecordingCallback(private val registered: Boolean = true) : Callback {
    val results = mutableListOf<SoftposResult>()
    val errors = mutableListOf<Throwable>()

    override fun onTransactionRegistered(softposResult: SoftposResult): Boolean {
        results += softposResult
        return registered
    }

    override fun onError(e: Throwable) {
        errors += e
    }
}
