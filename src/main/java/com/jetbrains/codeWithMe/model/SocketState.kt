/*
 * The socket states a port can report; LISTENING is the only one.
 */
package com.jetbrains.codeWithMe.model

enum class SocketState {
  LISTENING,
}
