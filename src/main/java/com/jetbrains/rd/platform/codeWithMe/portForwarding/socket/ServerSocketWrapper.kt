/*
 * Forwards TCP connections arriving on a local listening port to a remote protocol model, one
 * RdConnection per accepted socket. start binds the listening socket, records its address in
 * rdPort.rdPortState, then runs a daemon thread that accepts connections and hands each one to
 * monitorOneConnection. Each connection gets a nested lifetime, its own scheduler and a receiver
 * thread that pushes socket bytes to toDestinationSocket, while bytes from toServerSocket are
 * written back to the socket. Half-close signals from either side shut down one direction, and the
 * connection ends once both directions are done or an I/O error occurs. Connections are added to
 * and removed from rdPort.connections on the application thread, and terminating the outer
 * lifetime closes the listening socket, which stops the accept loop.
 */
package com.jetbrains.rd.platform.codeWithMe.portForwarding.socket

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.remoteDev.tracing.RDCT
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.DebugTrafficInfo
import com.jetbrains.codeWithMe.model.PortStrategy
import com.jetbrains.codeWithMe.model.RdConnection
import com.jetbrains.codeWithMe.model.RdForwardedPort
import com.jetbrains.codeWithMe.model.RdPortState
import com.jetbrains.codeWithMe.model.RdSocketAddress
import com.jetbrains.codeWithMe.model.SocketState
import com.jetbrains.rd.platform.codeWithMe.portForwarding.utils.readable
import com.jetbrains.rd.platform.codeWithMe.portForwarding.utils.setScheduler
import com.jetbrains.rd.platform.codeWithMe.portForwarding.utils.toRdSocketAddress
import com.jetbrains.rd.platform.codeWithMe.portForwarding.utils.toSocketAddress
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.valueOrThrow
import com.jetbrains.rd.util.threading.SingleThreadScheduler
import java.io.IOException
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.UUID
import kotlin.concurrent.thread

/**
 * Listens on the forwarded port while [lifetime] is alive and hands accepted connections to [monitorOneConnection].
 * The listening thread checks [lifetime] only between accept calls, so with an accept timeout set it notices termination after the timeout.
 */
