/*
 * Tests the conversion between the clipboard model and AWT transferables in both directions.
 * Turning a model into a transferable for one side keeps only the file addresses whose origin is
 * that side. With no such file, the transferable offers text alone. Reading a transferable back
 * gives the text, the remote files and the internal flag passed in. Local files given as a Java
 * file list become addresses of the client, or of the host while the remote-dev host property is
 * set.
 */
package com.jetbrains.rdserver.clipboard

import com.jetbrains.rd.ide.model.ClipboardContent
import com.jetbrains.rd.ide.model.RemoteFileAddress
import com.jetbrains.rd.ide.model.SplitIde
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class SplitClipboardProcessingRulesTest {
  private val hostFile = RemoteFileAddress("/host/a.txt", SplitIde.Host)
  private val clientFile = RemoteFileAddress("/client/b.txt", SplitIde.Client)

  @Test
  fun `model goes to a transferable and back with the files of the acceptable origin`() {
    val model = ClipboardContent("text", listOf(hostFile, clientFile), false)

    val transferable = extractClipboardTransferableFromModel(model, SplitIde.Host)

    // The client file is dropped, and internal comes from the second argument rather than from the
    // model, which had false.
    assertEquals(ClipboardContent("text", listOf(hostFile), true), wrapClipboardTransferableIntoModel(transferable, true))
  }

  @Test
  fun `no file of the acceptable origin gives the text alone`() {
    val transferable = extractClipboardTransferableFromModel(ClipboardContent("text", listOf(clientFile), false), SplitIde.Host)

    assertFalse(transferable.isDataFlavorSupported(remoteFileListDataFlavor))
    assertEquals(ClipboardContent("text", emptyList(), false), wrapClipboardTransferableIntoModel(transferable, false))
  }

  @Test
  fun `local files are turned into addresses of this side`() {
    val file = File("/tmp/local.txt")
    val localFiles = object : Transferable {
      override fun getTransferDataFlavors() = arrayOf(DataFlavor.javaFileListFlavor)
      override fun isDataFlavorSupported(flavor: DataFlavor) = flavor == DataFlavor.javaFileListFlavor
      override fun getTransferData(flavor: DataFlavor): Any = listOf(file)
    }
    val content = CompoundTransferable(arrayOf(StringSelection("t"), localFiles))

    assertEquals(listOf(RemoteFileAddress(file.absolutePath, SplitIde.Client)), wrapClipboardTransferableIntoModel(content, false).remoteFiles)

    // While this property is set, the same local file is read as a host address. finally clears it
    // so other tests in the JVM see the client default.
    System.setProperty("idea.remote.dev.host", "true")
    try {
      assertEquals(listOf(RemoteFileAddress(file.absolutePath, SplitIde.Host)), wrapClipboardTransferableIntoModel(content, false).remoteFiles)
    }
    finally {
      System.clearProperty("idea.remote.dev.host")
    }
  }
}
