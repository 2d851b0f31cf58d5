// Stand-in for the protocol model's file address on one side of a split IDE.
package com.jetbrains.rd.ide.model

data class RemoteFileAddress(val path: String, val origin: SplitIde)
