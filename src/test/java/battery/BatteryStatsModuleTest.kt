/*
 * Checks the battery module's five functions against the readings playPhone seeds, and against an
 * application with nothing seeded. Each helper loads a fresh module definition from the current
 * app, so readings changed mid-test show up on the next call. Tests that skip playPhone rely on
 * Robolectric starting each test with no sticky battery intent and no android package.
 */
package battery

import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import battery.BatteryStatsExample.Companion.FIRST_USE
import battery.BatteryStatsExample.Companion.load
import battery.BatteryStatsExample.Companion.playPhone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BatteryStatsModuleTest {
  private val app = RuntimeEnvironment.getApplication()

  @Suppress("UNCHECKED_CAST")
  private fun info() = load(app).call("getBatteryInfo") as Map<String, Map<String, Any>>

  /**
   * Drops description and unit so that all readings can be compared by value alone.
   */
  private fun infoValues() = info().mapValues { it.value["value"] }

  @Suppress("UNCHECKED_CAST")
  private fun sample() = load(app).call("getBatterySample") as Map<String, Any>

  @Test
  fun batteryInfoReadsIntentAndBatteryManager() {
    playPhone(app)
    // The level stays the raw 180 on a scale of 200, not a percent.
    assertEquals(mapOf("value" to 180, "description" to "Current battery level, from 0 to EXTRA_SCALE.", "unit" to "level"), info()["batteryLevel"])
    // Booleans come back as 0 or 1, and health, plug and status as names. batteryStatus, from the
    // BatteryManager property, sits beside batteryStatusIntent, from the intent. The energy
    // counter and charge time are Longs.
    assertEquals(
      mapOf(
        "batteryCapacity" to 90, "batteryChargeCounter" to 3_600_000, "batteryAverageCurrent" to 950_000,
        "batteryCurrentNow" to 1_000_000, "batteryEnergyCounter" to 14_000_000_000L, "batteryStatus" to "CHARGING",
        "computeChargeTimeRemaining " to 1_800_000L, "batteryLow" to 0, "batteryChargingStatus" to 1,
        "batteryCycleCount" to 42, "batteryHealth" to "GOOD", "batteryIconSmall" to 17301, "batteryLevel" to 180,
        "batteryPlugged" to "USB", "batteryPresent" to 1, "batteryScale" to 200, "batteryStatusIntent" to "CHARGING",
        "batteryTechnology" to "Li-ion", "batteryTemperature" to 251, "batteryVoltage" to 4123
      ),
      infoValues()
    )
  }

  @Test
  fun batterySampleKeepsRawCodes() {
    playPhone(app)
    // Unlike getBatteryInfo, health and charging status stay as BatteryManager's integer codes,
    // and charging is a Boolean.
    assertEquals(
      mapOf(
        "capacityPercent" to 90, "capacityuAh" to 3_600_000, "chargeTimeRemaining" to 1_800_000L,
        "charging" to true, "chargingStatus" to BatteryManager.BATTERY_STATUS_CHARGING, "cycleCount" to 42,
        "energynWh" to 14_000_000_000L, "extraChargingStatus" to 1, "health" to BatteryManager.BATTERY_HEALTH_GOOD,
        "temperaturedC" to 251
      ),
      sample()
    )
  }

  @Test
  fun healthName() {
    // Needs no seeded state, because the name comes from the code argument alone.
    assertEquals("OVERHEAT", load(app).call("getHealthName", BatteryManager.BATTERY_HEALTH_OVERHEAT))
  }

  @Test
  fun chargingStatusName() {
    assertEquals("NOT_CHARGING", load(app).call("getChargingStatusName", BatteryManager.BATTERY_STATUS_NOT_CHARGING))
  }

  @Test
  fun deviceFirstUseDateIsAndroidPackageInstallTime() {
    playPhone(app)
    assertEquals(FIRST_USE, load(app).call("getDeviceFirstUseDate"))
  }

  @Test
  fun withoutReactContextCallsGiveNullOrMinusOne() {
    playPhone(app)
    // A null React context makes the reading functions return null and the date -1, even with
    // battery state seeded.
    val module = load(null)
    assertNull(module.call("getBatteryInfo"))
    assertNull(module.call("getBatterySample"))
    assertEquals(-1L, module.call("getDeviceFirstUseDate"))
  }

  @Test
  fun withoutAndroidPackageFirstUseDateIsMinusOne() {
    // Without playPhone no android package exists, so the lookup fails and -1 comes back.
    assertEquals(-1L, load(app).call("getDeviceFirstUseDate"))
  }

  @Test
  fun withoutStickyIntentReadingsTakeDefaults() {
    // With no sticky intent, every intent reading falls back to the default listed here.
    val values = infoValues()
    assertEquals("UNKNOWN", values["batteryHealth"])
    assertEquals("UNPLUGGED", values["batteryPlugged"])
    assertEquals("UNKNOWN", values["batteryStatusIntent"])
    assertEquals("Unknown", values["batteryTechnology"])
    assertEquals(0, values["batteryPresent"])
    assertEquals(-1, values["batteryLevel"])
    val sample = sample()
    assertEquals(-2732, sample["temperaturedC"])
    assertEquals(-1, sample["health"])
    assertEquals(-1, sample["cycleCount"])
  }

  @Test
  fun unlistedCodesMapToUnknownOrUnplugged() {
    // Only health, plug and status are set, with codes the module has no name of its own for, so
    // each maps to the fallback name.
    app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
      .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN)
      .putExtra(BatteryManager.EXTRA_PLUGGED, 16)
      .putExtra(BatteryManager.EXTRA_STATUS, 9))
    val values = infoValues()
    assertEquals("UNKNOWN", values["batteryHealth"])
    assertEquals("UNPLUGGED", values["batteryPlugged"])
    assertEquals("UNKNOWN", values["batteryStatusIntent"])
    assertEquals("UNKNOWN", load(app).call("getChargingStatusName", BatteryManager.BATTERY_STATUS_UNKNOWN))
  }

  @Test
  fun fullBatteryCountsAsChargingAndDischargingDoesNot() {
    // No sticky intent is present, so charging follows BATTERY_PROPERTY_STATUS: FULL counts as
    // charging and DISCHARGING does not.
    val battery = shadowOf(app.getSystemService(Context.BATTERY_SERVICE) as BatteryManager)
    battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS, BatteryManager.BATTERY_STATUS_FULL)
    assertEquals(true, sample()["charging"])
    battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
    assertEquals(false, sample()["charging"])
  }
}
