package com.jetbrains.rd.platform.codeWithMe.buffered.connection.info

/**
 * What a session tells about its connection.
 */
interface ConnectionInfo
