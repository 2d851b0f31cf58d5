/*
 * Runs a QUIC client connection to a single peer over a shared datagram socket, driving the quiche
 * native library through JNA. A socket callback queues each datagram from the peer and drops a
 * token in wakeupQueue, which cuts short the timed wait of a dedicated daemon thread. That thread
 * does all of the connection's work. It feeds datagrams to quiche, fires timers and moves the
 * state from connecting to connected, closed or error. It also copies readable stream data into
 * receivedQueue, writes toSendQueue payloads to stream 4 and sends every produced packet to the
 * peer. The native connection is created in the constructor before the thread starts, and the
 * thread frees it on exit.
 */
package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.quiche.stubs.quiche_recv_info
import com.jetbrains.quiche.stubs.quiche_send_info
import com.jetbrains.rd.platform.codeWithMe.state.ConnectionProperty
import com.jetbrains.rd.platform.codeWithMe.state.ConnectedState
import com.jetbrains.rd.platform.codeWithMe.state.ConnectingState
import com.jetbrains.rd.platform.codeWithMe.state.ClosedStatus
import com.jetbrains.rd.platform.codeWithMe.state.ConnectionError
import com.jetbrains.rd.platform.codeWithMe.network.IDatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.adviseWithPrev
import com.jetbrains.rd.util.string.printToString
import com.ochafik.lang.jnaerator.runtime.NativeSize
import com.sun.jna.Memory
import com.sun.jna.Pointer
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.BlockingDeque
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.random.Random

private val logger = Logger.getInstance(QuicClientStreamTransport::class.java)

/**
 * The lifetime bounds both socket subscriptions, the state logging and the worker thread. hostName
 * goes to quiche_connect and idleTimeout into the quiche config.
 */