class ServerSocketWrapper internal constructor(private val lifetime: Lifetime,
                                               val rdPort: RdForwardedPort, uniqueId: String) {
  /**
   * take(7) keeps at most the first seven characters, so a shorter uniqueId is used whole; the
   * suffix gives each wrapper its own pair of counters.
   */
  private val name = uniqueId.take(7)
  private val meter = TelemetryManager.getMeter(RDCT)
  /**
   * Incremented by the receiver thread with the size of each chunk read from an accepted socket
   * and passed on to the protocol.
   */
  private val sentBytesCounter = meter.counterBuilder(decode(543154080 + 31015, 543154080 + 23226, 83640736313710L) + name)
    .setUnit(decode(543154080 + 31008, 543154080 + 37296, 83640736313710L)).build()
  /**
   * Incremented with the size of each chunk that arrives from the protocol and is written to an
   * accepted socket; it counts before the write, so a failed write is still counted.
   */
  private val receivedBytesCounter = meter.counterBuilder(decode(543154080 + 31009, -543154080 - 16775, 83640736313710L) + name)
    .setUnit(decode(543154080 + 31010, 543154080 + 31274, 83640736313710L)).build()

  /**
   * A getter, so the registry is read again on each access; a value of zero or less leaves
   * soTimeout unset, and accept then blocks until a connection arrives or the socket is closed.
   */
  private val acceptTimeout
    get() = Registry.intValue(decode(-1313059260 + 21851, 1313059260 - 22694, 47694298778162L))
  /**
   * Applied as the read timeout of each accepted socket; because the receiver loop ends on
   * SocketTimeoutException, it acts as an idle limit for reading from the local client.
   */
  private val clientConnectionTimeout
    get() = Registry.intValue(decode(-1979157000 + 36025, 1979157000 - 41544, 13290944670483L))

  /**
   * Null until start or changeListeningSocket assigns it; the serverSocket getter throws
   * IllegalStateException before that.
   */
  private var _serverSocket: ServerSocket? = null
  private val serverSocket: ServerSocket
    get() = _serverSocket ?: throw IllegalStateException(decode(1066385520 + 45959, -1066385520 - 16334, 27067950324308L))

  /**
   * Same pattern as the socket field: the getter throws until a thread has been created.
   */
  private var _trafficThread: Thread? = null
  private val trafficThread: Thread
    get() = _trafficThread ?: throw IllegalStateException(decode(-806866920 - 63518, 806866920 + 52511, 33680326598234L))

  init {
    // Closing the socket unblocks a pending accept with SocketException, which ends the listening
    // thread; if start was never called, the getter's IllegalStateException is caught and logged
    // here.
    lifetime.onTermination {
      logger.debug { decode(497541720 + 14678, 497541720 + 22976, 85504706490910L) }
      try {
        if (!serverSocket.isClosed) serverSocket.close()
      }
      catch (e: Throwable) {
        logger.warn(e)
      }
    }
  }

  fun start() {
    val seed = 103643573993842L
    // createListeningSocket sets rdPortState on success, which must happen before
    // createListeningThread and the log line below call valueOrThrow.
    _serverSocket = createListeningSocket()
    _trafficThread = createListeningThread(serverSocket)
    logger.info(decode(1718196630 - 12483, -1718196630 + 35879, seed) + rdPort.rdPortState.valueOrThrow.readable() +
                decode(1718196630 - 12482, -1718196630 + 16223, seed) + rdPort.portNumber)
    // The thread is started only after both fields are assigned, so the termination handler can
    // already see the socket.
    trafficThread.start()
  }

  /**
   * Replaces the listening socket and thread with ones bound to newPort on the host from the
   * current port state; the old thread exits when its socket is closed.
   */
  fun changeListeningSocket(newPort: Int) {
    val newServerSocket = createNewSocket(newPort)
    val newThread = createListeningThread(newServerSocket)
    // The new socket is bound before the old one is closed, so if binding newPort fails the
    // exception propagates and the old socket keeps listening.
    serverSocket.close()

    _serverSocket = newServerSocket
    _trafficThread = newThread

    // The state update runs later on the application thread, with ModalityState.any() so a modal
    // dialog does not hold it back; it reads serverSocket when it runs and reports the port
    // actually bound, so newPort 0 reports the system-chosen port.
    application.invokeLater(
      {
        rdPort.rdPortState.set(RdPortState(
          SocketState.LISTENING,
          (serverSocket.localSocketAddress as InetSocketAddress).toRdSocketAddress(),
          null))
      },
      ModalityState.any())
    trafficThread.start()
  }

  private fun createNewSocket(port: Int): ServerSocket {
    val newSocket = ServerSocket().apply {
      // Allows binding a port that still has connections in TIME_WAIT from an earlier socket.
      reuseAddress = true
      if (acceptTimeout > 0) soTimeout = acceptTimeout
    }

    // Falls back to a default host when the port state has no address
    val hostAddress = rdPort.rdPortState.valueOrNull?.socketAddress?.toSocketAddress()?.address
                      ?: Inet4Address.getByName(decode(1599578280 - 10840, -1599578280 + 39575, 10404010352631L))

    // The second argument is the backlog: up to 1000 pending connections may queue before accept
    // takes them.
    newSocket.bind(InetSocketAddress(hostAddress, port), 1000)
    return newSocket
  }

  /**
   * Binds the desired address, or the fallback host with rdPort.portNumber, and records the bound
   * address in rdPortState before returning.
   */
  private fun createListeningSocket(): ServerSocket {
    val portStrategy = rdPort.portStrategy
    val desiredAddress = rdPort.desiredSocketAddress
                         ?: RdSocketAddress(decode(-1459857660 + 15408, -1459857660 + 18344, 117289802054288L), rdPort.portNumber)

    val listenSocket = ServerSocket().apply {
      reuseAddress = true
      if (acceptTimeout > 0) soTimeout = acceptTimeout
    }

    try {
      listenSocket.bind(desiredAddress.toSocketAddress(), 1000)
      // The state is set only after bind succeeds, so a failed bind leaves rdPortState as it was.
      rdPort.rdPortState.set(RdPortState(SocketState.LISTENING, desiredAddress, null))

      return listenSocket
    }
    catch (e: IOException) {
      // A null portStrategy makes !! throw NullPointerException in place of the bind error;
      // ERROR_WHEN_BUSY passes the bind error on to the caller.
      when (portStrategy!!) {
        PortStrategy.ERROR_WHEN_BUSY -> throw e

        PortStrategy.REASSIGN_WHEN_BUSY -> {
          val address = desiredAddress.toSocketAddress().address
          listenSocket.bind(InetSocketAddress(address, 0), 1000)
          rdPort.rdPortState.set(RdPortState(
            SocketState.LISTENING,
            RdSocketAddress(address.hostAddress, (listenSocket.localSocketAddress as InetSocketAddress).port),
            null))
          return listenSocket
        }
      }
    }
  }

  /**
   * Runs on the listening thread and only registers handlers and creates the receiver thread, so
   * it returns without blocking and the next accept follows at once.
   */
  private fun monitorOneConnection(acceptedSocket: Socket) {
    val seed = 101707146845659L
    val thisPortNumber = rdPort.portNumber
    // A random id per connection; it tags every log line of the connection.
    val connectionId = UUID.randomUUID().toString()

    logger.debug {
      decode(-1973652060 - 33089, -1973652060 - 30669, seed) + acceptedSocket.port +
      decode(-1973652060 - 33090, -1973652060 - 61943, seed) + rdPort.rdPortState.valueOrThrow.readable() +
      decode(-1973652060 - 33090, -1973652060 - 61943, seed) + thisPortNumber +
      decode(-1973652060 - 33087, 1973652060 + 54891, seed) + connectionId
    }

    if (clientConnectionTimeout > 0) acceptedSocket.soTimeout = clientConnectionTimeout

    // The nested lifetime ends on write errors, on both directions being shut down, or when the
    // wrapper's lifetime ends; its termination closes the socket.
    val connectionLifetime = lifetime.createNested()
    val rdConnectionLifetime = connectionLifetime.lifetime
    // The scheduler lives as long as the connection, and setScheduler binds the connection's
    // signals to it.
    val perConnectionScheduler = SingleThreadScheduler(rdConnectionLifetime, decode(-1973652060 - 33088, 1973652060 + 55425, seed) + thisPortNumber)

    val connectionProps = RdConnection(connectionId, acceptedSocket.port).apply { setScheduler(perConnectionScheduler) }

    // Bytes from the other side arrive here and are written to the local client; a write
    // IOException terminates the connection lifetime, which closes the socket.
    connectionProps.toServerSocket.advise(rdConnectionLifetime) { debugTrafficInfo ->
      val sendSeed = 83476852812865L
      logger.trace {
        decode(-131594280 + 32286, 131594280 - 37166, sendSeed) + debugTrafficInfo.counter +
        decode(-131594280 + 32285, 131594280 - 40075, sendSeed) + debugTrafficInfo.bytes.size +
        decode(-131594280 + 32283, -131594280 + 57726, sendSeed) + connectionId
      }
      try {
        receivedBytesCounter.add(debugTrafficInfo.bytes.size.toLong())
        acceptedSocket.getOutputStream().write(debugTrafficInfo.bytes)
      }
      catch (e: IOException) {
        logger.warn(decode(-131594280 + 32284, 131594280 - 33752, sendSeed) + connectionId)
        connectionLifetime.terminate()
      }
    }
    // The other side will send no more data, so the local socket's output is shut down and the
    // client reads end of stream; if its input is already shut down or the socket is closed, both
    // directions are done and the connection ends.
    connectionProps.destinationSocketInputShutdown.advise(rdConnectionLifetime) {
      val inputSeed = 1403168819530L
      logger.debug {
        decode(-1285534560 + 54305, -1285534560 + 64999, inputSeed) + thisPortNumber +
        decode(-1285534560 + 54360, -1285534560 + 65469, inputSeed) + connectionId
      }
      try {
        acceptedSocket.shutdownOutput()
        if (acceptedSocket.isInputShutdown || acceptedSocket.isClosed) {
          logger.debug {
            decode(-1285534560 + 54306, 1285534560 - 49946, inputSeed) + thisPortNumber +
            decode(-1285534560 + 54360, -1285534560 + 65469, inputSeed) + connectionId
          }
          connectionLifetime.terminate()
        }
      }
      catch (e: Throwable) {
        logger.warn(decode(-1285534560 + 54307, -1285534560 + 47260, inputSeed) + thisPortNumber +
                    decode(-1285534560 + 54360, -1285534560 + 65469, inputSeed) + connectionId, e)
      }
    }
    // Mirror of the handler above: the other side stopped accepting data, so input is shut down,
    // and the connection ends when output is also shut down or the socket is closed.
    connectionProps.destinationSocketOutputShutdown.advise(rdConnectionLifetime) {
      val outputSeed = 35475069519115L
      logger.debug {
        decode(-1360375530 + 39791, -1360375530 + 23476, outputSeed) + thisPortNumber +
        decode(-1360375530 + 39843, -1360375530 + 12038, outputSeed) + connectionId
      }
      try {
        acceptedSocket.shutdownInput()
        if (acceptedSocket.isOutputShutdown || acceptedSocket.isClosed) {
          logger.debug {
            decode(-1360375530 + 39790, -1360375530 + 18385, outputSeed) + thisPortNumber +
            decode(-1360375530 + 39843, -1360375530 + 12038, outputSeed) + connectionId
          }
          connectionLifetime.terminate()
        }
      }
      catch (e: Throwable) {
        logger.warn(decode(-1360375530 + 39793, -1360375530 + 12537, outputSeed) + thisPortNumber +
                    decode(-1360375530 + 39843, -1360375530 + 12038, outputSeed) + connectionId, e)
      }
    }

    // Closing the socket makes a blocked read in the receiver thread throw, which ends its loop;
    // the connection is then removed from rdPort.connections on the application thread.
    rdConnectionLifetime.onTermination {
      val closeSeed = 107172038014583L
      logger.debug {
        decode(-280883010 - 45252, -280883010 - 53198, closeSeed) + acceptedSocket.port +
        decode(-280883010 - 45296, -280883010 - 59581, closeSeed) + rdPort.rdPortState.valueOrThrow.readable() +
        decode(-280883010 - 45296, -280883010 - 59581, closeSeed) + thisPortNumber +
        decode(-280883010 - 45305, -280883010 - 56670, closeSeed) + connectionId
      }
      try {
        logger.debug { decode(-280883010 - 45257, -280883010 - 42861, closeSeed) + connectionId }
        if (!acceptedSocket.isClosed) {
          logger.trace { decode(-280883010 - 45258, -281014080 + 61679, closeSeed) + connectionId }
          acceptedSocket.close()
        }
      }
      catch (e: Throwable) {
        logger.error(e)
      }
      application.invokeLater { rdPort.connections.remove(connectionProps) }
    }

    val receiverThreadName = decode(-1973652060 - 33085, -1973652060 - 30961, seed) + connectionId

    // Created unstarted and only started once the ready signal fires; as a daemon thread it does
    // not keep the JVM running.
    val receiverThread = thread(start = false, isDaemon = true, name = receiverThreadName) {
      val readSeed = 66321906163368L
      logger.debug(decode(-978830760 + 15568, 978830760 - 11231, readSeed) + receiverThreadName +
                   decode(-978830760 + 15569, 978830760 - 7367, readSeed))

      var counter = 0
      // Each pass reads one chunk of up to 4096 bytes; the loop also ends on end of stream,
      // timeout or any error.
      while (rdConnectionLifetime.isAlive) {
        try {
          logger.trace { decode(-978830760 + 15574, -978830760 - 453, readSeed) + connectionId }

          // A fresh buffer per read: the array is passed on to the protocol as is
          var data = ByteArray(4 * 1024)

          // Blocks until data arrives, end of stream, the read timeout or the socket being closed.
          val byteCountRead = acceptedSocket.getInputStream().read(data)
          // -1 means the client shut down its output; the loop ends and the input shutdown is
          // reported below.
          if (byteCountRead == -1) {
            logger.debug { decode(-978830760 + 15575, 978830760 + 12009, readSeed) + connectionId }
            break
          }
          // InputStream.read on a non-empty array returns at least one byte or -1, so 0 is treated
          // as an error and ends reading.
          if (byteCountRead == 0) {
            logger.error(decode(-978830760 + 15572, 978830760 - 702, readSeed) + connectionId)
            break
          }

          // Shrinks the chunk to the bytes actually read, e.g. a 1500-byte read yields a 1500-byte
          // array instead of the 4096-byte buffer.
          if (byteCountRead < data.size) {
            val trimmedData = ByteArray(byteCountRead)
            // Copies the bytes read into the trimmed array
            System.arraycopy(data, 0, trimmedData, 0, byteCountRead)
            data = trimmedData
          }

          sentBytesCounter.add(data.size.toLong())

          logger.trace {
            decode(-978830760 + 15573, -978830760 + 15655, readSeed) + counter +
            decode(-978830760 + 15578, -978830760 + 9847, readSeed) + data.size +
            decode(-978830760 + 15554, -978830760 - 7833, readSeed) + connectionId
          }
          // counter is a per-connection sequence number, starting at 0 and increasing by one for
          // each chunk sent.
          connectionProps.toDestinationSocket.fire(DebugTrafficInfo(counter, data))
          counter++
        }
        catch (e: SocketTimeoutException) {
          logger.debug {
            decode(-978830760 + 15579, -978830760 + 4569, readSeed) + acceptedSocket.soTimeout +
            decode(-978830760 + 15576, -978830760 - 5225, readSeed) + connectionId
          }
          // An idle read past clientConnectionTimeout ends reading from this side, just like end
          // of stream.
          break
        }
        catch (e: IOException) {
          logger.warn(decode(-978830760 + 15582, -978830760 + 9458, readSeed) + e::class.java +
                      decode(-978830760 + 15583, -978830760 - 5475, readSeed) +
                      (e.message ?: decode(-978830760 + 15577, -978830760 + 16164, readSeed)) +
                      decode(-978830760 + 15580, -978830760 + 10201, readSeed) + connectionId)
          break
        }
        catch (e: Throwable) {
          logger.error(decode(-978830760 + 15581, 978830760 + 5300, readSeed) + connectionId, e)
          break
        }
      }

      logger.debug { decode(-978830760 + 15586, -978830760 - 178, readSeed) + connectionId }
      // Tells the other side that no more data will come from the client; leaving the loop does
      // not terminate connectionLifetime by itself.
      connectionProps.acceptedConnectionSocketInputShutdown.fire(Unit)
      // A closed socket also has no usable output, so the output shutdown is reported as well.
      if (acceptedSocket.isClosed) {
        logger.debug { decode(-978830760 + 15587, 978830760 + 13105, readSeed) + connectionId }
        connectionProps.acceptedConnectionSocketOutputShutdown.fire(Unit)
      }
      logger.debug(decode(-978830760 + 15584, 978830760 - 1290, readSeed) + receiverThreadName +
                   decode(-978830760 + 15585, -978830760 + 13477, readSeed))
    }

    // Reading starts only after the other side signals ready, so no chunk is fired before it can
    // be received.
    connectionProps.ready.advise(rdConnectionLifetime) {
      logger.debug { decode(-1088929560 - 8410, 1088929560 - 5578, 77866668132760L) + connectionId }
      receiverThread.start()
    }

    logger.debug {
      decode(-1973652060 - 33086, -1973652060 - 57822, seed) + acceptedSocket.port +
      decode(-1973652060 - 33090, -1973652060 - 61943, seed) + rdPort.rdPortState.valueOrThrow.readable() +
      decode(-1973652060 - 33090, -1973652060 - 61943, seed) + thisPortNumber +
      decode(-1973652060 - 33083, -1973652060 - 56536, seed) + connectionId
    }

    // Added on the application thread with ModalityState.any(); the handlers above are already
    // registered by then.
    application.invokeLater({ rdPort.connections.add(connectionProps) }, ModalityState.any())
  }

  /**
   * Builds the accept thread without starting it; the name reads rdPortState through valueOrThrow,
   * so the state must be set first.
   */
  private fun createListeningThread(listenSocket: ServerSocket): Thread {
    val seed = 137658989935890L
    val thisPortNumber = rdPort.portNumber
    val trafficThreadName = decode(993117390 + 4051, -993117390 - 9131, seed) + rdPort.rdPortState.valueOrThrow.readable() +
                            decode(993117390 + 4061, 993117390 - 8554, seed) + thisPortNumber

    return thread(start = false, isDaemon = true, name = trafficThreadName) {
      val listenSeed = 82041217966522L
      logger.info(decode(-1247393190 + 64979, -1247393190 + 59886, listenSeed) + rdPort.rdPortState.valueOrThrow.readable() +
                  decode(-1247393190 + 64937, -1247393190 + 62834, listenSeed) + thisPortNumber)

      // The lifetime is checked only between accepts, so a termination is noticed once accept
      // returns, times out or throws.
      while (lifetime.isAlive) {
        try {
          val acceptedSocket: Socket = listenSocket.accept()
          // A connection accepted after the lifetime ended is closed unused; continue re-checks
          // the lifetime and the loop exits.
          if (!lifetime.isAlive) {
            logger.trace { decode(-1247393190 + 64981, -1247393190 + 51465, listenSeed) }
            acceptedSocket.close()
            continue
          }

          logger.trace {
            decode(-1247393190 + 64980, 1247393190 - 56905, listenSeed) + acceptedSocket.port +
            decode(-1247393190 + 64937, -1247393190 + 62834, listenSeed) + rdPort.rdPortState.valueOrThrow.readable() +
            decode(-1247393190 + 64937, -1247393190 + 62834, listenSeed) + thisPortNumber
          }
          monitorOneConnection(acceptedSocket)
        }
        catch (e: SocketTimeoutException) {
          // accept() throws this when an accept timeout is set; keep listening
        }
        catch (e: SocketException) {
          // Thrown by accept() when the listening socket gets closed
          logger.warn(decode(-1247393190 + 65014, 1247262120 + 60887, listenSeed), e)
          break
        }
        catch (e: Throwable) {
          // Any other error also stops listening; the socket is then closed below.
          logger.error(e)
          break
        }
      }

      try {
        // Covers exits through the error paths; after a SocketException from a closed socket the
        // isClosed check skips the close.
        if (!listenSocket.isClosed) listenSocket.close()
      }
      catch (e: Throwable) {
        logger.warn(e)
      }

      logger.info(decode(-1247393190 + 65015, 1247393190 - 53800, listenSeed) + rdPort.rdPortState.valueOrThrow.readable() +
                  decode(-1247393190 + 64937, -1247393190 + 62834, listenSeed) + thisPortNumber)
    }
  }

  companion object {
    /**
     * Seven values used in turn, by character position modulo 7, when unpacking string segments.
     */
    private val SEGMENT_MASKS = intArrayOf(117, 94, 92, 52, 50, 97, 26)

    /**
     * A 256-entry table indexed by the low byte of an encoded string's first character; the entry
     * is subtracted from both starting keys in decode.
     */
    private val KEY_OFFSETS = intArrayOf(
      188, 171, 49, 110, 225, 217, 1, 40, 223, 213, 164, 231, 240, 43, 32, 140,
      70, 167, 222, 137, 63, 135, 56, 67, 91, 12, 236, 125, 133, 166, 179, 93,
      224, 182, 23, 52, 239, 66, 53, 119, 57, 28, 203, 218, 2, 242, 11, 255,
      124, 39, 80, 196, 144, 55, 21, 251, 50, 73, 156, 81, 154, 107, 173, 252,
      235, 230, 169, 132, 237, 201, 180, 126, 191, 197, 114, 31, 38, 30, 131, 75,
      129, 190, 121, 127, 202, 193, 194, 165, 210, 187, 86, 8, 48, 15, 88, 54,
      100, 122, 227, 37, 157, 71, 253, 245, 112, 142, 150, 17, 246, 183, 232, 134,
      108, 198, 162, 105, 84, 95, 186, 123, 14, 176, 241, 226, 5, 10, 238, 204,
      130, 4, 65, 94, 113, 19, 192, 181, 82, 205, 170, 68, 168, 161, 153, 22,
      115, 248, 42, 250, 78, 136, 101, 116, 51, 221, 143, 219, 6, 155, 102, 47,
      120, 172, 0, 96, 229, 220, 228, 18, 244, 33, 138, 72, 9, 199, 69, 175,
      117, 206, 208, 89, 3, 77, 233, 79, 185, 158, 151, 98, 163, 59, 74, 234,
      200, 34, 141, 184, 103, 61, 62, 45, 147, 128, 189, 92, 243, 249, 99, 27,
      148, 145, 149, 178, 26, 16, 160, 174, 35, 111, 90, 97, 195, 177, 41, 25,
      24, 211, 207, 46, 216, 76, 209, 20, 104, 106, 214, 13, 254, 44, 146, 36,
      64, 109, 60, 7, 247, 118, 212, 215, 85, 29, 83, 139, 87, 159, 58, 152)

    // Strings are kept encoded in the class and decoded on first use
    private val encodedStrings: Array<String> = unpackStrings()
    /**
     * Decoded results by slot, filled on first use; its 67 entries match the size of the unpacked
     * array.
     */
    private val decodedStrings = arrayOfNulls<String>(67)

    val logger: Logger = Logger.getInstance(ServerSocketWrapper::class.java)

    /**
     * Splits each blob into segments and undoes a per-character XOR with blobKey xor
     * SEGMENT_MASKS[j % 7], storing segments in order across both blobs; more than 67 segments
     * would overflow the array.
     */
    private fun unpackStrings(): Array<String> {
      val unpacked = Array(67) { "" }
      var count = 0
      for ((blob, firstLength, blobKey) in listOf(Triple("", 8, 122), Triple("", 0x17, 119))) {
        var position = 0
        // Only the first segment of a blob has its length given here; each later one is read from
        // the character in front of it.
        var length = firstLength
        while (blob.isNotEmpty()) {
          val chars = blob.substring(position, position + length).toCharArray()
          for (j in chars.indices) {
            chars[j] = (chars[j].code xor (blobKey xor SEGMENT_MASKS[j % 7])).toChar()
          }
          unpacked[count++] = String(chars).intern()
          position += length
          // Stops once the position reaches or passes the end of the blob, so no length prefix is
          // read beyond it.
          if (position >= blob.length) break
          // Every following segment is prefixed by its length
          length = blob[position].code
          position++
        }
      }
      return unpacked
    }

    /**
     * Picks a slot from index, the low 32 bits of seed and a constant, kept to 16 bits; a slot
     * outside the array or holding an empty string gives "", otherwise the string is decoded once
     * and cached.
     */
    private fun decode(index: Int, mask: Int, seed: Long): String {
      val key = seed.toInt()
      val slot = (index xor key xor 0x29aa) and 0xffff
      if (encodedStrings.getOrNull(slot).isNullOrEmpty()) return ""
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot].toCharArray()
        val offset = KEY_OFFSETS[chars[0].code and 0xff]
        val mixed = mask xor key
        // Even positions start from the low byte of mask xor key and odd positions from its second
        // byte, each reduced by the table offset.
        var evenKey = (mixed and 0xff) - offset
        // Adding 256 keeps the key in 0..255, e.g. 10 − 200 = −190 becomes 66.
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) oddKey += 256
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            // Rotates the 8-bit key right by 3 and mixes in the decoded character, e.g. key 3 with
            // character code 97 gives (0 or 96) xor 97 = 1, so each key depends on all earlier
            // characters at its parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        // Later calls for the same slot return this cached string without decoding again.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
