/*
 * Stand-in for the Expo runtime's module definition DSL (Name, Events, Function, AsyncFunction,
 * OnDestroy) and the host's side of it. The host calls a function by the name JavaScript uses,
 * with JavaScript-like values: numbers become Int, lists are converted item by item, and maps
 * fill option records through their @Field properties (absent keys keep the record's defaults).
 * call runs the body and returns a future that completes with the value the promise settles with,
 * or fails with the rejection's CodedException; unload runs OnDestroy.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.util.concurrent.CompletableFuture
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

fun ModuleDefinition(block: ModuleDefinitionData.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionData().apply(block)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionData {
    var name = ""
        private set
    val events = ArrayList<String>()
    private var onDestroy: () -> Unit = {}
    private val functions = HashMap<String, Pair<List<KType>, (List<Any?>, Promise) -> Unit>>()

    fun Name(name: String) {
        this.name = name
    }

    fun Events(vararg names: String) {
        events += names
    }

    fun Function(name: String, body: () -> Any?) = add(name, emptyList()) { _, p -> p.resolve(body()) }

    fun AsyncFunction(name: String, body: (Promise) -> Unit) = add(name, emptyList()) { _, p -> body(p) }

    inline fun <reified P0> AsyncFunction(name: String, noinline body: (P0, Promise) -> Unit) =
        add(name, listOf(typeOf<P0>())) { a, p -> body(a[0] as P0, p) }

    inline fun <reified P0, reified P1> AsyncFunction(name: String, noinline body: (P0, P1, Promise) -> Unit) =
        add(name, listOf(typeOf<P0>(), typeOf<P1>())) { a, p -> body(a[0] as P0, a[1] as P1, p) }

    inline fun <reified P0, reified P1, reified P2> AsyncFunction(
        name: String, noinline body: (P0, P1, P2, Promise) -> Unit,
    ) = add(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { a, p ->
        body(a[0] as P0, a[1] as P1, a[2] as P2, p)
    }

    inline fun <reified P0, reified P1, reified P2, reified P3, reified P4> AsyncFunction(
        name: String, noinline body: (P0, P1, P2, P3, P4, Promise) -> Unit,
    ) = add(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>())) { a, p ->
        body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, a[4] as P4, p)
    }

    inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, reified P5, reified P6> AsyncFunction(
        name: String, noinline body: (P0, P1, P2, P3, P4, P5, P6, Promise) -> Unit,
    ) = add(
        name,
        listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>(), typeOf<P6>()),
    ) { a, p -> body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, a[4] as P4, a[5] as P5, a[6] as P6, p) }

    fun OnDestroy(body: () -> Unit) {
        onDestroy = body
    }

    @PublishedApi
    internal fun add(name: String, types: List<KType>, body: (List<Any?>, Promise) -> Unit) {
        functions[name] = types to body
    }

    /** Calls [name] as JavaScript would; the future settles when the module settles the promise. */
    fun call(name: String, vararg args: Any?): CompletableFuture<Any?> {
        val (types, body) = functions[name] ?: throw IllegalArgumentException("no function $name")
        require(args.size == types.size) { "$name takes ${types.size} arguments" }
        val promise = Promise()
        body(types.indices.map { convert(args[it], types[it]) }, promise)
        return promise.future
    }

    fun unload() = onDestroy()

    private fun convert(value: Any?, type: KType): Any? =
        if (value is List<*>) value.map { convert(it, type.arguments[0].type!!) }
        else convert(value, (type.classifier as KClass<*>).java)

    private fun convert(value: Any?, type: Class<*>): Any? = when {
        value is Number && type.kotlin == Int::class -> value.toInt()
        value is Map<*, *> && Record::class.java.isAssignableFrom(type) -> {
            val record = type.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
            for (field in type.declaredFields) {
                if (!field.isAnnotationPresent(Field::class.java) || !value.containsKey(field.name)) continue
                field.isAccessible = true
                field.set(record, convert(value[field.name], field.type))
            }
            record
        }
        else -> value
    }
}
