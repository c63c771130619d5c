// Stand-in for the Expo modules runtime's module API: Module, and the ModuleDefinition that it
// declares with its view. It records what a module declares, so that a host can call it by name.
package expo.modules.kotlin.modules

import android.content.Context
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KClass

abstract class Module {
  /** Set by the host before it reads the definition. */
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition
}

/** A declared function: the types of its parameters, and its body. */
class DefinedFunction(val types: List<KClass<*>>, val body: (List<Any?>) -> Any?) {
  /**
   * Calls the body with [args] as JavaScript gives them (Boolean, String, numbers as JSON gives
   * them), each turned into its parameter's type, and with [promise] where a parameter is a Promise.
   */
  fun call(args: List<Any?>, promise: Promise? = null): Any? {
    val values = args.iterator()
    return body(
      types.map { type ->
        if (type == Promise::class) return@map promise
        val value = values.next()
        when (type) {
          Int::class -> (value as Number).toInt()
          Long::class -> (value as Number).toLong()
          Double::class -> (value as Number).toDouble()
          else -> value
        }
      },
    )
  }
}

/** Functions and async functions by name, in the arities that the modules declare them. */
open class FunctionDefinitions {
  val functions = mutableMapOf<String, DefinedFunction>()

  inline fun <reified P0 : Any, R> Function(name: String, crossinline body: (P0) -> R) {
    functions[name] = DefinedFunction(listOf(P0::class)) { body(it[0] as P0) }
  }

  inline fun <reified P0 : Any, reified P1 : Any, R> AsyncFunction(
    name: String,
    crossinline body: (P0, P1) -> R,
  ) {
    functions[name] = DefinedFunction(listOf(P0::class, P1::class)) { body(it[0] as P0, it[1] as P1) }
  }

  inline fun <reified P0 : Any, reified P1 : Any, reified P2 : Any, reified P3 : Any, R> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R,
  ) {
    functions[name] = DefinedFunction(listOf(P0::class, P1::class, P2::class, P3::class)) {
      body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
    }
  }

  inline fun <reified P0 : Any, reified P1 : Any, reified P2 : Any, reified P3 : Any, reified P4 : Any, R> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4) -> R,
  ) {
    functions[name] = DefinedFunction(listOf(P0::class, P1::class, P2::class, P3::class, P4::class)) {
      body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4)
    }
  }
}

class ModuleDefinition(block: ModuleDefinition.() -> Unit) : FunctionDefinitions() {
  var name = ""
  var onDestroy: (() -> Unit)? = null
  var view: ViewDefinition<*>? = null

  init {
    block()
  }

  fun Name(name: String) {
    this.name = name
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun <V : ExpoView> View(viewClass: KClass<V>, block: ViewDefinition<V>.() -> Unit) {
    view = ViewDefinition(viewClass).apply(block)
  }
}

/** A module's view: its class, its props by name, its events and its functions (the view comes first). */
class ViewDefinition<V : ExpoView>(private val viewClass: KClass<V>) : FunctionDefinitions() {
  val props = mutableMapOf<String, DefinedFunction>()
  var events = emptySet<String>()
  var onViewDestroys: ((ExpoView) -> Unit)? = null

  @Suppress("UNCHECKED_CAST")
  inline fun <reified P : Any> Prop(name: String, crossinline body: (V, P) -> Unit) {
    props[name] = DefinedFunction(listOf(ExpoView::class, P::class)) { body(it[0] as V, it[1] as P) }
  }

  fun Events(vararg names: String) {
    events = names.toSet()
  }

  @Suppress("UNCHECKED_CAST")
  fun OnViewDestroys(body: (V) -> Unit) {
    onViewDestroys = { body(it as V) }
  }

  /** Makes the view as the runtime does, from its (Context, AppContext) constructor. */
  fun createView(context: Context, appContext: AppContext): V =
    viewClass.java.getConstructor(Context::class.java, AppContext::class.java)
      .newInstance(context, appContext)
      .also { it.declaredEvents = events }
}
