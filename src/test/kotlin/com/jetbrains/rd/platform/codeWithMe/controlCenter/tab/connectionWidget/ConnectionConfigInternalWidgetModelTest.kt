/*
 * Tests ConnectionConfigInternalWidgetModel through a Model subclass that replaces its component
 * state, its client registry and its ping sources with test objects. The registry holds a local
 * entry that is always connected and a guest entry whose connected flag the test sets. Each
 * entry's ConnectionSession is a dynamic proxy that records every setDelay call into a list, so
 * the tests can see which delays the model pushes. The tests check several paths: state values
 * seed the model and edits write back, delays reach sessions only while the widget service is
 * enabled, timeout edits reach TimeoutSettings and reset restores them, and the model follows
 * proxy state, connection state, pings and wire stats. stop() restores the global widget flag and
 * idle timeout.
 */
package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.rd.platform.codeWithMe.connection.ConnectionSession
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.property.ConnectionConfigDurationProperty
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.state.ConnectionConfigurationWidgetState
import com.jetbrains.rd.platform.codeWithMe.settings.timeouts.ConnectionTimeouts.TimeoutSettings
import com.jetbrains.rd.platform.codeWithMe.state.ClientIdUtil
import com.jetbrains.rd.platform.codeWithMe.state.ConnectedState
import com.jetbrains.rd.platform.codeWithMe.state.ConnectingState
import com.jetbrains.rd.platform.codeWithMe.ui.WireStatsRegistryService
import com.jetbrains.rd.platform.codeWithMe.waitFor
import com.jetbrains.rd.platform.codeWithMe.wire.ClientRegistry
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.DurationUnit
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ConnectionConfigInternalWidgetModelTest {
  private val lifetime = LifetimeDefinition()
  /**
   * Application-level service shared with the model; its isEnabled flag decides whether delays
   * reach the sessions, and stop() sets it back to false.
   */
  private val widgetService = ApplicationManager.getApplication().service<ConnectionConfigurationWidgetService>()
  /**
   * Read before any test changes it, so stop() and the reset test have the original value to
   * compare with.
   */
  private val initialIdleTimeout = TimeoutSettings.getConnectionIdleTimeout()
  /**
   * The model reads delayPingDirect 10 and a 2-second pings interval from this state; the first
   * test expects "10" and 2000 ms.
   */
  private val state = ConnectionConfigurationWidgetState().apply {
    delayPingDirect.value = 10
    pingsInterval.value = 2
    pingsInterval.unit = DurationUnit.SECONDS
  }

  // the connection sessions record the delays they get
  private fun session(delays: MutableList<Duration>) =
    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ConnectionSession::class.java)) { _, method, args ->
      if (method.name == "setDelay") delays += (args[0] as Long).milliseconds
      // Every proxied method returns null; setDelay's Long argument is taken as milliseconds, so a
      // call with 50 is recorded as 50.milliseconds.
      null
    } as ConnectionSession

  /**
   * Delays recorded by the local and the guest sessions respectively.
   */
  private val localDelays = CopyOnWriteArrayList<Duration>()
  private val guestDelays = CopyOnWriteArrayList<Duration>()
  /**
   * Starts false; setting it true is what makes the model send the current delay to the guest.
   */
  private val guestConnected = Property(false)
  /**
   * Starts as ConnectingState; the last test sets ConnectedState and expects the model's wire
   * connection state to follow.
   */
  private val localState = Property<ClientIdUtil>(ConnectingState)

  /**
   * Builds the chain Entry, Connection, Session, ClientHandle that the model walks to reach a
   * ConnectionSession; each layer is built anew on every call, but all of them record into the
   * same delays list.
   */
  private fun entry(connected: IPropertyView<Boolean>, connectedState: IPropertyView<ClientIdUtil>, delays: MutableList<Duration>) =
    object : ClientRegistry.Entry {
      override fun connection() = object : ClientRegistry.Connection {
        override fun session() = object : ClientRegistry.Session {
          override val connected = connected
          override fun connectedState() = connectedState
          override fun client() = handle(delays)
        }
      }
    }

  private fun handle(delays: MutableList<Duration>) = object : ClientRegistry.ClientHandle {
    override fun connectionSession() = session(delays)
  }

  private val registry = object : ClientRegistry {
    // The local entry is always connected, and its connection state is the one the test changes.
    private val local = entry(Property(true), localState, localDelays)
    // The guest's connection state stays ConnectingState; only its connected flag moves.
    private val guest = entry(guestConnected, Property(ConnectingState), guestDelays)
    // Only the local client id is found; any other id gives null.
    override fun findEntry(clientId: ClientId) = local.takeIf { clientId == ClientId.localId }
    override fun allEntries() = listOf(local, guest)
    // Likewise only for the local id, with a handle recording into localDelays.
    override fun getClientHandle(clientId: ClientId) = handle(localDelays).takeIf { clientId == ClientId.localId }
  }

  /**
   * The project is an empty Project object, and the ping sources are fixed at 150 for UI and 20
   * for direct; the last test checks their padded text.
   */
  private inner class Model : ConnectionConfigInternalWidgetModel(lifetime, object : Project {}) {
    override val componentState get() = state
    override val wireStorage get() = registry
    override fun getUiPings(project: Project): IPropertyView<Int> = Property(150)
    override fun getDirectPings(project: Project): IPropertyView<Int> = Property(20)
  }

  @AfterEach
  fun stop() {
    lifetime.terminate()
    // Turned off so delay edits in the next test start out undelivered.
    widgetService.isEnabled = false
    TimeoutSettings.setConnectionIdleTimeout(initialIdleTimeout)
  }


  @Test
  fun `values of the state are applied and changes are written back`() {
    val model = Model()

    // The 10 from the state shows up as the text "10".
    assertEquals("10", model.delayPingDirectProperty.value.value)
    // The 2-second interval from the state reaches the global settings as 2000 ms as soon as the
    // model is built.
    assertEquals(2000.milliseconds, TimeoutSettings.getPingsInterval())

    // a UI delay holds the UI thread, so the one set here is short
    model.delayPingUiProperty.unit.set(DurationUnit.SECONDS)
    // A unit change is written to the state straight away.
    assertEquals(DurationUnit.SECONDS, state.delayPingUi.unit)
    model.delayPingUiProperty.unit.set(DurationUnit.MILLISECONDS)
    // The value is then set as 3 ms; the state keeps the Long 3 with MILLISECONDS.
    model.delayPingUiProperty.value.set("3")
    assertEquals(listOf(3L, DurationUnit.MILLISECONDS), listOf(state.delayPingUi.value, state.delayPingUi.unit))
  }

  @Test
  fun `half of the direct ping delay goes to the sessions while the widget is enabled`() {
    val model = Model()
    model.delayPingDirectProperty.value.set("60")
    // With the service disabled, setting 60 sends nothing to any session.
    assertEquals(emptyList<Duration>(), localDelays)

    widgetService.isEnabled = true
    model.delayPingDirectProperty.value.set("100")
    // Once enabled, setting 100 sends half of it, 50 ms, to the local session; the earlier 60 is
    // not sent when enabling.
    assertEquals(listOf(50.milliseconds), localDelays)

    guestConnected.set(true)
    // The guest receives the current half-delay, 50 ms, as soon as it reports connected.
    assertEquals(listOf(50.milliseconds), guestDelays)
  }

  @Test
  fun `timeout edits reach the settings and reset restores the defaults`() {
    val model = Model()
    // The first config property is the idle timeout, which is why the cast holds.
    val idleTimeout = model.connectionConfigProperties.first() as ConnectionConfigDurationProperty

    idleTimeout.value.set("1234")
    // The direct delay is also edited, so the reset can be seen to clear it.
    model.delayPingDirectProperty.value.set("100")
    assertEquals(1234.milliseconds, TimeoutSettings.getConnectionIdleTimeout())

    model.resetConfiguration()

    // Reset puts the idle timeout back to its value from before the test.
    assertEquals(initialIdleTimeout, TimeoutSettings.getConnectionIdleTimeout())
    assertTrue(model.delayPingDirectProperty.isDefault)
    // After reset the state's delayPingDirect is 0 and the property reports its default.
    assertEquals(0L, state.delayPingDirect.value)
  }

  @Test
  fun `the model follows the proxy state, the connection state, the pings and the wire stats`() {
    val model = Model()
    // Subscribed for the test lifetime; enabled stays false until a state change is published.
    model.subscribeOnProxyState(lifetime)
    assertFalse(model.enabledProperty.value)

    // Publishing true on the topic both enables the model and turns on the widget service.
    application.messageBus.syncPublisher(ConnectionConfigurationWidgetInternalListener.TOPIC).onStateChanged(true)
    assertTrue(model.enabledProperty.value)
    assertTrue(widgetService.isEnabled)

    localState.set(ConnectedState)
    assertEquals(ConnectedState.toString(), model.wireConnectionStateProperty.value)
    // Pings are right-aligned to four characters: 20 becomes "  20" and 150 becomes " 150".
    assertEquals(listOf("  20", " 150"), listOf(model.pingsDirectProperty.value, model.pingUiProperty.value))

    // A wire with 10 bytes sent and 20 received, registered until the test lifetime ends.
    WireStatsRegistryService.getInstance().register(lifetime, object : WireStatsRegistryService.Wire {
      override val name = "wire"
      override val sentBytes = 10L
      override val receivedBytes = 20L
    })
    model.startWireStatsUpdater(lifetime)
    // The updater runs on its own, so the text is polled until it shows the wire's name and byte
    // counts.
    waitFor { model.transportSpeedStateProperty.value == "wire: sent 10 B, received 20 B" }
  }
}
