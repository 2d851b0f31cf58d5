// Stand-in for the QUIC native library's structure: where a datagram to send goes.
package com.jetbrains.quiche.stubs

import com.sun.jna.Pointer
import com.sun.jna.Structure

@Suppress("ClassName", "PropertyName")
@Structure.FieldOrder("to", "to_len")
class quiche_send_info(pointer: Pointer) : Structure(pointer) {
  @JvmField
  var to = ByteArray(128)

  @JvmField
  var to_len = 0
}
