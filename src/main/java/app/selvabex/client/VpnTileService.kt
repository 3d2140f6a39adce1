package app.selvabex.client

import android.app.ActivityManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Icon
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.util.Log

import dev.cydenor.flutter_v2ray_client.v2ray.V2rayController
import dev.cydenor.flutter_v2ray_client.v2ray.services.V2rayProxyOnlyService
import dev.cydenor.flutter_v2ray_client.v2ray.services.V2rayVPNService
import dev.cydenor.flutter_v2ray_client.v2ray.utils.AppConfigs
import dev.cydenor.flutter_v2ray_client.v2ray.utils.KillSwitchMarker

import org.json.JSONArray
import org.json.JSONException

/**
 * Quick Settings tile for one-tap VPN control.
 *
 * ## The state model
 *
 * Two things drive what the tile draws:
 *
 * 1. **Ground truth** — whether a VPN service is running, refined by the
 *    in-process state from [V2rayController.getConnectionState] and the
 *    plugin's state broadcasts. This is what the tile shows by default.
 *
 * 2. **A short optimistic window** ([TileStateResolver]) — right after the
 *    user taps, we render the tapped-for state immediately so they get instant
 *    feedback. We schedule a re-render just past the resolver's deadline so
 *    ground truth wins shortly after.
 *
 * ## Concurrency
 *
 * All entry points run on the main thread (Android dispatches TileService
 * callbacks there), and [mainHandler] re-schedules on the same looper, so no
 * additional locking is required around [TileStateResolver].
 */
class VpnTileService : TileService() {

    private val mainHandler = Handler(Looper.getMainLooper())
    private var stateReceiver: BroadcastReceiver? = null

    /**
     * Ground truth is read when the runnable fires, not when it is posted.
     */
    private val renderRunnable = Runnable {
        render(resolver.resolve(groundTruth()))
    }

    override fun onStartListening() {
        super.onStartListening()
        registerStateReceiver()
        // Paint once on reveal so a surface-retap always shows the truth.
        render(resolver.resolve(groundTruth()))
    }

    override fun onStopListening() {
        super.onStopListening()
        // Drop any pending optimism re-paint — we're not visible anymore.
        mainHandler.removeCallbacks(renderRunnable)
        unregisterStateReceiver()
    }

    override fun onClick() {
        super.onClick()
        // Branch on the actual VPN state as seen through the resolver, so a
        // tap while a core is already running stops it instead of starting
        // another one.
        // CONNECTING counts as active, so a tap while the core is still coming up stops it.
        if (resolver.resolve(groundTruth()) != TileVpnState.DISCONNECTED) disconnect() else connect()
    }

    // -------- Intent dispatch --------

    private fun disconnect() {
        resolver.userRequested(TileVpnState.DISCONNECTED)
        render(TileVpnState.DISCONNECTED)
        try {
            V2rayController.StopV2ray(applicationContext)
        } catch (ex: RuntimeException) {
            Log.e(TAG, "Stopping the VPN from the tile failed", ex)
        }
        // The re-render is scheduled even if stopping threw, so ground truth replaces the
        // optimistic DISCONNECTED.
        scheduleRerender()
    }

    private fun connect() {
        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val config = prefs.getString(PREF_LAST_CONFIG, null)
        val remark = prefs.getString(PREF_LAST_REMARK, DEFAULT_REMARK) ?: DEFAULT_REMARK

        // Nothing to restore, or the system has since revoked VPN consent:
        // send the user to the app, where the regular connect flow can ask.
        val needsConsent = VpnService.prepare(this) != null
        // An empty stored config is treated the same as none.
        if (config.isNullOrEmpty() || needsConsent) {
            openApp()
            return
        }

        // The optimistic state is recorded before StartV2ray so that renders triggered while
        // starting keep showing CONNECTING.
        resolver.userRequested(TileVpnState.CONNECTING)
        render(TileVpnState.CONNECTING)

        val blockedApps = readStringList(prefs.getString(PREF_LAST_BLOCKED_APPS, null))
        val bypassSubnets = readStringList(prefs.getString(PREF_LAST_BYPASS_SUBNETS, null))
        val proxyOnly = prefs.getBoolean(PREF_LAST_PROXY_ONLY, false)
        val killSwitch = prefs.getBoolean(PREF_LAST_KILL_SWITCH, false)

        // The mode has to be set before StartV2ray().
        V2rayController.changeConnectionMode(
            if (proxyOnly) AppConfigs.V2RAY_CONNECTION_MODES.PROXY_ONLY
            else AppConfigs.V2RAY_CONNECTION_MODES.VPN_TUN,
        )

        try {
            // Connect the core in-process, handing the plugin the application
            // context rather than this Service.
            V2rayController.StartV2ray(
                applicationContext,
                remark,
                config,
                blockedApps,
                bypassSubnets,
                killSwitch,
            )
        } catch (ex: RuntimeException) {
            Log.e(TAG, "Starting the VPN from the tile failed", ex)
            // Drop the optimistic CONNECTING so the failure shows at once instead of after the
            // window.
            resolver.clear()
            render(TileVpnState.DISCONNECTED)
        }

        scheduleRerender()
    }

