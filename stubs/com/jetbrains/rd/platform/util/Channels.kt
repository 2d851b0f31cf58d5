// Stand-in for the platform's channel helpers.
package com.jetbrains.rd.platform.util

import java.nio.ByteBuffer
import java.nio.channels.ReadableByteChannel
import java.nio.channels.WritableByteChannel

/**
 * Reads until [buffer] is full; false when the channel ends first.
 */
fun readAll(channel: ReadableByteChannel, buffer: ByteBuffer): Boolean {
  while (buffer.hasRemaining()) {
    if (channel.read(buffer) < 0) return false
  }
  return true
}

/**
 * Writes all the remaining bytes of [buffer].
 */
fun writeAll(channel: WritableByteChannel, buffer: ByteBuffer): Boolean {
  while (buffer.hasRemaining()) {
    channel.write(buffer)
  }
  return true
}

/**
 * Takes the remaining bytes of this buffer, advancing its position to its limit.
 */
fun ByteBuffer.copyRemaining(): ByteArray = ByteArray(remaining()).also { get(it) }
