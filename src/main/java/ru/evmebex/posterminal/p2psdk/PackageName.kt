package ru.evmebex.posterminal.p2psdk

/**
 * Not derived from the intent actions in Constant.kt; the two change independently.
 */
private const val P2P_PACKAGE_PREFIX = "ru.tinkoff"
public const val P2P_PACKAGE_NAME = "$P2P_PACKAGE_PREFIX.posterminal"
