/*
 * Exception that carries an integer code and optional details.
 */
package ru.evmebex.posterminal.p2psdk

/**
 * Message is code and details joined by ", "; null details print as "null", e.g. "5, null".
 */
public class SoftposException internal constructor(public val code: Int, public val details: String?) :
  Exception(listOf(code, details).joinToString())
