/*
 * Checks MainActivity against both answers of a shadowed VpnService.prepare: a consent intent must
 * be launched as given, and null must launch nothing.
 */
package app.selvabex.client

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun asksForVpnConsentOnlyWhenItIsMissing() {
        val consent = Intent("test.VPN_CONSENT")
        ShadowVpnService.setPrepareResult(consent)
        val asking = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(consent, shadowOf(asking).nextStartedActivity)

        // The prepare result is set statically on the shadow, so only activities built after this
        // line see null.
        ShadowVpnService.setPrepareResult(null)
        val granted = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(shadowOf(granted).nextStartedActivity)
    }
}
