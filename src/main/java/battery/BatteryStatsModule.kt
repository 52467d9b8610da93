/*
 * Exposes Android battery readings to JavaScript through an Expo module registered as
 * AndroidBatteryStats. Each call reads two sources fresh: properties queried directly from
 * BatteryManager, and the sticky ACTION_BATTERY_CHANGED intent obtained by registering a null
 * receiver. getBatteryInfo wraps every reading in a value, description and unit map and turns
 * status, health and plug codes into names. getBatterySample returns raw numbers in a flat map,
 * and getHealthName and getChargingStatusName reuse the same name helpers so those raw codes can
 * be translated later. The module holds no fields, so nothing carries over between calls.
 */
package battery

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Build

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class BatteryStatsModule : Module() {
  // Function to build a standard map for integer values
  private fun buildIntMap(value: Int, description: String, unit: String): Map<String, Any> {
    // All three builders emit the same three keys and differ only in the value's type, so a
    // consumer can read every entry of getBatteryInfo the same way.
    return mapOf(
      "value" to value,
      "description" to description,
      "unit" to unit
    )
  }

  // Function to build a standard map for long values
  private fun buildLongMap(value: Long, description: String, unit: String): Map<String, Any> {
    return mapOf(
      "value" to value,
      "description" to description,
      "unit" to unit
    )
  }

  // Function to build a standard map for string values
  private fun buildStringMap(value: String, description: String, unit: String): Map<String, Any> {
    return mapOf(
      "value" to value,
      "description" to description,
      "unit" to unit
    )
  }

  // Helper function for converting health constant to name
  private fun healthToName(health: Int): String {
    // Any code not listed here, including BATTERY_HEALTH_UNKNOWN and the -1 fallback used when the
    // intent or its health extra is missing, becomes "UNKNOWN".
    return when (health) {
      BatteryManager.BATTERY_HEALTH_GOOD -> "GOOD"
      BatteryManager.BATTERY_HEALTH_OVERHEAT -> "OVERHEAT"
      BatteryManager.BATTERY_HEALTH_DEAD -> "DEAD"
      BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> "OVER_VOLTAGE"
      BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE -> "UNSPECIFIED_FAILURE"
      BatteryManager.BATTERY_HEALTH_COLD -> "COLD"
      else -> "UNKNOWN"
    }
  }

  private fun chargingStatusToName(status: Int): String {
    // The explicit BATTERY_STATUS_UNKNOWN branch and the else branch give the same name, so the -1
    // fallback for a missing intent reads as "UNKNOWN" too.
    return when(status) {
      BatteryManager.BATTERY_STATUS_CHARGING -> "CHARGING"
      BatteryManager.BATTERY_STATUS_DISCHARGING -> "DISCHARGING"
      BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "NOT_CHARGING"
      BatteryManager.BATTERY_STATUS_FULL -> "FULL"
      BatteryManager.BATTERY_STATUS_UNKNOWN -> "UNKNOWN"
      else -> "UNKNOWN"
    }
  }

  private fun pluggedToName(plugged: Int): String {
    // Each value is matched against single constants, so any value other than the four listed,
    // whether 0, the 0 fallback for a missing intent or anything unlisted, reads as "UNPLUGGED".
    return when(plugged) {
      BatteryManager.BATTERY_PLUGGED_AC -> "AC"
      BatteryManager.BATTERY_PLUGGED_USB -> "USB"
      BatteryManager.BATTERY_PLUGGED_WIRELESS -> "WIRELESS"
      BatteryManager.BATTERY_PLUGGED_DOCK -> "DOCK"
      0 -> "UNPLUGGED"
      else -> "UNPLUGGED"
    }
  }

  private fun computeChargeTime(batteryManager: BatteryManager): Long {
    // computeChargeTimeRemaining exists only from API 28 (P), so older devices get -1. This
    // matches the "no estimate" value described in getBatteryInfo, so callers handle a single
    // sentinel.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      batteryManager.computeChargeTimeRemaining()
    } else {
      -1
    }
  }

  override fun definition() = ModuleDefinition{
    // This name is the one the JavaScript side uses to look the module up.
    Name("AndroidBatteryStats")

    Function("getBatteryInfo") {
      // Without a React context there is nothing to query, so JavaScript receives null rather than
      // a partial map.
      val context = appContext.reactContext ?: return@Function null
      val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
      // Passing a null receiver does not subscribe to updates; it only returns the last sticky
      // battery broadcast, or null if none exists. That is why every extra read from it below uses
      // a safe call with a fallback.
      val batteryStatus: Intent? = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))

      // Values from getIntProperty and getLongProperty come straight from BatteryManager, while
      // those from batteryStatus fall back to -1, 0, false or "Unknown" when the intent or extra
      // is missing. Booleans are stored as 1 or 0 so they fit the int map. Level must be divided
      // by scale to get a percentage, for example level 45 with scale 100 gives 45%.
      return@Function mapOf(
        "batteryCapacity" to buildIntMap(
          batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY),
          "Remaining battery capacity as an integer percentage of total capacity (with no fractional part).",
          "%"
        ),
        "batteryChargeCounter" to buildIntMap(
          batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER),
          "Battery capacity in microampere-hours, as an integer.",
          "μAh"
        ),
        "batteryAverageCurrent" to buildIntMap(
          batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE),
          "Average battery current in microamperes, as an integer.",
          "μA"
        ),
        "batteryCurrentNow" to buildIntMap(
          batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW),
          "Instantaneous battery current in microamperes, as an integer.",
          "μA"
        ),
        "batteryEnergyCounter" to buildLongMap(
          batteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_ENERGY_COUNTER),
          "Battery remaining energy in nanowatt-hours, as a long integer.",
          "nWh"
        ),
        "batteryStatus" to buildStringMap(
          chargingStatusToName(batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS)),
          "Battery charge status, from a BATTERY_STATUS_* value.",
          "status_code"
        ),
        "computeChargeTimeRemaining " to buildLongMap(
          computeChargeTime(batteryManager),
          "Compute an approximation for how much time (in milliseconds) remains until the battery is fully charged. Returns -1 if no time can be computed.",
          "ms"
        ),
        "batteryLow" to buildIntMap(
          if (batteryStatus?.getBooleanExtra(BatteryManager.EXTRA_BATTERY_LOW, false) == true) 1 else 0,
          "Whether the battery is currently considered to be low, that is whether a Intent.ACTION_BATTERY_LOW broadcast has been sent.",
          "boolean"
        ),
        "batteryChargingStatus" to buildIntMap(
          batteryStatus?.getIntExtra(BatteryManager.EXTRA_CHARGING_STATUS, -1) ?: -1,
          "Battery charging status.",
          "status_code"
        ),
        "batteryCycleCount" to buildIntMap(
          batteryStatus?.getIntExtra(BatteryManager.EXTRA_CYCLE_COUNT, -1) ?: -1,
          "Battery charging cycle count.",
          "cycles"
        ),
        "batteryHealth" to buildStringMap(
          healthToName(batteryStatus?.getIntExtra(BatteryManager.EXTRA_HEALTH, -1) ?: -1),
          "Current battery health constant.",
          "health_code"
        ),
        "batteryIconSmall" to buildIntMap(
          batteryStatus?.getIntExtra(BatteryManager.EXTRA_ICON_SMALL, -1) ?: -1,
          "Resource ID of a small status bar icon indicating the current battery state.",
          "resource_id"

        ),
        "batteryLevel" to buildIntMap(
          batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1,
          "Current battery level, from 0 to EXTRA_SCALE.",
          "level"
        ),
        "batteryPlugged" to buildStringMap(
          pluggedToName(batteryStatus?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0),
          "Whether the device is plugged in to a power source; 0 means it is on battery, other constants are different types of power sources.",
          "plugged_code"
        ),
        "batteryPresent" to buildIntMap(
          if (batteryStatus?.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false) == true) 1 else 0,
          "Whether a battery is present.",
          "boolean"
        ),
        "batteryScale" to buildIntMap(
          batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1,
          "Maximum battery level.",
          "level"
        ),
        "batteryStatusIntent" to buildStringMap(
          chargingStatusToName(batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1),
          "Current status constant from battery intent.",
          "status_code"
        ),
        "batteryTechnology" to buildStringMap(
          batteryStatus?.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY) ?: "Unknown",
          "Technology of the current battery.",
          "string"
        ),
        "batteryTemperature" to buildIntMap(
          batteryStatus?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) ?: -1,
          "Current battery temperature.",
          "0.1°C"
        ),
        "batteryVoltage" to buildIntMap(
          batteryStatus?.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1) ?: -1,
          "Current battery voltage level.",
          "mV"
        )
      )
    }

    // Returns the same kind of readings as getBatteryInfo, but as bare numbers and codes with no
    // descriptions, which suits repeated sampling.
    Function("getBatterySample") {
      val context = appContext.reactContext ?: return@Function null
      val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
      val batteryStatus: Intent? = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))

      // FULL counts as charging, so a device at 100% that reports FULL yields true. DISCHARGING,
      // NOT_CHARGING and UNKNOWN all yield false.
      val isCharging = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS) in setOf(
        BatteryManager.BATTERY_STATUS_CHARGING,
        BatteryManager.BATTERY_STATUS_FULL
      )

      // The -2732 temperature fallback applies only when the intent itself is null. An intent that
      // lacks the temperature extra still yields -1 from getIntExtra. Temperature is in tenths of
      // a degree Celsius, so 315 means 31.5°C.
      return@Function mapOf(
        "capacityPercent" to batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY),
        "capacityuAh" to batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER),
        "chargeTimeRemaining" to computeChargeTime(batteryManager),
        "charging" to isCharging,
        "chargingStatus" to batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS),
        "cycleCount" to (batteryStatus?.getIntExtra(BatteryManager.EXTRA_CYCLE_COUNT, -1) ?: -1),
        "energynWh" to batteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_ENERGY_COUNTER),
        "extraChargingStatus" to (batteryStatus?.getIntExtra(BatteryManager.EXTRA_CHARGING_STATUS, -1) ?: -1),
        "health" to (batteryStatus?.getIntExtra(BatteryManager.EXTRA_HEALTH, -1) ?: -1),
        "temperaturedC" to (batteryStatus?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) ?: -2732)
      )
    }

    // Lets JavaScript name the raw health code from getBatterySample. Unlisted codes return
    // "UNKNOWN".
    Function("getHealthName") { healthCode: Int ->
      return@Function healthToName(healthCode)
    }

    // Translates the chargingStatus code from getBatterySample. Unlisted codes return "UNKNOWN".
    Function("getChargingStatusName") { statusCode: Int ->
      return@Function chargingStatusToName(statusCode)
    }

    Function("getDeviceFirstUseDate") {
      // A missing context and a missing package both give -1L, so callers see a single failure
      // value.
      val context = appContext.reactContext ?: return@Function -1L
      return@Function try {
        // Reads the first install time of the system package named "android", in milliseconds
        // since the epoch, and uses it as the device's first-use time.
        context.packageManager.getPackageInfo("android", 0).firstInstallTime
      } catch (e: PackageManager.NameNotFoundException) {
        -1L
      }
    }
  }
}
