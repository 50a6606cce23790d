/*
 * Tests RoutingConfigurationManager's round trip from the Flutter settings map to the stored
 * configuration and back. It also checks that an invalid custom route list is refused without
 * changing what was already stored.
 */
package com.pelvafen.client.infrastructure

import com.pelvafen.client.platform.models.RouteInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RoutingConfigurationManagerTest {
    /**
     * On read back, the spaces after commas in custom_routes are dropped, while the empty
     * custom_dns2 and the Int custom_mtu come back unchanged.
     */
    private val custom = mapOf(
        "mode" to "custom", "custom_routes" to "10.1.0.0/16, 192.168.7.0/24", "dns_mode" to "custom",
        "custom_dns1" to "127.0.0.1", "custom_dns2" to "", "mtu_mode" to "custom", "custom_mtu" to 1380
    )

    @Test
    fun flutterSettingsAreSavedAndReadBack() {
        val manager = RoutingConfigurationManager()
        assertTrue(manager.updateFromFlutterSettings(custom))
        assertEquals(custom + ("custom_routes" to "10.1.0.0/16,192.168.7.0/24"), manager.toFlutterSettingsMap())
        // The stored routes come back as RouteInfo values that print in CIDR form.
        val routes = manager.getCurrentRoutingConfiguration().toRouteInfoList()
        assertEquals(listOf("10.1.0.0/16", "192.168.7.0/24"), routes.map { it.toCIDR() })
        assertTrue(routes.all { it.isValid() })
        assertFalse(RouteInfo("10.1.0.01", 16).isValid()) // a leading zero is no IPv4 address
    }

    @Test
    fun anInvalidCustomRouteListIsRefusedAndTheStoredSettingsStay() {
        val manager = RoutingConfigurationManager()
        manager.updateFromFlutterSettings(custom)
        // A prefix of 33 is beyond the 32 bits of IPv4, so the update returns false.
        assertFalse(manager.updateFromFlutterSettings(mapOf("mode" to "custom", "custom_routes" to "10.1.0.0/33")))
        // Upper-case CUSTOM is still checked, and a list made only of blanks and a comma is
        // refused.
        assertFalse(manager.updateFromFlutterSettings(mapOf("mode" to "CUSTOM", "custom_routes" to " , ")))
        // After both refusals, the routes from the first update are still stored.
        assertEquals("10.1.0.0/16,192.168.7.0/24", manager.toFlutterSettingsMap()["custom_routes"])
        // outside CUSTOM mode the route list is not checked
        assertTrue(manager.updateFromFlutterSettings(mapOf("mode" to "ipfilter", "custom_routes" to "junk")))
        assertEquals("ipfilter", manager.toFlutterSettingsMap()["mode"])
    }
}
