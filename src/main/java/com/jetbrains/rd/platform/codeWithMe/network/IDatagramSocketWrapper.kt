package com.jetbrains.rd.platform.codeWithMe.network

import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.InetSocketAddress

/**
 * A datagram socket shared by several users: each one gets the datagrams of the addresses it advises.
 */
interface IDatagramSocketWrapper {
  val localAddress: InetSocketAddress?

  fun send(bytes: ByteArray, address: InetSocketAddress)

  /**
   * The handler stops getting datagrams once its lifetime ends.
   */
  fun adviseOnSpecificAddressPackets(lifetime: Lifetime, address: InetSocketAddress, handler: (ByteArray) -> Unit)

  /**
   * Gets only the datagrams whose sender has no specific handler.
   */
  fun adviseOnRemainingPackets(lifetime: Lifetime, handler: (InetSocketAddress, ByteArray) -> Unit)
}
