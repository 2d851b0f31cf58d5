/*
 * Pairs a Frame with a Long sequence number; private, so visible only in this file.
 */
package com.jetbrains.rd.platform.codeWithMe.buffered

import com.jetbrains.rd.platform.codeWithMe.buffered.protocol.frames.Frame

private class Snapshot(val context: Frame, val sequence: Long)