    // -------- Intent dispatch helpers --------

    /**
     * Launches the app so the in-app connect flow can ask whatever it needs to
     * ask (VpnService.prepare consent, post-revocation behaviour, …).
     *
     * Uses [startActivityAndCollapse] with a PendingIntent on API 34+ and the
     * Intent variant below that.
     */
    private fun openApp() {
        val launch = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // With request code 0 and FLAG_UPDATE_CURRENT, every call reuses one PendingIntent
                // whose contents are refreshed.
                val pendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    launch,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
                startActivityAndCollapse(pendingIntent)
            } else {
                @Suppress("DEPRECATION")
                startActivityAndCollapse(launch)
            }
        } catch (ex: RuntimeException) {
            // Fall back to a plain startActivity with the same intent.
            Log.w(TAG, "startActivityAndCollapse failed, falling back to startActivity", ex)
            try {
                // Runs with the same NEW_TASK and SINGLE_TOP flags; a second failure is only
                // logged.
                startActivity(launch)
            } catch (fallbackEx: RuntimeException) {
                Log.e(TAG, "Could not open the app from the tile", fallbackEx)
            }
        }
    }

    /**
     * Post a re-render just past the optimism deadline so the tile shows the
     * VPN's confirmed state once [TileStateResolver.pendingMillis] elapses.
     * Safe to call back-to-back: any earlier post of the runnable is removed.
     */
    private fun scheduleRerender() {
        mainHandler.removeCallbacks(renderRunnable)
        // A zero or negative delay means no optimistic window is open, so nothing is posted. For
        // example, pendingMillis() of 2000 fires the re-render at 2150 ms.
        val delay = resolver.pendingMillis()
        if (delay > 0) {
            mainHandler.postDelayed(renderRunnable, delay + RERENDER_SLACK_MILLIS)
        }
    }

    // -------- Ground truth --------

    private fun groundTruth(): TileVpnState {
        // While the kill switch marker says traffic is blocked, the tile shows
        // disconnected regardless of any other state.
        if (KillSwitchMarker.isBlocking(applicationContext)) {
            return TileVpnState.DISCONNECTED
        }
        // Ask Android whether the VPN service is running. In-process static
        // state can be stale after process death and must not be the only
        // source for the tile.
        if (!isVpnServiceRunning()) {
            // The running-service check comes before the in-process state, which can still say
            // connected after process death.
            return TileVpnState.DISCONNECTED
        }
        val state = try {
            V2rayController.getConnectionState().toTileState()
        } catch (ex: RuntimeException) {
            Log.w(TAG, "Could not read the in-process VPN state", ex)
            // The service is known to be running at this point, so a failed read is treated as
            // connected rather than disconnected.
            TileVpnState.CONNECTED
        }
        // A running VpnService is connected unless the current process proves it
        // is only in the middle of bringing up the core.
        return if (state == TileVpnState.CONNECTING) TileVpnState.CONNECTING
        else TileVpnState.CONNECTED
    }

    private fun isVpnServiceRunning(): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE)
            as? ActivityManager ?: return false
        val vpnClasses = setOf(
            V2rayVPNService::class.java.name,
            V2rayProxyOnlyService::class.java.name,
        )
        return try {
            // Int.MAX_VALUE removes the cap on the number of services listed. Only this app's two
            // service classes are matched.
            manager.getRunningServices(Int.MAX_VALUE)
                .any { vpnClasses.contains(it.service.className) }
        } catch (ex: SecurityException) {
            Log.w(TAG, "Could not list running services", ex)
            false
        }
    }

    private fun AppConfigs.V2RAY_STATES.toTileState(): TileVpnState = when (this) {
        AppConfigs.V2RAY_STATES.V2RAY_CONNECTED -> TileVpnState.CONNECTED
        AppConfigs.V2RAY_STATES.V2RAY_CONNECTING -> TileVpnState.CONNECTING
        else -> TileVpnState.DISCONNECTED
    }

    // -------- State receiver --------

    private fun registerStateReceiver() {
        // Registration is skipped when a receiver is already held, so repeated onStartListening
        // calls do not register twice.
        if (stateReceiver != null) return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                // Use the broadcast state when present, otherwise fall back to
                // ground truth.
                @Suppress("DEPRECATION")
                val serialized = intent?.getSerializableExtra(EXTRA_STATE)
                // A missing extra, or one of another type, falls back to a fresh ground-truth
                // read.
                val state = (serialized as? AppConfigs.V2RAY_STATES)?.toTileState()
                    ?: groundTruth()
                render(resolver.resolve(state))
            }
        }
        val filter = IntentFilter(
            packageName + ".V2RAY_CONNECTION_INFO",
        )
        try {
            // On API 33 and up the receiver is flagged not exported, so only this app's broadcasts
            // reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(
                    receiver,
                    filter,
                    Context.RECEIVER_NOT_EXPORTED,
                )
            } else {
                registerReceiver(receiver, filter)
            }
            // Stored only after a successful register, so unregisterStateReceiver never touches a
            // receiver that was not registered.
            stateReceiver = receiver
        } catch (ex: RuntimeException) {
            Log.w(TAG, "Could not register the VPN state receiver", ex)
        }
    }

    private fun unregisterStateReceiver() {
        val receiver = stateReceiver ?: return
        // Cleared before unregistering so a throw still leaves the service ready to register
        // again.
        stateReceiver = null
        try {
            unregisterReceiver(receiver)
        } catch (ex: IllegalArgumentException) {
            Log.w(TAG, "VPN state receiver was already unregistered", ex)
        }
    }

    // -------- Rendering --------

    private fun render(state: TileVpnState) {
        // With no tile bound, rendering does nothing.
        val tile = qsTile ?: return
        val active = state != TileVpnState.DISCONNECTED
        tile.state = if (active) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.label = getString(R.string.tile_label)
        // The same monochrome icon on every API level — the tile state already
        // renders the active/inactive distinction.
        try {
            tile.icon = Icon.createWithResource(this, R.drawable.ic_notification)
        } catch (ex: RuntimeException) {
            Log.w(TAG, "Could not set the tile icon", ex)
        }
        // Tile subtitles exist only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tile.subtitle = getString(
                when (state) {
                    TileVpnState.CONNECTED -> R.string.tile_subtitle_protected
                    TileVpnState.CONNECTING -> R.string.tile_subtitle_connecting
                    TileVpnState.DISCONNECTED -> R.string.tile_subtitle_disconnected
                },
            )
        }
        tile.updateTile()
    }

    // -------- Small helpers --------

    /** Decodes a cached JSON array of strings; malformed input yields an empty list. */
    private fun readStringList(json: String?): ArrayList<String> {
        val list = ArrayList<String>()
        if (json.isNullOrEmpty()) return list
        // If an entry fails to parse, the entries read before it are kept.
        try {
            val array = JSONArray(json)
            for (i in 0 until array.length()) {
                list.add(array.getString(i))
            }
        } catch (ex: JSONException) {
            Log.w(TAG, "Ignoring a malformed cached list", ex)
        }
        return list
    }

    companion object {
        private const val TAG = "VpnTileService"
        private const val PREFS_NAME = "selvabex_vpn_prefs"
        private const val PREF_LAST_CONFIG = "last_config"
        private const val PREF_LAST_REMARK = "last_remark"
        private const val PREF_LAST_BLOCKED_APPS = "last_blocked_apps"
        private const val PREF_LAST_BYPASS_SUBNETS = "last_bypass_subnets"
        private const val PREF_LAST_PROXY_ONLY = "last_proxy_only"
        private const val PREF_LAST_KILL_SWITCH = "last_kill_switch"
        private const val DEFAULT_REMARK = "Selvabex"

        // Extra key under which the plugin's state broadcast carries the state.
        private const val EXTRA_STATE = "STATE"

        // Slack added to `pendingMillis()` before the re-render fires.
        private const val RERENDER_SLACK_MILLIS = 150L

        /**
         * Kept in the companion object so the optimistic window outlives any one TileService
         * instance; it is lost only with the process.
         */
        private val resolver = TileStateResolver()
    }
}
