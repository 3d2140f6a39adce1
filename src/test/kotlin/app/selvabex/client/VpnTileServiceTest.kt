/*
 * Drives VpnTileService under Robolectric by setting what it reads: the plugin's static connection
 * state, the shadowed list of running services, VPN consent and the stored preferences. Each test
 * then calls onStartListening, onClick or onStopListening and checks the tile's state and
 * subtitle. The tests expect the tile to show active only when a plugin service is listed, and a
 * kill switch marker to override that. A tap is expected to show its target state for the
 * optimistic window before the truth returns.
 */
package app.selvabex.client

import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.service.quicksettings.Tile
import dev.cydenor.flutter_v2ray_client.v2ray.V2rayController
import dev.cydenor.flutter_v2ray_client.v2ray.services.V2rayProxyOnlyService
import dev.cydenor.flutter_v2ray_client.v2ray.services.V2rayVPNService
import dev.cydenor.flutter_v2ray_client.v2ray.utils.AppConfigs
import dev.cydenor.flutter_v2ray_client.v2ray.utils.AppConfigs.V2RAY_STATES
import dev.cydenor.flutter_v2ray_client.v2ray.utils.KillSwitchMarker
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class VpnTileServiceTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var tile: VpnTileService

    @Before
    fun setUp() {
        // The plugin keeps its state in statics, which outlive a test.
        plugin(V2RAY_STATES.V2RAY_DISCONNECTED)
        // The mode is static in the controller, and a stored last_proxy_only of true leaves
        // PROXY_ONLY behind. The tests that start or stop a service assume the VPN service here.
        V2rayController.changeConnectionMode(AppConfigs.V2RAY_CONNECTION_MODES.VPN_TUN)
        // With consent already held, a tap can start a service instead of opening the app.
        ShadowVpnService.setPrepareResult(null)
        // Only create runs here, so each test decides when the tile starts listening.
        tile = Robolectric.buildService(VpnTileService::class.java).create().get()
    }

    /** The optimistic window outlives the tile: let it run out and be resolved. */
    @After
    fun closeWindow() {
        passWindow()
        tile.onStartListening()
    }

    @Test
    fun shownTilePaintsTheTruthAndRegistersOnce() {
        plugin(V2RAY_STATES.V2RAY_CONNECTED)
        tile.onStartListening()
        // A plugin state of connected is not enough on its own. With no plugin service listed, the
        // tile must show disconnected.
        assertShows(Tile.STATE_INACTIVE, R.string.tile_subtitle_disconnected)
        assertEquals(app.getString(R.string.tile_label), tile.qsTile.label)
        assertEquals(R.drawable.ic_notification, tile.qsTile.icon.resId)

        running(V2rayProxyOnlyService::class.java)
        tile.onStartListening()
        assertShows(Tile.STATE_ACTIVE, R.string.tile_subtitle_protected)

        plugin(V2RAY_STATES.V2RAY_CONNECTING)
        tile.onStartListening()
        assertShows(Tile.STATE_ACTIVE, R.string.tile_subtitle_connecting)
        // Three onStartListening calls must leave exactly one state receiver, not three.
        assertEquals(1, stateReceivers())
    }

    @Test
    fun tapWhileDisconnectedStartsTheStoredConfig() {
        store(
            "last_config" to CONFIG,
            "last_blocked_apps" to """["com.bank"]""",
            "last_bypass_subnets" to """["10.0.0.0/8"]""",
            "last_proxy_only" to true,
            "last_kill_switch" to true,
        )
        tile.onStartListening()
        tile.onClick()
        assertShows(Tile.STATE_ACTIVE, R.string.tile_subtitle_connecting)
        // No last_remark is stored, so the tile is expected to fall back to Selvabex.
        // last_proxy_only selects the proxy-only service.
        val start = assertStarted(V2rayProxyOnlyService::class.java, "Selvabex", listOf("com.bank"), listOf("10.0.0.0/8"), true)

        // The service comes up and says so; the window keeps CONNECTING, then the truth shows.
        Robolectric.buildService(V2rayProxyOnlyService::class.java, start).create().startCommand(0, 1)
        running(V2rayProxyOnlyService::class.java)
        ShadowLooper.idleMainLooper()
        assertShows(Tile.STATE_ACTIVE, R.string.tile_subtitle_connecting)
        passWindow()
        assertShows(Tile.STATE_ACTIVE, R.string.tile_subtitle_protected)
    }

    @Test
    fun tapWhileConnectedStopsTheVpn() {
        showConnected(V2rayVPNService::class.java)
        assertShows(Tile.STATE_ACTIVE, R.string.tile_subtitle_protected)
        tile.onClick()
        assertShows(Tile.STATE_INACTIVE, R.string.tile_subtitle_disconnected)
        // The stop goes to the VPN service because setUp left the mode at VPN_TUN.
        assertEquals(V2rayVPNService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        // The service is still listed when the window ends, so the truth shows it connected.
        passWindow()
        // A stop recorded by the shadow neither destroys the service nor changes the listed
        // services.
        assertShows(Tile.STATE_ACTIVE, R.string.tile_subtitle_protected)
    }

    @Test
    fun tapWithNothingStoredOrNoConsentOpensTheApp() {
        tile.onStartListening()
        tile.onClick()
        assertOpenedApp()
        // A stored but empty last_config must also open the app.
        store("last_config" to "")
        tile.onClick()
        assertOpenedApp()
        store("last_config" to CONFIG)
        ShadowVpnService.setPrepareResult(Intent("test.VPN_CONSENT"))
        tile.onClick()
        assertOpenedApp()
        assertNull(shadowOf(app).nextStartedService)
        // A tap that only opened the app must not show connecting.
        assertShows(Tile.STATE_INACTIVE, R.string.tile_subtitle_disconnected)
    }

    @Test
    fun stateBroadcastRepaintsAndOneWithoutAStateReadsTheTruth() {
        tile.onStartListening()
        plugin(V2RAY_STATES.V2RAY_CONNECTED)
        ShadowLooper.idleMainLooper()
        // A broadcast carrying a V2RAY_STATES value is painted as given, even with no service
        // listed, unlike the onStartListening case.
        assertShows(Tile.STATE_ACTIVE, R.string.tile_subtitle_protected)

        // The STATE extra here is a String, not a V2RAY_STATES value. The tile must fall back to
        // the truth, which is disconnected with no service listed.
        app.sendBroadcast(Intent(STATE_ACTION).setPackage(app.packageName).putExtra("STATE", "connected"))
        ShadowLooper.idleMainLooper()
        assertShows(Tile.STATE_INACTIVE, R.string.tile_subtitle_disconnected)
    }

    @Test
    fun hiddenTileDropsItsRepaintAndReceiver() {
        showConnected(V2rayVPNService::class.java)
        tile.onClick()
        tile.onStopListening()
        // The receiver must be gone, so the connected broadcast below reaches nothing.
        assertEquals(0, stateReceivers())
        plugin(V2RAY_STATES.V2RAY_CONNECTED)
        passWindow()
        // The window expires with no repaint, leaving the tapped disconnected state although the
        // truth is now connected.
        assertShows(Tile.STATE_INACTIVE, R.string.tile_subtitle_disconnected)
    }

    @Test
    fun malformedListsReadAsEmptyInTunMode() {
        store(
            "last_config" to CONFIG,
            "last_remark" to "Home",
            "last_blocked_apps" to "[not json",
            "last_bypass_subnets" to "{}",
        )
        tile.onStartListening()
        tile.onClick()
        // With last_proxy_only and last_kill_switch absent, the tile must use the VPN service and
        // pass false.
        assertStarted(V2rayVPNService::class.java, "Home", emptyList(), emptyList(), false)
    }

    @Test
    fun startThatThrowsShowsDisconnectedAtOnce() {
        // The controller rejects this before it sets connecting or starts anything.
        store("last_config" to "vless://not-a-json-config")
        tile.onStartListening()
        tile.onClick()
        // The tile must show disconnected right away, without waiting out the window.
        assertShows(Tile.STATE_INACTIVE, R.string.tile_subtitle_disconnected)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun killSwitchMarkerShowsDisconnectedOverARunningVpn() {
        File(app.filesDir, KillSwitchMarker.FILE_NAME).createNewFile()
        showConnected(V2rayVPNService::class.java)
        // Only the listing is faked here, so no service runs onStartCommand and the marker stays.
        assertShows(Tile.STATE_INACTIVE, R.string.tile_subtitle_disconnected)
    }

    private fun plugin(state: V2RAY_STATES) = V2rayController.setConnectionState(app, state)

    /** What the system would list as running. */
    private fun running(service: Class<*>) {
        val info = ActivityManager.RunningServiceInfo()
        info.service = ComponentName(app, service)
        // setServices replaces the whole list, so only this service is listed.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(info))
    }

    /** Shows the tile while [service] runs and the plugin says connected. */
    private fun showConnected(service: Class<*>) {
        running(service)
        plugin(V2RAY_STATES.V2RAY_CONNECTED)
        tile.onStartListening()
    }

    /** Writes the tile's preferences as the app leaves them. */
    private fun store(vararg values: Pair<String, Any>) {
        // The tile must read this same preferences file.
        val prefs = app.getSharedPreferences("selvabex_vpn_prefs", Context.MODE_PRIVATE).edit()
        for ((key, value) in values) {
            if (value is Boolean) prefs.putBoolean(key, value) else prefs.putString(key, value as String)
        }
        // commit writes synchronously, so the tile sees the values on its next read.
        prefs.commit()
    }

    /**
     * Idling 2200 ms moves the Robolectric clock 200 ms past the resolver's 2000 ms window and
     * runs any repaint delayed until then.
     */
    private fun passWindow() = ShadowLooper.idleMainLooper(2200, TimeUnit.MILLISECONDS)

    /**
     * Counts registered receivers whose filter has the state action.
     */
    private fun stateReceivers() =
        shadowOf(app).registeredReceivers.count { it.intentFilter.hasAction(STATE_ACTION) }

    private fun assertShows(state: Int, subtitle: Int) {
        assertEquals(state, tile.qsTile.state)
        assertEquals(app.getString(subtitle), tile.qsTile.subtitle)
    }

    /** What the tile handed the plugin: the mode, by the service started, and the stored values. */
    private fun assertStarted(
        service: Class<*>, remark: String, blocked: List<String>, bypass: List<String>, killSwitch: Boolean,
    ): Intent {
        val start = shadowOf(app).nextStartedService
        assertEquals(service.name, start.component?.className)
        assertEquals(remark, start.getStringExtra(V2rayController.EXTRA_REMARK))
        assertEquals(CONFIG, start.getStringExtra(V2rayController.EXTRA_CONFIG))
        assertEquals(blocked, start.getStringArrayListExtra(V2rayController.EXTRA_BLOCKED_APPS))
        assertEquals(bypass, start.getStringArrayListExtra(V2rayController.EXTRA_BYPASS_SUBNETS))
        // The default is the opposite of the expected value, so a missing extra fails instead of
        // passing.
        assertEquals(killSwitch, start.getBooleanExtra(V2rayController.EXTRA_KILL_SWITCH, !killSwitch))
        return start
    }

    private fun assertOpenedApp() {
        val launch = shadowOf(app).nextStartedActivity
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        assertEquals(MainActivity::class.java.name, launch.component?.className)
        // Only these two flags are checked; any others may be set.
        assertEquals(flags, launch.flags and flags)
    }

    private companion object {
        const val CONFIG = """{"outbounds":[{"protocol":"freedom"}]}"""
        /**
         * This must equal the package name plus the suffix that setConnectionState broadcasts.
         */
        const val STATE_ACTION = "app.selvabex.client.V2RAY_CONNECTION_INFO"
    }
}
