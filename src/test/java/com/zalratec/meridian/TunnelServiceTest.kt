/*
 * Drives TunnelService under Robolectric against a fresh stub server per test, writing the stored
 * files into the app's meridian folder before each start. Every test sends the connect action and
 * waits for a TunnelStatus phase. It then checks what the VPN builder recorded and what the engine
 * holds under TunnelStatus.handle. It also checks how the service handles missing consent,
 * revocation, network changes and a config changed on the server.
 */
package com.zalratec.meridian

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowVpnService
import stubserver.StubServer
import unnamed.ConnectionState
import unnamed.TunnelStatus
import vpnstub.ShadowVpnBuilder
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TunnelServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Created when the test object is built, so each test's writeText finds the folder; the files
     * written here are the stored state the assertions expect the service to connect with.
     */
    private val dir = File(app.filesDir, "meridian").apply { mkdirs() }
    private lateinit var server: StubServer

    /**
     * Built around parsing edge cases: the Address entries carry no prefix (expected as /32 and
     * /128) and MTU is not a number (expected to end up as 1280). The second peer has no Endpoint,
     * and the AllowedIPs of both peers are expected merged in order.
     */
    private val config = """
        [Interface]
        PrivateKey = a2V5
        Address = 10.66.0.2, fd00::2
        DNS = 10.66.0.1
        MTU = abc

        [Peer]
        PublicKey = cGVlcg==
        AllowedIPs = 0.0.0.0/0
        Endpoint = 127.0.0.1:51820

        [Peer]
        PublicKey = b3RoZXI=
        AllowedIPs = ::/0, 10.9.0.0/16
    """.trimIndent()

    @Before
    fun setUp() {
        server = startStubServer()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Flags 0 and start id 1; the controller is returned so a test can reach the running service
     * instance through get().
     */
    private fun start(action: String): ServiceController<TunnelService> =
        Robolectric.buildService(TunnelService::class.java, Intent(action)).create().startCommand(0, 1)

    @Test
    fun connectBuildsTheInterfaceFromTheStoredConfig() {
        File(dir, "meridian.conf").writeText(config)
        // Only the bank package is installed, so of the two excluded names only the bank is
        // expected in disallowedApps; the missing one must be dropped.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.bank" })
        app.getSharedPreferences("meridian", Context.MODE_PRIVATE).edit()
            .putStringSet("excludedApps", setOf("com.example.bank", "com.example.missing")).commit()
        val phases = mutableListOf<ConnectionState>()
        // Records the phase on every state change, so the list asserted below proves no other
        // phase came between the start and CONNECTED.
        val observer = Runnable { phases.add(TunnelStatus.state.value.phase) }
        TunnelStatus.state.observe(observer)
        start("com.zalratec.meridian.CONNECT")
        awaitTunnel(ConnectionState.CONNECTED)
        // Removed before asserting so later state changes cannot add to the recorded phases.
        TunnelStatus.state.unobserve(observer)

        assertEquals(listOf(ConnectionState.CONNECTING, ConnectionState.CONNECTED), phases)
        // A live tunnel has a non-negative handle; revokeTurnsTheEngineOff expects -1 once the
        // tunnel is gone.
        assertTrue(TunnelStatus.handle >= 0)
        val tun = ShadowVpnBuilder.last!!
        assertEquals("Meridian", tun.session)
        assertEquals(listOf("10.66.0.2/32", "fd00:0:0:0:0:0:0:2/128"), tun.addresses)
        assertEquals(listOf("0.0.0.0/0", "0:0:0:0:0:0:0:0/0", "10.9.0.0/16"), tun.routes)
        assertEquals(listOf("10.66.0.1"), tun.dnsServers)
        assertEquals(1280, tun.mtu)
        assertEquals(listOf("com.example.bank"), tun.disallowedApps)
        // The text handed to the engine keeps only PrivateKey in its Interface section, then a
        // blank line and the first Peer. Address, DNS and MTU are expected to have gone to the VPN
        // builder instead.
        assertTrue(Core.INSTANCE.getConfig(TunnelStatus.handle)!!.startsWith("[Interface]\nPrivateKey = a2V5\n\n[Peer]"))
    }

    @Test
    fun withoutConsentTheTunnelEndsInError() {
        File(dir, "meridian.conf").writeText(config)
        // A non-null prepare intent means the user has not approved the VPN yet, so the service
        // cannot build the interface.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        val service = start("com.zalratec.meridian.CONNECT")
        awaitTunnel(ConnectionState.ERROR)
        assertEquals("нет разрешения на VPN — откройте Meridian", TunnelStatus.state.value.error)
        // The service must stop itself rather than stay running in the ERROR phase.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun revokeTurnsTheEngineOff() {
        File(dir, "meridian.conf").writeText(config)
        val service = start("com.zalratec.meridian.CONNECT")
        awaitTunnel(ConnectionState.CONNECTED)
        // Saved before revoking, because the handle is reset to -1 afterwards and the old engine
        // can only be looked up by this value.
        val handle = TunnelStatus.handle
        service.get().onRevoke()
        awaitTunnel(ConnectionState.IDLE)
        assertNull(Core.INSTANCE.getConfig(handle))
        assertEquals(-1, TunnelStatus.handle)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun aNetworkChangeBumpsTheEngineOnce() {
        File(dir, "meridian.conf").writeText(config)
        start("com.zalratec.meridian.CONNECT")
        awaitTunnel(ConnectionState.CONNECTED)
        val callbacks = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
        waitUntil { callbacks.isNotEmpty() } // registered just after CONNECTED is set
        // single() also fails if the service registered more than one network callback.
        val watcher = callbacks.single()
        // Reads the engine's bump counter from the "bumps=" line of its config text; single fails
        // if that line is missing or repeated.
        fun bumps() = Core.INSTANCE.getConfig(TunnelStatus.handle)!!.lines().single { it.startsWith("bumps=") }
        watcher.onAvailable(ShadowNetwork.newInstance(1))
        // The first network seen is taken as the current one and must not bump the engine; only
        // the switch to network 2 raises the counter to 1.
        assertEquals("bumps=0", bumps())
        watcher.onAvailable(ShadowNetwork.newInstance(2))
        assertEquals("bumps=1", bumps())
    }

    @Test
    fun changedConfigOnTheServiceRebuildsTheRunningTunnel() {
        val device = server.addDevice("Pixel")
        File(dir, "device-code").writeText(device.token)
        File(dir, "meridian.conf").writeText(device.config)
        // Token, config and hash are written as if pairing and a first download had already
        // happened, so the stored hash matches the server's until the test changes the config.
        File(dir, "config.sha256").writeText(device.configSha256)
        val service = start("com.zalratec.meridian.CONNECT")
        awaitTunnel(ConnectionState.CONNECTED)
        val old = TunnelStatus.handle
        // StubServer sets connectedAt when the app posts app-connected under the device token, so
        // this waits for the service's own report to arrive.
        waitUntil { device.connectedAt != null }
        assertNotNull(device.connectedAt)

        // configSha256 is derived from config, so the server's status now reports a different hash
        // from the stored one.
        device.config = device.config.replace("Address = 10.66.0.", "Address = 10.77.0.")
        // Called directly and run to completion, so the assertions below see its result at once.
        runBlocking { service.get().monitorConfigChanges() }
        // The running tunnel must be replaced: a new handle, the old engine released, the builder
        // given the new address and the phase back at CONNECTED.
        assertNotEquals(old, TunnelStatus.handle)
        assertNull(Core.INSTANCE.getConfig(old))
        assertTrue(ShadowVpnBuilder.last!!.addresses.first().startsWith("10.77.0."))
        assertEquals(ConnectionState.CONNECTED, TunnelStatus.state.value.phase)
    }
}
