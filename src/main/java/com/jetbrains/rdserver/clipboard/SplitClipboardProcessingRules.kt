package com.jetbrains.rdserver.clipboard

import com.intellij.idea.AppMode
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.rd.ide.model.ClipboardContent
import com.jetbrains.rd.ide.model.RemoteFileAddress
import com.jetbrains.rd.ide.model.SplitIde
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.io.File
import java.io.IOException

/**
 * Create [ClipboardContent] from the given clipboard [content].
 *
 * The plain text is taken from the string flavor, files from the remote or local file list flavors.
 */
fun wrapClipboardTransferableIntoModel(content: Transferable?, internal: Boolean): ClipboardContent {
  val plainText = extractTransferDataOfType<String>(content, DataFlavor.stringFlavor) ?: ""
  val uploadingCandidates = chooseUploadingCandidates(content)
  return ClipboardContent(plainText, uploadingCandidates, internal)
}

private fun chooseUploadingCandidates(content: Transferable?): List<RemoteFileAddress> {
  val remoteFilesList = extractTransferDataOfType<List<RemoteFileAddress>>(content, remoteFileListDataFlavor)
  if (!remoteFilesList.isNullOrEmpty()) {
    return remoteFilesList
  }

  // Fall back to local files, converted to addresses on this side
  val localFilesList = extractTransferDataOfType<List<File>>(content, DataFlavor.javaFileListFlavor)
                       ?: emptyList<File>()

  return localFilesList.map { toRemoteFileAddress(it.absolutePath) }
}

/**
 * Prepare a [RemoteFileAddress] for [localFilePath] on this side (host or client).
 */
fun toRemoteFileAddress(localFilePath: String): RemoteFileAddress {
  val ideOfOrigin = if (AppMode.isRemoteDevHost()) SplitIde.Host else SplitIde.Client
  return RemoteFileAddress(localFilePath, ideOfOrigin)
}

/**
 * Create a [Transferable] from the model's content.
 *
 * Only remote files coming from [acceptableOrigin] are included.
 */
fun extractClipboardTransferableFromModel(model: ClipboardContent, acceptableOrigin: SplitIde): Transferable {
  val plainText = StringSelection(model.text)
  val acceptableList = model.remoteFiles.filter { it.origin == acceptableOrigin }
  if (acceptableList.isEmpty()) {
    return plainText
  }

  val fileList = RemoteFileListTransferable(acceptableList)

  return CompoundTransferable(arrayOf(plainText, fileList))
}

/**
 * @return `content.getTransferData(flavor)` if content supports that flavor and the data is of type [T], `null` otherwise
 */
@RequiresEdt
inline fun <reified T> extractTransferDataOfType(content: Transferable?, flavor: DataFlavor): T? {
  return if (content == null || !content.isDataFlavorSupported(flavor)) null
  else {
    try {
      content.getTransferData(flavor) as? T
    }
    catch (e: UnsupportedFlavorException) {
      null
    }
    catch (e: IOException) {
      null
    }
  }
}
