// Stand-in for the QUIC native library: a plain datagram exchange with no encryption and no loss recovery.
// Two endpoints that both connect are established once each has heard the other; stream bytes, a stream's
// fin and a close travel as plain packets; a connection that hears nothing for its idle timeout is closed.
package com.jetbrains.quiche.stubs

import com.ochafik.lang.jnaerator.runtime.NativeSize
import com.sun.jna.Pointer
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference
import java.nio.ByteBuffer
import java.util.ArrayDeque
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

internal object PlainQuiche : QuicheLibrary {
  private const val ERR_DONE = -1L
  private const val ERR_BUFFER_TOO_SHORT = -2L
  private const val ERR_INVALID_PACKET = -5L
  private const val ERR_STREAM_LIMIT = -12L

  // packet: kind, whether the sender has heard the receiver, then the kind's payload
  private const val HELLO: Byte = 0
  private const val STREAM: Byte = 1
  private const val CLOSE: Byte = 2
  private const val STREAM_HEADER = 2 + 8 + 1
  private const val MAX_STREAM_CHUNK = 1200
  private val HELLO_INTERVAL_NANOS = TimeUnit.MILLISECONDS.toNanos(100)

  private class Config {
    var idleTimeoutMillis = 0L
    var maxStreamsBidi = 0L
  }

  private class Packet(val kind: Byte, val payload: ByteArray = ByteArray(0))

  private class Stream {
    var data = ByteArray(0)
    var fin = false
    var finRead = false

    val isReadable: Boolean
      get() = data.isNotEmpty() || (fin && !finRead)
  }

  private class Connection(val config: Config, val peer: ByteArray) {
    var heardPeer = false
    var peerHeardUs = false
    var closed = false
    var lastReceived = System.nanoTime()
    var nextHello = lastReceived
    val outgoing = ArrayDeque<Packet>()
    val streams = TreeMap<Long, Stream>()

    val established: Boolean
      get() = heardPeer && peerHeardUs

    val idleDeadline: Long?
      get() = if (config.idleTimeoutMillis > 0) lastReceived + TimeUnit.MILLISECONDS.toNanos(config.idleTimeoutMillis) else null
  }

  private val handles = ConcurrentHashMap<Long, Any>()
  private val nextHandle = AtomicLong(1)

  private fun register(value: Any): Pointer = Pointer(nextHandle.getAndIncrement()).also { handles[Pointer.nativeValue(it)] = value }

  private inline fun <reified T> lookup(handle: Pointer): T = handles[Pointer.nativeValue(handle)] as T

  private fun connection(conn: PointerByReference): Connection = lookup(conn.value)

  private fun result(value: Long) = NativeSize(value)

  override fun quiche_config_new(version: Int): Pointer = register(Config())

  override fun quiche_config_set_max_idle_timeout(config: Pointer, millis: Long) {
    lookup<Config>(config).idleTimeoutMillis = millis
  }

  override fun quiche_config_set_initial_max_streams_bidi(config: Pointer, count: Long) {
    lookup<Config>(config).maxStreamsBidi = count
  }

  /**
   * Only checks that the length-prefixed names fill protosLen exactly, and stores nothing. The
   * real library keeps the list for protocol negotiation.
   */
  override fun quiche_config_set_application_protos(config: Pointer, protos: ByteArray, protosLen: NativeSize): Int {
    // a list of protocol names, each one preceded by its length
    var position = 0
    while (position < protosLen.toInt()) {
      position += 1 + (protos[position].toInt() and 0xff)
    }
    return if (position != protosLen.toInt()) ERR_BUFFER_TOO_SHORT.toInt() else 0
  }

  /**
   * No handshake is done, and serverName, scid and local are ignored. Unlike the real library,
   * which queues an initial packet at once, nothing can be sent until quiche_conn_on_timeout adds
   * a HELLO.
   */
  override fun quiche_connect(serverName: String, scid: ByteArray, scidLen: NativeSize, local: Pointer, localLen: NativeSize,
                              peer: Pointer, peerLen: NativeSize, config: Pointer): PointerByReference =
    PointerByReference(register(Connection(lookup(config), peer.getByteArray(0, peerLen.toInt()))))

  override fun quiche_conn_recv(conn: PointerByReference, buf: ByteBuffer, bufLen: NativeSize, info: quiche_recv_info): NativeSize {
    val connection = connection(conn)
    val length = bufLen.toInt()
    if (connection.closed) return result(ERR_DONE)
    if (length < 2) return result(ERR_INVALID_PACKET)
    val bytes = ByteArray(length).also { buf.duplicate().get(it) }
    when (bytes[0]) {
      HELLO -> Unit
      STREAM -> {
        if (length < STREAM_HEADER) return result(ERR_INVALID_PACKET)
        val stream = connection.streams.getOrPut(ByteBuffer.wrap(bytes, 2, 8).long) { Stream() }
        stream.data += bytes.copyOfRange(STREAM_HEADER, length)
        stream.fin = stream.fin || bytes[10] != 0.toByte()
      }
      CLOSE -> connection.closed = true
      else -> return result(ERR_INVALID_PACKET)
    }
    connection.lastReceived = System.nanoTime()
    if (!connection.heardPeer) {
      connection.heardPeer = true
      connection.outgoing.add(Packet(HELLO))
    }
    connection.peerHeardUs = connection.peerHeardUs || bytes[1] != 0.toByte()
    return result(length.toLong())
  }

