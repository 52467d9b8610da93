/*
 * Runs the battery module off-device. Robolectric supplies the Android application, playPhone
 * seeds it with battery readings and a system package, and load builds the module the way Expo's
 * runtime would. The test then calls each of the module's five functions by name through the
 * returned definition and prints the results. playPhone has to run first, because those functions
 * read state that exists only once it is seeded.
 */
package battery

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.BatteryManager
import expo.modules.kotlin.modules.AppContext
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The example: it plays the phone and does the part of Expo's runtime, creating the module, handing
 * it the application as its React context and calling its five functions by name. It is not a test;
 * `mvn -q test -Dtest=BatteryStatsExample` starts it.
 */
@RunWith(RobolectricTestRunner::class)
class BatteryStatsExample {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    playPhone(app)
    val module = load(app)
    println("name: ${module.name}")
    println("getBatteryInfo: ${module.call("getBatteryInfo")}")
    println("getBatterySample: ${module.call("getBatterySample")}")
    // 2 and 5 are BatteryManager's BATTERY_HEALTH_GOOD and BATTERY_STATUS_FULL codes, each passed
    // as the function's one argument.
    println("getHealthName(2): ${module.call("getHealthName", 2)}")
    println("getChargingStatusName(5): ${module.call("getChargingStatusName", 5)}")
    println("getDeviceFirstUseDate: ${module.call("getDeviceFirstUseDate")}")
  }

  companion object {
    /**
     * Install time in epoch milliseconds given to the android package; getDeviceFirstUseDate is
     * expected to return exactly this value.
     */
    const val FIRST_USE = 1_600_000_000_000L

    /** Posts a charging battery's sticky intent, sets BatteryManager's readings and installs "android". */
    fun playPhone(app: Context) {
      // The broadcast stays sticky, so a later request for the last ACTION_BATTERY_CHANGED gets
      // these extras without any receiver running; level 180 of scale 200 is 90%, matching the
      // capacity property of 90.
      app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, 180)
        .putExtra(BatteryManager.EXTRA_SCALE, 200)
        .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
        .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
        .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
        .putExtra(BatteryManager.EXTRA_CHARGING_STATUS, 1)
        .putExtra(BatteryManager.EXTRA_CYCLE_COUNT, 42)
        .putExtra(BatteryManager.EXTRA_TEMPERATURE, 251)
        .putExtra(BatteryManager.EXTRA_VOLTAGE, 4123)
        .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion")
        .putExtra(BatteryManager.EXTRA_PRESENT, true)
        .putExtra(BatteryManager.EXTRA_BATTERY_LOW, false)
        .putExtra(BatteryManager.EXTRA_ICON_SMALL, 17301))
      // Robolectric's shadow makes getIntProperty, getLongProperty and computeChargeTimeRemaining
      // return the values set below.
      val battery = shadowOf(app.getSystemService(Context.BATTERY_SERVICE) as BatteryManager)
      battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 90)
      battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 3_600_000)
      battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE, 950_000)
      battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, 1_000_000)
      battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
      battery.setLongProperty(BatteryManager.BATTERY_PROPERTY_ENERGY_COUNTER, 14_000_000_000L)
      battery.setChargeTimeRemaining(1_800_000L)
      // Registers a package named android so its PackageInfo, with firstInstallTime set, can be
      // looked up.
      shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = "android"
        firstInstallTime = FIRST_USE
      })
    }

    /** Creates the module with [context] as its React context and reads its definition, as Expo's runtime does. */
    fun load(context: Context?): ModuleDefinitionData =
      BatteryStatsModule().apply { appContext = AppContext(context) }.definition()
  }
}
