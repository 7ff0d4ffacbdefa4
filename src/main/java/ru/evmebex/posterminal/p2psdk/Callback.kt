package ru.evmebex.posterminal.p2psdk

/**
 * Call requests callback
 */
public interface Callback {
  /**
   * Callback fired when new transaction registered.
   */
  public fun onTransactionRegistered(softposResult: SoftposResult): Boolean

  /**
   * Callback fired when new error occurs.
   */
  public fun onError(e: Throwable)
}