  override fun quiche_conn_send(conn: PointerByReference, out: ByteBuffer, outLen: NativeSize, info: quiche_send_info): NativeSize {
    val connection = connection(conn)
    val packet = connection.outgoing.peekFirst() ?: return result(ERR_DONE)
    val bytes = byteArrayOf(packet.kind, if (connection.heardPeer) 1 else 0) + packet.payload
    if (bytes.size > outLen.toInt()) return result(ERR_BUFFER_TOO_SHORT)
    connection.outgoing.removeFirst()
    out.duplicate().apply { position(0) }.put(bytes)
    connection.peer.copyInto(info.to)
    info.to_len = connection.peer.size
    info.write()
    return result(bytes.size.toLong())
  }

  override fun quiche_conn_stream_recv(conn: PointerByReference, streamId: Long, out: ByteBuffer, bufLen: NativeSize, fin: ByteBuffer): NativeSize {
    val stream = connection(conn).streams[streamId]
    if (stream == null || !stream.isReadable) return result(ERR_DONE)
    val count = minOf(stream.data.size, bufLen.toInt())
    out.duplicate().apply { position(0) }.put(stream.data, 0, count)
    stream.data = stream.data.copyOfRange(count, stream.data.size)
    val finished = stream.fin && stream.data.isEmpty()
    stream.finRead = finished
    fin.put(0, if (finished) 1 else 0)
    return result(count.toLong())
  }

  /**
   * Always takes every byte and reports the full length. The real library applies flow control and
   * may accept fewer bytes or return QUICHE_ERR_DONE.
   */
  override fun quiche_conn_stream_send(conn: PointerByReference, streamId: Long, buf: ByteArray, bufLen: NativeSize, fin: Byte): NativeSize {
    val connection = connection(conn)
    if (connection.closed) return result(ERR_DONE)
    if ((streamId ushr 2) >= connection.config.maxStreamsBidi) return result(ERR_STREAM_LIMIT)
    val length = bufLen.toInt()
    var offset = 0
    do {
      val end = minOf(offset + MAX_STREAM_CHUNK, length)
      val header = ByteBuffer.allocate(STREAM_HEADER - 2).putLong(streamId).put(if (end == length) fin else 0).array()
      connection.outgoing.add(Packet(STREAM, header + buf.copyOfRange(offset, end)))
      offset = end
    } while (offset < length)
    return result(length.toLong())
  }

  override fun quiche_conn_readable(conn: PointerByReference): Pointer =
    register(ArrayDeque(connection(conn).streams.filterValues { it.isReadable }.keys))

  override fun quiche_stream_iter_next(iter: Pointer, streamId: LongByReference): Byte {
    streamId.value = lookup<ArrayDeque<Long>>(iter).pollFirst() ?: return 0
    return 1
  }

  override fun quiche_stream_iter_free(iter: Pointer) {
    handles.remove(Pointer.nativeValue(iter))
  }

  override fun quiche_conn_timeout_as_nanos(conn: PointerByReference): Long {
    val connection = connection(conn)
    if (connection.closed) return -1
    val deadlines = listOfNotNull(connection.idleDeadline, connection.nextHello.takeUnless { connection.established })
    return deadlines.minOrNull()?.let { maxOf(0, it - System.nanoTime()) } ?: -1
  }

  override fun quiche_conn_timeout_as_millis(conn: PointerByReference): Long =
    quiche_conn_timeout_as_nanos(conn).let { if (it < 0) it else TimeUnit.NANOSECONDS.toMillis(it) }

  override fun quiche_conn_on_timeout(conn: PointerByReference) {
    val connection = connection(conn)
    val now = System.nanoTime()
    if (connection.closed) return
    if (connection.idleDeadline?.let { now >= it } == true) {
      connection.closed = true
      connection.outgoing.clear()
    }
    else if (!connection.established && now >= connection.nextHello) {
      connection.outgoing.add(Packet(HELLO))
      connection.nextHello = now + HELLO_INTERVAL_NANOS
    }
  }

  override fun quiche_conn_is_established(conn: PointerByReference): Byte = if (connection(conn).established) 1 else 0

  /**
   * Always 0 here. The real library reports 1 while the connection is in 0-RTT early data.
   */
  override fun quiche_conn_is_in_early_data(conn: PointerByReference): Byte = 0

  override fun quiche_conn_is_closed(conn: PointerByReference): Byte = if (connection(conn).closed) 1 else 0

  /**
   * app, err and reason are ignored, since the CLOSE packet has no payload. Closed turns true at
   * once, whereas the real library first waits out a draining period.
   */
  override fun quiche_conn_close(conn: PointerByReference, app: Byte, err: Long, reason: Pointer?, reasonLen: NativeSize): Int {
    val connection = connection(conn)
    if (connection.closed) return ERR_DONE.toInt()
    connection.outgoing.add(Packet(CLOSE))
    connection.closed = true
    return 0
  }

  override fun quiche_conn_free(conn: PointerByReference) {
    handles.remove(Pointer.nativeValue(conn.value))
  }
}
