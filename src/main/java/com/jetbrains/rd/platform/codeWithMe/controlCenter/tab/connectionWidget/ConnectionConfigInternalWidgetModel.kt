/*
 * Backs a connection-configuration widget with reactive properties for ping readouts, artificial
 * ping delays, connection timeouts, wire connection state and transport speed text. Field
 * initializers wire the ping readouts and connection state first. The init block then loads saved
 * values from componentState into the duration properties, subscribes so later edits are written
 * back, starts the UI delay processor and links the enabled flag to the application-level widget
 * service. Half of the direct ping delay is pushed to client connection sessions, but only while
 * that service reports the widget as enabled. Subclasses supply the state object, ping sources and
 * client registry.
 */
package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.launchChildOnUi
import com.intellij.openapi.rd.util.launchNonUrgentBackground
import com.intellij.util.application
import com.jetbrains.rd.platform.codeWithMe.state.ConnectingState
import com.jetbrains.rd.platform.codeWithMe.wire.ClientRegistry
import com.jetbrains.rd.platform.codeWithMe.settings.timeouts.ConnectionTimeouts
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.property.ConnectionConfigDurationProperty
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.property.ConnectionConfigProperty
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.property.ConnectionPropertyFactory
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.state.ConnectionConfigDurationStateProperty
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.state.ConnectionConfigurationWidgetState
import com.jetbrains.rd.platform.util.subscribe
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseNotNull
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.platform.codeWithMe.ui.WireStatsPresentationUtil
import com.jetbrains.rd.platform.codeWithMe.ui.WireStatsRegistryService
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.jetbrains.annotations.ApiStatus

/**
 * componentState, wireStorage, getUiPings and getDirectPings are all used while this base
 * constructor runs, before any subclass fields are initialized, so overrides must not depend on
 * subclass state.
 */
