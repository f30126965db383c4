// Small working replacement of Expo's module DSL: a definition records the module's name,
// OnCreate and functions, and callFunction calls a function by name as Expo does (argument
// count checked, JS numbers converted to the declared Int/Double, other wrong types refused).
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import kotlin.reflect.KClass
import kotlin.reflect.KType

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(
  val name: String,
  val onCreate: () -> Unit,
  private val functions: Map<String, Pair<List<() -> KType>, (Array<Any?>) -> Any?>>,
) {
  fun callFunction(name: String, args: List<Any?>): Any? {
    val (types, body) = functions[name] ?: throw IllegalArgumentException("Function '$name' not found in module '${this.name}'")
    if (args.size != types.size) {
      throw IllegalArgumentException("Received ${args.size} arguments, but ${types.size} was expected")
    }
    return body.invoke(Array(args.size) { i -> convert(args[i], types[i].invoke(), i) })
  }

  private fun convert(value: Any?, type: KType, index: Int): Any? {
    if (value == null && type.isMarkedNullable) return null
    return when (type.classifier as? KClass<*>) {
      Int::class -> (value as? Number)?.toInt()
      Double::class -> (value as? Number)?.toDouble()
      List::class -> (value as? List<*>)?.map { convert(it, type.arguments[0].type!!, index) }
      else -> value?.takeIf { (type.classifier as KClass<*>).isInstance(it) }
    } ?: throw IllegalArgumentException(
      "Argument at index '$index' cannot be cast to type ${(type.classifier as? KClass<*>)?.qualifiedName} (received ${value?.javaClass?.name})")
  }
}

class ModuleDefinitionBuilder {
  private var name = ""
  private var onCreate: () -> Unit = {}
  private val functions = LinkedHashMap<String, Pair<List<() -> KType>, (Array<Any?>) -> Any?>>()

  fun Name(name: String) {
    this.name = name
  }

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  /** A function taking arguments of the given types, in order. */
  fun Function(name: String, vararg argTypes: () -> KType, body: (Array<Any?>) -> Any?) {
    functions[name] = argTypes.toList() to body
  }

  fun build() = ModuleDefinitionData(name, onCreate, functions)
}

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
