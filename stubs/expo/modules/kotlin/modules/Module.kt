// Stand-in for Expo's module API: a module's definition registers its functions by name.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinition

    fun sendEvent(name: String, body: Map<String, Any?>) = appContext.onEvent(name, body)
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
    var name = ""
    val functions = mutableMapOf<String, suspend (Array<Any?>) -> Any?>()

    init {
        block()
    }

    fun Name(name: String) {
        this.name = name
    }

    fun AsyncFunction(name: String, body: () -> Any?) = AsyncFunction(name) { _: Array<Any?> -> body() }

    /**
     * Casts without checks, and a missing argument throws ArrayIndexOutOfBoundsException; Expo
     * checks the count and types and throws a coded error.
     */
    fun <A, B> AsyncFunction(name: String, body: (A, B) -> Any?) = AsyncFunction(name) { args: Array<Any?> -> body(args[0] as A, args[1] as B) }

    fun <A, B, C> AsyncFunction(name: String, body: (A, B, C) -> Any?) =
        AsyncFunction(name) { args: Array<Any?> -> body(args[0] as A, args[1] as B, args[2] as C) }
}

// The raw form; an extension, so that a lambda without parameters picks a member.
fun ModuleDefinition.AsyncFunction(name: String, body: suspend (Array<Any?>) -> Any?) {
    functions[name] = body
}