class QuicClientStreamTransport(private val lifetime: Lifetime,
                                private val localSocket: IDatagramSocketWrapper,
                                private val peer: InetSocketAddress,
                                private val hostName: String,
                                private val idleTimeout: Duration
): QuicStreamTransport() {
    // A fixed prefix followed by the peer address; nearly every log line below starts with this
    // name.
    override val name = "${decryptString(-654098580, 654092918, 87191476964507L.toInt())}$peer"

    // The worker thread sets this to ConnectedState once the handshake completes. It then becomes
    // ClosedStatus on a clean close, or a ConnectionError on a failed handshake or any exception.
    private val myConnectionState = ConnectionProperty()
    override val connected: ConnectionProperty
        get() = myConnectionState

    // Filled on the socket's callback thread and drained only by the worker thread. The address is
    // always `peer`, because only the peer-specific subscription enqueues.
    private val socketReceivedDatagrams = LinkedBlockingQueue<Pair<InetSocketAddress, ByteArray>>()

    // Holds one copy of each stream read; the payload bytes are kept without their stream id.
    override val receivedQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque()
    override val toSendQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque()
    // Only the presence of an element matters: each entry makes one pending or future poll in the
    // worker loop return at once.
    override val wakeupQueue: BlockingDeque<Boolean> = LinkedBlockingDeque()

    // Resolved once at construction and reused for connect and for every recv info. The `!!`
    // throws if the socket reports no local address.
    private val localSockAddress = localSocket.localAddress!!.quicheSockAddr
    private val peerSockAddr = peer.quicheSockAddr

    init {
        // Logs every state transition until the lifetime ends; `old` can be absent on the first
        // notification.
        myConnectionState.adviseWithPrev(lifetime) { old, new ->
            logger.info(describeState(old.asNullable, new))
        }
    }

    // Assigned in the second init block before the worker thread starts, because the thread reads
    // it immediately.
    private val connection: PointerByReference

    init {
        localSocket.adviseOnSpecificAddressPackets(lifetime, peer) { datagramBytes ->
            val stringKey = 50214634794004L.toInt()
            if (logger.isTraceEnabled) {
                logger.trace(name + decryptString(-2122809720 - 24245, -2122809720 - 974, stringKey) + peer.printToString()
                        + decryptString(-2122809720 - 24248, -2122809720 - 26970, stringKey) + datagramBytes.size)
            }
            // The datagram is enqueued before the wakeup token, so the woken thread always finds
            // it.
            socketReceivedDatagrams.add(peer to datagramBytes)
            wakeupQueue.add(true)
        }
        // Packets from any other address are only traced and then dropped.
        localSocket.adviseOnRemainingPackets(lifetime) { address, datagramBytes ->
            val stringKey = 5349775798365L.toInt()
            if (logger.isTraceEnabled) {
                logger.trace(name + decryptString(-1753454460 - 9454, -1753454460 - 7011, stringKey) + address.printToString()
                        + decryptString(-1753454460 - 9451, -1753454460 - 7965, stringKey) + datagramBytes.size)
            }
        }
        // A token in place from the start lets the first loop pass skip waiting and flush the
        // initial handshake packet that quiche_connect prepared.
        wakeupQueue.add(true)

        connection = quicConnection()

        // Daemon thread, so it does not keep the JVM alive if the lifetime never terminates.
        val quicThread = thread(isDaemon = true, name = "${decryptString(-654098577, 654102650, 87191476964507L.toInt())}$peer", priority = Thread.MAX_PRIORITY) {
            quicThread()
        }
        // The thread sees termination through `lifetime.isNotAlive` after its poll returns; this
        // join waits for that exit.
        lifetime.onTermination {
            if (logger.isTraceEnabled) {
                logger.trace(name + decryptString(2057799000 - 31140, 2057799000 - 9364, 115034166868092L.toInt()))
            }
            ThreadUtil.gracefullyJoinThread(quicThread)
        }
    }

    // Builds a quiche config with common options, the idle timeout and two application protocol
    // names. It then opens a client connection from the local to the peer socket address with a
    // fresh random connection id. Nothing is sent here; the first handshake packet leaves from the
    // worker loop.
    private fun quicConnection(): PointerByReference {
        val stringKey = 56978879244939L.toInt()
        // 16 random bytes, within quiche's 20-byte maximum connection id length.
        val scid = Random.nextBytes(16)
        val config = QuicheConfig().apply {
            setCommonSensibleOptions(idleTimeout)
            setSupportedProtocols(arrayOf(
                decryptString(1843106340 - 14502, 1843106340 - 16502, stringKey),
                decryptString(1843106340 - 14515, -1843106340 - -25590, stringKey)
            ))
        }

        return Quiche.library.quiche_connect(
            hostName, scid, NativeSize(scid.size.toLong()),
            localSockAddress.quicheSockAddr, localSockAddress.nativeSize,
            peerSockAddr.quicheSockAddr, peerSockAddr.nativeSize,
            config.pointer
        )
    }

    // The single owner of the native connection, running one loop pass per wakeup or timer expiry.
    // Each pass waits, feeds datagrams, fires timers, updates state, reads streams, writes queued
    // payloads and flushes packets. This order lets data and close frames produced earlier in a
    // pass go out in the same pass. The loop ends on close, error or lifetime termination, and the
    // connection is always freed afterwards.
    private fun quicThread() {
        val stringKey = 114119882737916L.toInt()
        // Native backing for quiche_send_info, reused for every send and zeroed in the finally
        // block.
        val sendInfoPtr = Memory(512L)
        // the closing log line differs between a regular finish and an interrupted or failed one
        var finishedNormally = false

        try {
            // One 64 KiB heap buffer serves both stream reads and outgoing packets. Stream data is
            // copied out before the send loop reuses the buffer.
            val recvBuf = ByteBuffer.allocate(65536)
            // One-byte out-parameter that quiche sets when the stream read reached the stream's
            // end.
            val fin = ByteBuffer.allocate(1)
            logger.info(name + decryptString(-1693293330 - -22038, -1693293330 - -21834, stringKey))
            while (true) {
                if (myConnectionState.value is ConnectionError) break
                if (myConnectionState.value == ClosedStatus) break

                if (logger.isTraceEnabled) {
                    logger.trace(name + decryptString(-1693293330 - -22039, 1693293330 - 30452, stringKey)
                            + Quiche.library.quiche_conn_timeout_as_millis(connection)
                            + decryptString(-1693293330 - -22036, -1693293330 - -10649, stringKey))
                }

                // quiche reports "no timer" as the maximum unsigned 64-bit value. That value reads
                // as -1 in a Kotlin Long, so the loop then waits up to one second instead.
                val timeout = Quiche.library.quiche_conn_timeout_as_nanos(connection).let {
                    if (it < 0) 1_000_000_000L else it
                }

                // Returns early on any wakeup token and takes only one token. Extra tokens make
                // the following passes skip the wait.
                wakeupQueue.poll(timeout, TimeUnit.NANOSECONDS)

                // Rechecked after the wait, because termination or a state change can happen while
                // blocked.
                if (lifetime.isNotAlive || myConnectionState.value is ConnectionError || myConnectionState.value is ClosedStatus) {
                    logger.info(name + decryptString(-1693293330 - -22037, 1693293330 - 20596, stringKey) + myConnectionState.value
                            + decryptString(-1693293330 - -22034, 1693293330 - 20572, stringKey) + lifetime.isAlive)
                    break
                }

                // Drains every datagram queued so far before timers and reads run.
                while (true) {
                    val datagram = socketReceivedDatagrams.poll() ?: break
                    if (logger.isTraceEnabled) {
                        logger.trace(name + decryptString(-1693293330 - -22035, -1693256893, stringKey) + datagram.first.printToString()
                                + decryptString(-1693293330 - -22064, -1693293330 - -28395, stringKey)
                                + QuicheCommon.toNativeSize(datagram.second.size))
                    }
                    // Source is the peer and destination the local address; this matches
                    // datagram.first, since only peer datagrams are queued.
                    val recvInfo = quiche_recv_info(peerSockAddr.quicheSockAddr, peerSockAddr.size(),
                        localSockAddress.quicheSockAddr, localSockAddress.size())
                    val read = Quiche.library.quiche_conn_recv(
                        connection, ByteBuffer.wrap(datagram.second), QuicheCommon.toNativeSize(datagram.second.size), recvInfo
                    ).toLong()
                    // Anything thrown here reaches the Throwable handler, which records a
                    // ConnectionError.
                    QuicheCommon.assertQuicheError(decryptString(-1693293330 - -22065, -1693293330 - -7024, stringKey), read)
                }

                // Called on every pass; quiche acts only on timers that have actually expired.
                Quiche.library.quiche_conn_on_timeout(connection)

                // The handshake is checked only while connecting, so ConnectedState is set once.
                if (myConnectionState.value == ConnectingState) {
                    val established = QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_established(connection))
                    if (logger.isTraceEnabled) {
                        logger.trace(name + decryptString(-1693293330 - -22062, 1693293330 - 11337, stringKey) + established)
                    }
                    if (established) {
                        myConnectionState.set(ConnectedState)
                    }
                }

                // A close seen while connected is a normal ClosedStatus. A close while still
                // connecting, for example an idle timeout during the handshake, becomes a
                // QuicTimeoutException error.
                if (QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_closed(connection))) {
                    val state = myConnectionState.value
                    if (state == ConnectedState) {
                        myConnectionState.set(ClosedStatus)
                        break
                    } else if (state == ConnectingState) {
                        myConnectionState.set(ConnectionError(QuicTimeoutException(
                            decryptString(-1693293330 - -22063, -1693293330 - -28316, stringKey))))
                        break
                    }
                }

                if (ConnectionProperty.isConnected(myConnectionState)) {
                    // The iterator holds native memory; the finally block frees it even if a read
                    // throws.
                    val readableStreamIterator = Quiche.library.quiche_conn_readable(connection)
                    try {
                        while (true) {
                            val streamIndexRef = LongByReference()
                            if (!QuicheCommon.toBoolean(Quiche.library.quiche_stream_iter_next(readableStreamIterator, streamIndexRef))) break
                            val streamId = streamIndexRef.value
                            // At most one 64 KiB read per readable stream per pass. Each read
                            // result goes into receivedQueue as its own element.
                            val size = Quiche.library.quiche_conn_stream_recv(
                                connection, streamId, recvBuf, QuicheCommon.toNativeSize(recvBuf.capacity()), fin
                            ).toLong()
                            QuicheCommon.assertQuicheError(decryptString(-1693293330 - -22060, -1693293330 - -30655, stringKey), size)
                            if (logger.isTraceEnabled) {
                                logger.trace(name + decryptString(-1693293330 - -22061, 1693293330 - 17497, stringKey) + streamId
                                        + " " + size + decryptString(-1693293330 - -22058, 1693256834, stringKey))
                            }
                            // A copy of exactly `size` bytes, since recvBuf is overwritten by the
                            // next read or packet.
                            receivedQueue.add(recvBuf.array().copyOf(size.toInt()))
                            // A finished stream from the peer ends the session: close as an
                            // application close with error code 0 and no reason. The send loop
                            // later in this pass flushes the close packet, and the next pass exits
                            // at the ClosedStatus check.
                            if (QuicheCommon.toBoolean(fin.get(0))) {
                                logger.info(name + decryptString(-1693293330 - -22059, -1693293330 - -10181, stringKey))
                                val closeResult = Quiche.library.quiche_conn_close(
                                    connection, QuicheCommon.toByte(true), 0L, Pointer.NULL, QuicheCommon.toNativeSize(0)
                                )
                                if (closeResult < 0) {
                                    logger.warn(decryptString(-1693293330 - -22056, 1693293330 - 25549, stringKey)
                                            + QuicheCommon.getQuicheErrorName(closeResult))
                                }
                                myConnectionState.set(ClosedStatus)
                                break
                            }
                        }
                    } finally {
                        Quiche.library.quiche_stream_iter_free(readableStreamIterator)
                    }
                }

                // Payloads may be written during early data as well as after the handshake.
                val isEstablished = QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_established(connection))
                val isInEarlyData = QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_in_early_data(connection))
                if (logger.isTraceEnabled) {
                    logger.trace(name + decryptString(-1693293330 - -22057, -1693293330 - -7128, stringKey) + isEstablished
                            + decryptString(-1693293330 - -22054, 1693253876, stringKey) + isInEarlyData)
                }

                if (isEstablished || isInEarlyData) {
                    while (true) {
                        val toSend = toSendQueue.poll() ?: break
                        // Every payload goes to stream 4 with fin false, so this side never
                        // finishes the stream.
                        val size = Quiche.library.quiche_conn_stream_send(
                            connection, 4L, toSend, QuicheCommon.toNativeSize(toSend.size), QuicheCommon.toByte(false)
                        ).toLong()
                        // Done means no stream capacity. The payload goes back to the head of the
                        // queue and the new wakeup token retries on the next pass.
                        if (QuicheCommon.isQuicheErrDone(size)) {
                            if (logger.isTraceEnabled) {
                                logger.trace(decryptString(-1693293330 - -22055, -1693293330 - -10163, stringKey) + toSend.size)
                            }
                            addToSendQueue(toSend)
                            break
                        }
                        QuicheCommon.assertQuicheError(decryptString(-1693293330 - -22052, 1693255769, stringKey), size)
                        // Partial write example: quiche accepts 6000 of 10000 bytes. The remaining
                        // 4000 are pushed to the head and taken by the next poll, which keeps
                        // their order ahead of newer payloads. A write of 0 bytes stops writing
                        // for this pass.
                        if (size > toSend.size) {
                            // More bytes written than supplied aborts the thread through the
                            // Throwable handler.
                            throw IOException(decryptString(-1693293330 - -22053, 1693260373, stringKey) + size
                                    + decryptString(-1693293330 - -22050, 1693255626, stringKey) + toSend.size)
                        } else if (size < toSend.size) {
                            if (logger.isTraceEnabled) {
                                logger.trace(name + decryptString(-1693293330 - -22051, -1693254698, stringKey) + size
                                        + decryptString(-1693293330 - -22080, 1693293330 - 22636, stringKey) + toSend.size)
                            }
                            addToSendQueue(toSend.copyOfRange(size.toInt(), toSend.size))
                            if (size == 0L) break
                        }
                    }
                }

                // Asks quiche for packets until it reports Done; each packet is sent to `peer` and
                // the send info's destination is not consulted.
                while (true) {
                    // Resets the position to 0 before quiche writes the next packet into the
                    // buffer.
                    recvBuf.rewind()
                    if (logger.isTraceEnabled) {
                        logger.trace(name + decryptString(-1693293330 - -22081, 1693253695, stringKey) + recvBuf.capacity()
                                + decryptString(-1693293330 - -22078, -1693255200, stringKey) + recvBuf.printToString())
                    }
                    val sendInfo = quiche_send_info(sendInfoPtr)
                    val size = Quiche.library.quiche_conn_send(
                        connection, recvBuf, QuicheCommon.toNativeSize(recvBuf.capacity()), sendInfo
                    ).toLong()
                    if (logger.isTraceEnabled) {
                        logger.trace(name + decryptString(-1693293330 - -22079, -1693255430, stringKey) + size
                                + decryptString(-1693293330 - -22076, 1693293330 - 10237, stringKey))
                    }
                    if (QuicheCommon.isQuicheErrDone(size)) break

                    QuicheCommon.assertQuicheError(decryptString(-1693293330 - -22077, 1693293330 - 14748, stringKey), size)
                    if (logger.isTraceEnabled) {
                        logger.trace(name + decryptString(-1693293330 - -22074, 1693293330 - 27576, stringKey) + size
                                + decryptString(-1693293330 - -22075, 1693293330 - 7722, stringKey))
                    }
                    try {
                        if (logger.isTraceEnabled) {
                            logger.trace(name + decryptString(-1693293330 - -22072, -1693293330 - -15196, stringKey) + size
                                    + decryptString(-1693293330 - -22073, 1693293330 - 30836, stringKey)
                                    + localSocket.localAddress.printToString()
                                    + decryptString(-1693293330 - -22070, 1693293330 - 21049, stringKey) + peer.printToString())
                        }
                        // Sends only the first `size` bytes of the shared buffer.
                        localSocket.send(recvBuf.array().copyOf(size.toInt()), peer)
                    } catch (e: IOException) {
                        logger.warn(name + decryptString(-1693293330 - -22069, -1693293330 - -25793, stringKey) + e.message, e)
                    }
                }
            }
            // Reached only through one of the loop's breaks.
            finishedNormally = true
        } catch (e: InterruptedException) {
            logger.info(name + decryptString(-1693293330 - -22067, 1693293330 - 28212, stringKey))
        } catch (e: Throwable) {
            logger.warn(name + decryptString(-1693293330 - -22097, 1693257620, stringKey) + e.message, e)
            myConnectionState.set(ConnectionError(e))
        } finally {
            // The handle is invalid after this; nothing else in the class uses it.
            Quiche.library.quiche_conn_free(connection)
            sendInfoPtr.clear()
            logger.info(name + if (finishedNormally) {
                decryptString(-1693293330 - -22066, 1693258595, stringKey)
            } else {
                decryptString(-1693293330 - -22096, -1693255020, stringKey)
            })
        }
    }

    // Re-queues unsent bytes at the head to keep send order, and adds a token so another loop pass
    // follows without waiting for the quiche timer.
    private fun addToSendQueue(bytes: ByteArray) {
        toSendQueue.addFirst(bytes)
        wakeupQueue.add(true)
    }

    // Builds a 59-slot text table once when the class loads; decryptString converts an entry on
    // first use and caches the result.
    private companion object {
        private val encryptedStrings: Array<String?>
        private val decryptedStrings: Array<String?>

        init {
            // `count` is the next free slot and grows by one per unpacked entry across both
            // tables.
            val strings = arrayOfNulls<String>(59)
            var count = 0

            // a table is a run of entries; each entry after the first is preceded by a char holding its length
            fun unpackTable(table: String, firstLength: Int, tableMask: Int) {
                // `position` starts at -1 so the first increment lands on 0. With entry lengths 3
                // then 2, the first entry spans 0..2 and the char at 3 holds 2. The increment then
                // skips to 4, and the second entry spans 4..5.
                var length = firstLength
                var position = -1
                while (table.isNotEmpty()) {
                    position++
                    strings[count++] = unmaskEntry(table.substring(position, position + length), tableMask)
                    position += length
                    if (position >= table.length) break
                    length = table[position].code
                }
            }

            unpackTable("", 8, 107)
            unpackTable("", 33, 57)
            encryptedStrings = strings
            decryptedStrings = arrayOfNulls(59)
        }

        /**
         * Each char is xored with the table mask combined with one of seven fixed values, chosen
         * by its position modulo 7; the result is interned.
         */
        private fun unmaskEntry(entry: String, tableMask: Int): String {
            val chars = entry.toCharArray()
            var i = 0
            do {
                val keyPart = when (i % 7) {
                    0 -> 12; 1 -> 35; 2 -> 89; 3 -> 55; 4 -> 87; 5 -> 71
                    else -> 56
                }
                chars[i] = (chars[i].code xor (tableMask xor keyPart)).toChar()
                i++
            } while (i < chars.size)
            return String(chars).intern()
        }

        // decrypts a table entry on first use and caches it
        private fun decryptString(indexCode: Int, maskCode: Int, key: Int): String {
            // Only the low 16 bits of the combined value select the slot; an out-of-range or empty
            // slot yields an empty string instead of throwing.
            val index = (indexCode xor key xor 0x33f2) and 0xffff
            if (encryptedStrings.getOrNull(index) == null) return ""
            // Converted at most once per slot under normal use. Two threads racing here would
            // write equal strings.
            if (decryptedStrings[index] == null) {
                val chars = encryptedStrings[index]!!.toCharArray()
                // The low byte of the entry's first char picks an offset from a fixed 256-entry
                // table.
                val offset = when (chars[0].code and 0xff) {
                    0 -> 92; 1 -> 190; 2 -> 211; 3 -> 117; 4 -> 228; 5 -> 21; 6 -> 106; 7 -> 219
                    8 -> 241; 9 -> 129; 10 -> 102; 11 -> 71; 12 -> 77; 13 -> 196; 14 -> 80; 15 -> 250
                    16 -> 255; 17 -> 148; 18 -> 180; 19 -> 175; 20 -> 221; 21 -> 11; 22 -> 62; 23 -> 39
                    24 -> 112; 25 -> 134; 26 -> 150; 27 -> 251; 28 -> 12; 29 -> 124; 30 -> 154; 31 -> 158
                    32 -> 127; 33 -> 67; 34 -> 178; 35 -> 22; 36 -> 142; 37 -> 88; 38 -> 137; 39 -> 47
                    40 -> 168; 41 -> 187; 42 -> 235; 43 -> 5; 44 -> 135; 45 -> 161; 46 -> 215; 47 -> 174
                    48 -> 132; 49 -> 253; 50 -> 0; 51 -> 28; 52 -> 32; 53 -> 72; 54 -> 57; 55 -> 126
                    56 -> 248; 57 -> 94; 58 -> 69; 59 -> 86; 60 -> 225; 61 -> 147; 62 -> 7; 63 -> 2
                    64 -> 227; 65 -> 114; 66 -> 17; 67 -> 194; 68 -> 167; 69 -> 238; 70 -> 173; 71 -> 25
                    72 -> 152; 73 -> 95; 74 -> 200; 75 -> 206; 76 -> 138; 77 -> 79; 78 -> 188; 79 -> 220
                    80 -> 160; 81 -> 153; 82 -> 240; 83 -> 216; 84 -> 51; 85 -> 252; 86 -> 65; 87 -> 15
                    88 -> 18; 89 -> 29; 90 -> 131; 91 -> 181; 92 -> 63; 93 -> 34; 94 -> 16; 95 -> 231
                    96 -> 96; 97 -> 76; 98 -> 208; 99 -> 74; 100 -> 20; 101 -> 133; 102 -> 182; 103 -> 192
                    104 -> 52; 105 -> 122; 106 -> 13; 107 -> 99; 108 -> 121; 109 -> 90; 110 -> 45; 111 -> 40
                    112 -> 3; 113 -> 244; 114 -> 232; 115 -> 128; 116 -> 49; 117 -> 85; 118 -> 171; 119 -> 141
                    120 -> 10; 121 -> 4; 122 -> 8; 123 -> 239; 124 -> 224; 125 -> 169; 126 -> 81; 127 -> 84
                    128 -> 170; 129 -> 64; 130 -> 111; 131 -> 70; 132 -> 145; 133 -> 113; 134 -> 217; 135 -> 44
                    136 -> 1; 137 -> 166; 138 -> 68; 139 -> 184; 140 -> 143; 141 -> 149; 142 -> 242; 143 -> 177
                    144 -> 50; 145 -> 249; 146 -> 6; 147 -> 189; 148 -> 234; 149 -> 179; 150 -> 41; 151 -> 197
                    152 -> 91; 153 -> 204; 154 -> 23; 155 -> 93; 156 -> 19; 157 -> 218; 158 -> 162; 159 -> 46
                    160 -> 191; 161 -> 210; 162 -> 226; 163 -> 155; 164 -> 35; 165 -> 207; 166 -> 58; 167 -> 30
                    168 -> 97; 169 -> 14; 170 -> 119; 171 -> 176; 172 -> 144; 173 -> 31; 174 -> 203; 175 -> 246
                    176 -> 163; 177 -> 37; 178 -> 165; 179 -> 115; 180 -> 214; 181 -> 146; 182 -> 33; 183 -> 139
                    184 -> 213; 185 -> 103; 186 -> 107; 187 -> 43; 188 -> 120; 189 -> 82; 190 -> 254; 191 -> 75
                    192 -> 236; 193 -> 26; 194 -> 125; 195 -> 156; 196 -> 61; 197 -> 83; 198 -> 157; 199 -> 38
                    200 -> 104; 201 -> 198; 202 -> 54; 203 -> 223; 204 -> 60; 205 -> 66; 206 -> 195; 207 -> 222
                    208 -> 9; 209 -> 123; 210 -> 24; 211 -> 233; 212 -> 245; 213 -> 48; 214 -> 230; 215 -> 55
                    216 -> 202; 217 -> 140; 218 -> 237; 219 -> 130; 220 -> 229; 221 -> 98; 222 -> 105; 223 -> 110
                    224 -> 53; 225 -> 164; 226 -> 78; 227 -> 205; 228 -> 186; 229 -> 243; 230 -> 159; 231 -> 193
                    232 -> 201; 233 -> 27; 234 -> 247; 235 -> 109; 236 -> 100; 237 -> 56; 238 -> 116; 239 -> 136
                    240 -> 36; 241 -> 183; 242 -> 212; 243 -> 185; 244 -> 73; 245 -> 101; 246 -> 199; 247 -> 42
                    248 -> 118; 249 -> 172; 250 -> 87; 251 -> 59; 252 -> 209; 253 -> 108; 254 -> 151
                    else -> 89
                }
                // Two 8-bit masks come from the low and second bytes of `mask`, each minus the
                // offset and wrapped into 0..255. For example, a low byte of 10 with offset 20
                // gives -10 + 256 = 246.
                val mask = maskCode xor key
                var evenMask = (mask and 0xff) - offset
                if (evenMask < 0) {
                    evenMask += 256
                }
                var oddMask = ((mask and 0xffff) ushr 8) - offset
                if (oddMask < 0) {
                    oddMask += 256
                }
                // Even and odd positions use separate masks. After each char, its mask is rotated
                // right by 3 within 8 bits and xored with the converted char, so each output
                // depends on the earlier chars of the same parity.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenMask).toChar()
                        evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddMask).toChar()
                        oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Interned so repeated calls return the same instance as the cached value.
                decryptedStrings[index] = String(chars).intern()
            }
            return decryptedStrings[index]!!
        }
    }
}
