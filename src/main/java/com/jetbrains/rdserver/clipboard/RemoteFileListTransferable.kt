/*
 * Puts a list of remote file addresses on the clipboard under one custom flavor and hands back
 * that same list when the flavor is requested.
 */
package com.jetbrains.rdserver.clipboard

import com.jetbrains.rd.ide.model.RemoteFileAddress
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException

/**
 * Flavor of a clipboard entry holding a list of [RemoteFileAddress].
 */
val remoteFileListDataFlavor: DataFlavor = DataFlavor("application/x-remote-file-list; class=java.util.List", "Remote file list")

class RemoteFileListTransferable(private val files: List<RemoteFileAddress>) : Transferable {
  override fun getTransferDataFlavors(): Array<DataFlavor> = arrayOf(remoteFileListDataFlavor)

  // DataFlavor equality compares the MIME type and the representation class, so only a flavor with
  // this MIME type and the List class matches.
  override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = flavor == remoteFileListDataFlavor

  override fun getTransferData(flavor: DataFlavor): Any {
    if (!isDataFlavorSupported(flavor)) throw UnsupportedFlavorException(flavor)
    // Returns the list itself, not a copy.
    return files
  }
}
