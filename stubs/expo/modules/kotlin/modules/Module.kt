// Stand-in for Expo's module runtime (expo-modules-core), which needs Gradle, React Native and its
// native JS interface and can't run here. It holds only what BatteryStatsModule uses, and what the
// host needs to read a module's name and call its functions by name.
package expo.modules.kotlin.modules

import android.content.Context

/** What the runtime hands a module; reactContext is null when there is no React context. */
class AppContext(val reactContext: Context?)

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

/** A module's name and its functions, each called with the arguments that JS passes. */
class ModuleDefinitionData(val name: String, private val functions: Map<String, (Array<out Any?>) -> Any?>) {
  fun call(function: String, vararg args: Any?): Any? = functions.getValue(function)(args)
}

class ModuleDefinitionBuilder {
  internal var name = ""
  internal val functions = mutableMapOf<String, (Array<out Any?>) -> Any?>()

  fun Name(name: String) {
    this.name = name
  }

  /**
   * Arguments are ignored here, while Expo rejects a call whose argument count does not match the
   * function.
   */
  fun Function(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  @Suppress("UNCHECKED_CAST")
  fun <P0> Function(name: String, body: (P0) -> Any?) {
    functions[name] = { args -> body(args[0] as P0) }
  }
}

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).let { ModuleDefinitionData(it.name, it.functions) }
