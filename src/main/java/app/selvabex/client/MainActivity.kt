/*
 * Opens the system VPN consent screen at launch only when VpnService.prepare returns an intent for
 * it.
 */
package app.selvabex.client

import android.app.Activity
import android.net.VpnService
import android.os.Bundle

/**
 * The app's launch screen, which the tile opens when it cannot connect by itself: it asks the
 * system for VPN consent when that is missing.
 */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null from prepare means consent is already held, so nothing is started.
        VpnService.prepare(this)?.let { startActivityForResult(it, REQUEST_VPN_CONSENT) }
    }

    companion object {
        private const val REQUEST_VPN_CONSENT = 1
    }
}
