package com.jetbrains.rd.platform.codeWithMe.ui

/**
 * An empty list gives an empty string. Wires are joined in list order.
 */
object WireStatsPresentationUtil {
  /**
   * The traffic of the wires as a short text.
   */
  fun getWireStatsPresentableText(wires: List<WireStatsRegistryService.Wire>): String =
    wires.joinToString("; ") { "${it.name}: sent ${it.sentBytes} B, received ${it.receivedBytes} B" }
}