@ApiStatus.Internal
abstract class ConnectionConfigInternalWidgetModel(
  protected val lifetime: Lifetime,
  private val project: Project,
) {

  /**
   * Starts from the service's flag; the init block writes every later change back to the service,
   * and subscribeOnProxyState can set it from the message bus.
   */
  val enabledProperty: IProperty<Boolean> = Property(
    ApplicationManager.getApplication().service<ConnectionConfigurationWidgetService>().isEnabled
  )

  /**
   * Mirrors the subclass-supplied direct ping value for the given lifetime, turned into padded
   * text by delayPresentation.
   */
  val pingsDirectProperty: IProperty<String> = Property("").apply {
    getDirectPings(project).flowInto(lifetime, this) { delayPresentation(it) }
  }

  val pingUiProperty: IProperty<String> = Property("").apply {
    getUiPings(project).flowInto(lifetime, this) { delayPresentation(it) }
  }

  /**
   * Holds half of the configured direct delay, and this halved value is what gets passed to
   * connection sessions; for example, a 200 ms setting makes sessions get setDelay(100).
   */
  private val delayPingDirectOneSideProperty: IProperty<Duration> = Property(Duration.ZERO)

  /**
   * Entries that do not convert to a Kotlin Duration give null and are ignored, so the previous
   * delay stays in effect.
   */
  val delayPingDirectProperty: ConnectionConfigDurationProperty = ConnectionPropertyFactory.createDurationProperty(
    lifetime,
    decryptString(-2104363186, 2104362748, 61914057952833L.toInt()),
    unit = DurationUnit.MILLISECONDS,
  ) { entry ->
    entry.toKotlinDurationOrNull()?.let { onDirectPingDelayChanged(it) }
  }

  /**
   * Valid entries are passed straight to the UI delay processor without halving.
   */
  val delayPingUiProperty: ConnectionConfigDurationProperty = ConnectionPropertyFactory.createDurationProperty(
    lifetime,
    decryptString(-2104363187, -2104368504, 61914057952833L.toInt()),
    unit = DurationUnit.MILLISECONDS,
  ) { entry ->
    entry.toKotlinDurationOrNull()?.let { onUiPingDelayChanged(it) }
  }

  /**
   * Read only through allConfigProperties, so resetConfiguration covers the two delay settings as
   * well.
   */
  private val pingDelayProperties: Array<ConnectionConfigProperty<*>> = arrayOf(
    delayPingDirectProperty,
    delayPingUiProperty,
  )

  /**
   * Filled by startWireStatsUpdater; stays empty until that method is called.
   */
  val transportSpeedStateProperty: IProperty<String> = Property("")

  /**
   * Looks up the registry entry for the current client session; the result decides whether this
   * property ever changes from its initial text.
   */
  val wireConnectionStateProperty: IProperty<String> = Property(ConnectingState.INITIAL.toString()).apply {
    val storage = wireStorage
    val wireEntry = storage.findEntry(ClientSessionsUtil.getCurrentSession(application).clientId)
    if (wireEntry == null) {
      // Without an entry the property keeps the INITIAL text and no session gets the delay here.
      logger.error(decryptString(-2104363188, 2104390625, 61914057952833L.toInt()))
    }
    else {
      wireEntry.connection().session().connectedState().flowInto(lifetime, this) { it.toString() }

      // Covers every entry the registry returns now, not just the current client, so each session
      // gets the halved direct delay whenever it becomes connected.
      storage.allEntries().forEach { anotherWireEntry ->
        anotherWireEntry.connection().session().connected.advise(lifetime) {
          if (it) {
            val guestDirectUIComponentIsEnabled = ApplicationManager.getApplication()
              .service<ConnectionConfigurationWidgetService>()
              .isEnabled
            // The enabled flag is read again at each connect, so turning the widget off stops the
            // delay from reaching sessions that connect later.
            if (guestDirectUIComponentIsEnabled) {
              anotherWireEntry.connection().session().client()?.connectionSession()?.setDelay(
                delayPingDirectOneSideProperty.value.inWholeMilliseconds
              )
            }
          }
        }
      }
    }
  }

  /**
   * Starts from the shared TimeoutSettings value, and valid edits are written back to those
   * settings; the next two properties follow the same pattern.
   */
  private val connectionIdleTimeoutProperty: ConnectionConfigDurationProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(
      lifetime,
      ConnectionTimeouts.TimeoutSettings.getConnectionIdleTimeout(),
    ) { entry ->
      entry.toKotlinDurationOrNull()?.let { ConnectionTimeouts.TimeoutSettings.setConnectionIdleTimeout(it) }
    }
  }

  private val pingsIntervalProperty: ConnectionConfigDurationProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(
      lifetime,
      ConnectionTimeouts.TimeoutSettings.getPingsInterval(),
    ) { entry ->
      entry.toKotlinDurationOrNull()?.let { ConnectionTimeouts.TimeoutSettings.setPingsInterval(it) }
    }
  }

  private val transportLifetimeTerminationDelayProperty: ConnectionConfigDurationProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(
      lifetime,
      ConnectionTimeouts.TimeoutSettings.getTransportLifetimeTerminationDelay(),
    ) { entry ->
      entry.toKotlinDurationOrNull()?.let { ConnectionTimeouts.TimeoutSettings.setTransportLifetimeTerminationDelay(it) }
    }
  }

  /**
   * Listing the lazy properties here forces them to be created during construction.
   */
  private val _connectionConfigProperties: Array<ConnectionConfigProperty<*>> = arrayOf(
    connectionIdleTimeoutProperty,
    pingsIntervalProperty,
    transportLifetimeTerminationDelayProperty
  )

  //UI threads operations
  private val uiThreadDelayProcessor: ConnectionWidgetDelayableUiProcessor =
    ConnectionWidgetDelayableUiProcessor(lifetime.coroutineScope)

  /**
   * Values are loaded from state before the write-back subscriptions exist, so loading does not
   * pass through the state-update handlers.
   */
  init {
    applyValuesFromState()
    subscribeStateOnPropertiesChange()
    uiThreadDelayProcessor.launchUiDelaysProcessor()

    enabledProperty.adviseNotNull(lifetime) {
      ApplicationManager.getApplication()
        .service<ConnectionConfigurationWidgetService>()
        .isEnabled = it
    }

    // Applies each new halved delay to the current client's connection session.
    delayPingDirectOneSideProperty.advise(lifetime) { newDelay ->
      val clientHandle = wireStorage.getClientHandle(ClientSessionsUtil.getCurrentSession(application).clientId)
      // No handle for the current session: the change is only logged and no session delay is set.
      if (clientHandle == null) {
        logger.info(decryptString(1662840210, 1662841760, 86739496686720L.toInt()))
        return@advise
      }
      val widgetService = ApplicationManager.getApplication().service<ConnectionConfigurationWidgetService>()
      val directWidgetIsEnabled = widgetService.isEnabled
      // The enabled check is made for each change, so the delay value still updates while the
      // widget is off but is not sent.
      if (directWidgetIsEnabled) {
        clientHandle.connectionSession().setDelay(newDelay.inWholeMilliseconds)
      }
    }
  }

  abstract val componentState: ConnectionConfigurationWidgetState

  abstract fun getUiPings(project: Project): IPropertyView<Int>

  abstract fun getDirectPings(project: Project): IPropertyView<Int>

  abstract val wireStorage: ClientRegistry

  /**
   * Listens on the application message bus until the given lifetime ends; each event sets
   * enabledProperty, which in turn updates the service through the init subscription.
   */
  fun subscribeOnProxyState(lifetime: Lifetime) {
    application.messageBus.subscribe(lifetime, ConnectionConfigurationWidgetInternalListener.TOPIC, object : ConnectionConfigurationWidgetInternalListener {
      private val tracePrefix = decodeChars("", 9, intArrayOf(36, 22, 3, 101, 56, 63, 122))

      override fun onStateChanged(state: Boolean) {
        // The message is built only when trace logging is on.
        if (logger.isTraceEnabled) logger.trace("$tracePrefix$state")
        enabledProperty.set(state)
      }
    })
  }

  /**
   * Refreshes the transport speed text about every 500 ms until the lifetime ends; the loop does
   * not wait for each UI update to finish before sleeping.
   */
  fun startWireStatsUpdater(lifetime: Lifetime) {
    lifetime.launchNonUrgentBackground {
      while (isActive) {
        launchChildOnUi {
          transportSpeedStateProperty.set(
            WireStatsPresentationUtil.getWireStatsPresentableText(WireStatsRegistryService.getInstance().getRegisteredWires())
          )
        }

        delay(500)
      }
    }
  }

  /**
   * Resets only properties that differ from their defaults; this includes the ping delays and
   * whatever connectionConfigProperties returns.
   */
  open fun resetConfiguration() {
    allConfigProperties.forEach { property ->
      if (!property.isDefault) {
        property.reset()
      }
    }
  }

  /**
   * Overridable so subclasses can add settings; resetConfiguration picks them up through
   * allConfigProperties.
   */
  open val connectionConfigProperties: Array<ConnectionConfigProperty<*>>
    get() = _connectionConfigProperties

  /**
   * Rebuilt on every read, so overrides of connectionConfigProperties take effect without caching.
   */
  private val allConfigProperties: Array<ConnectionConfigProperty<*>>
    get() = pingDelayProperties + connectionConfigProperties

  /**
   * Links each widget property to its matching componentState field; the five pairs must match
   * applyValuesFromState.
   */
  private fun subscribeStateOnPropertiesChange() {
    delayPingDirectProperty.updateStatePropertyOnChange(lifetime, componentState.delayPingDirect)
    delayPingUiProperty.updateStatePropertyOnChange(lifetime, componentState.delayPingUi)
    connectionIdleTimeoutProperty.updateStatePropertyOnChange(lifetime, componentState.connectionIdleTimeout)
    pingsIntervalProperty.updateStatePropertyOnChange(lifetime, componentState.pingsInterval)
    transportLifetimeTerminationDelayProperty.updateStatePropertyOnChange(lifetime, componentState.transportLifetimeTerminationDelay)
  }

  private fun applyValuesFromState() {
    delayPingDirectProperty.applyStateProperty(componentState.delayPingDirect)
    delayPingUiProperty.applyStateProperty(componentState.delayPingUi)
    connectionIdleTimeoutProperty.applyStateProperty(componentState.connectionIdleTimeout)
    pingsIntervalProperty.applyStateProperty(componentState.pingsInterval)
    transportLifetimeTerminationDelayProperty.applyStateProperty(componentState.transportLifetimeTerminationDelay)
  }

  private fun onDirectPingDelayChanged(delay: Duration) {
    delayPingDirectOneSideProperty.set(delay / 2)
  }

  private fun onUiPingDelayChanged(delay: Duration) {
    uiThreadDelayProcessor.setDelay(delay)
  }

  /**
   * Below 1000 the milliseconds are padded to width 4, so 42 becomes "  42" followed by a suffix.
   * At 1000 or more the value is converted to seconds, so 1500 gives 1.5, which is put through a
   * format pattern and padded to width 5.
   */
  private fun delayPresentation(valueMs: Int): String {
    return if (valueMs < 1000) {
      valueMs.toString().padStart(4) + decryptString(-194769471, -194754537, 39565433484481L.toInt())
    }
    else {
      decryptString(-194769472, -194749567, 39565433484481L.toInt()).format(valueMs / 1000.0)
        .padStart(5) + decryptString(-194769466, 194742970, 39565433484481L.toInt())
    }
  }

  /**
   * The value is copied as text, and the unit is copied after it.
   */
  protected fun ConnectionConfigDurationProperty.applyStateProperty(
    property: ConnectionConfigDurationStateProperty,
  ) {
    value.set(property.value.toString())
    unit.set(property.unit)
  }

  /**
   * Text that does not parse as a Long is stored as 0, so "abc" stays as 0 in the saved state.
   */
  protected fun ConnectionConfigDurationProperty.updateStatePropertyOnChange(
    lifetime: Lifetime,
    stateProperty: ConnectionConfigDurationStateProperty,
  ) {
    subscribeOnChange(lifetime) { durationEntry ->
      stateProperty.value = durationEntry.value.toLongOrNull() ?: 0
      stateProperty.unit = durationEntry.unit
    }
  }

  companion object {

    // Encoded string table unpacked from two blobs; entries are decoded on first use
    private val encryptedStrings: Array<String?> = loadStringTable()
    /**
     * Caches decoded entries by index so each one is decoded once.
     */
    private val decryptedStrings = arrayOfNulls<String>(27)

    /**
     * Leaves out nanoseconds and microseconds, so the units run from milliseconds upward.
     */
    val durationUnitValues: List<DurationUnit> = DurationUnit.entries.filter {
      it != DurationUnit.NANOSECONDS && it != DurationUnit.MICROSECONDS
    }

    private val logger = logger<Companion>()

    /**
     * Indexed by the low byte of an encoded entry's first character; the value found there is
     * subtracted from both rolling keys in decryptString.
     */
    private val keyPermutation = intArrayOf(
      188, 90, 70, 14, 195, 25, 152, 3, 13, 23,
      39, 227, 27, 207, 202, 63, 61, 15, 175, 57,
      56, 179, 168, 84, 160, 219, 156, 113, 189, 151,
      183, 170, 125, 116, 1, 140, 33, 83, 213, 82,
      19, 164, 69, 122, 237, 186, 139, 8, 9, 226,
      166, 144, 218, 62, 31, 102, 97, 208, 78, 192,
      191, 131, 217, 35, 52, 130, 108, 10, 60, 159,
      96, 143, 249, 244, 67, 150, 41, 118, 236, 210,
      201, 28, 81, 53, 176, 50, 11, 77, 65, 114,
      181, 73, 24, 254, 55, 200, 107, 169, 16, 120,
      133, 112, 137, 59, 234, 231, 190, 180, 243, 163,
      54, 194, 212, 171, 240, 241, 161, 145, 36, 253,
      117, 105, 48, 233, 177, 173, 45, 91, 225, 80,
      111, 158, 44, 99, 235, 228, 34, 68, 92, 18,
      129, 100, 206, 20, 147, 115, 245, 46, 251, 72,
      220, 252, 71, 248, 79, 32, 4, 101, 42, 12,
      157, 21, 167, 215, 185, 196, 126, 22, 51, 123,
      106, 184, 149, 124, 182, 103, 172, 193, 37, 88,
      141, 85, 43, 165, 204, 136, 87, 74, 26, 98,
      224, 221, 94, 197, 127, 109, 38, 232, 121, 146,
      7, 30, 40, 29, 49, 246, 154, 0, 178, 174,
      247, 89, 76, 216, 203, 135, 239, 75, 5, 58,
      153, 128, 142, 17, 64, 95, 138, 209, 93, 222,
      242, 230, 148, 211, 214, 255, 198, 2, 238, 155,
      86, 134, 250, 47, 6, 187, 110, 223, 162, 119,
      199, 66, 132, 104, 205, 229,
    )

    // Each blob holds chunks prefixed by a length char; the first chunk length is given separately
    private fun loadStringTable(): Array<String?> {
      val table = arrayOfNulls<String>(27)
      val blobs = arrayOf("", "")
      val firstChunkLengths = intArrayOf(8, 13)
      val seeds = intArrayOf(9, 18)
      val keys = intArrayOf(79, 13, 28, 75, 3, 73, 18)
      var count = 0
      for (blobIndex in blobs.indices) {
        val blob = blobs[blobIndex]
        var chunkLength = firstChunkLengths[blobIndex]
        // Starting at -1 lets the ++ below land on 0 for the first chunk, and later steps past
        // each length character. For example, with first length 3, chars 0–2 are chunk one, char 3
        // holds the next length, and chunk two starts at 4.
        var position = -1
        while (blob.isNotEmpty()) {
          position++
          table[count++] = decodeChars(blob.substring(position, position + chunkLength), seeds[blobIndex], keys)
          position += chunkLength
          if (position >= blob.length) break
          // The character after a chunk gives the next chunk's length as its code; entries from
          // both blobs fill one table in order through the shared count.
          chunkLength = blob[position].code
        }
      }
      return table
    }

    /**
     * XORs each character with seed xor keys[index % 7], so the key cycles every seven characters;
     * empty input returns at once.
     */
    private fun decodeChars(encoded: String, seed: Int, keys: IntArray): String {
      if (encoded.isEmpty()) return ""
      val chars = encoded.toCharArray()
      var index = 0
      do {
        chars[index] = (chars[index].code xor (seed xor keys[index % 7])).toChar()
        index++
      } while (index < chars.size)
      return String(chars).intern()
    }

    // Looks up a table entry by id and salt, then decodes it with two rolling keys derived from key and salt
    private fun decryptString(id: Int, key: Int, salt: Int): String {
      // Only the low 16 bits select the slot; an index outside the table or an unfilled slot
      // returns an empty string.
      val index = (id xor salt xor 0xffffb90a.toInt()) and 0xffff
      if (encryptedStrings.getOrNull(index) == null) return ""
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        val shift = keyPermutation[chars[0].code and 0xff]
        val mixed = key xor salt
        // Key bytes wrap into 0–255, so a byte of 5 with a shift of 10 becomes 251; the odd key
        // takes the second byte of key xor salt.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            // The key is rotated right by 3 within 8 bits and then XORed with the just-decoded
            // character, so each output depends on all earlier characters at the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        // Interned and stored so later calls with the same index skip decoding.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }
}
