// Stand-in for the protocol model's clipboard content.
package com.jetbrains.rd.ide.model

data class ClipboardContent(val text: String, val remoteFiles: List<RemoteFileAddress>, val internal: Boolean)
