// Stand-in for MapLibre's org.maplibre.android.style.expressions.Expression: an expression kept in
// its JSON array form (toString gives the JSON), with the factories the app calls, and the filter
// evaluation the stand-in's queryRenderedFeatures uses.
package org.maplibre.android.style.expressions

import org.json.*

class Expression private constructor(private val json: String) {
    override fun toString() = json

    // The app imports eq, neq, get and literal statically: Kotlin imports only from objects (not a
    // companion) and the build compiles no Java in stubs/, so these are nested objects with invoke.
    object eq {
        operator fun invoke(left: Expression, right: Expression) = op("==", left, right)
    }

    object neq {
        operator fun invoke(left: Expression, right: Expression) = op("!=", left, right)
    }

    object get {
        operator fun invoke(key: String) = op("get", key)
    }

    object literal {
        operator fun invoke(value: String) = Expression(JSONObject.quote(value))
    }

    companion object {
        /** An expression from its JSON text, checked to be JSON. */
        @JvmStatic
        fun raw(expression: String) = Expression(expression.also { JSONTokener(it).nextValue() })

        @JvmStatic
        fun all(vararg input: Expression) = op("all", *input)

        private fun op(name: String, vararg args: Any) = Expression(
            (listOf(JSONObject.quote(name)) + args.map { if (it is Expression) it.json else JSONObject.quote(it.toString()) })
                .joinToString(",", "[", "]"))
    }
}

/**
 * Evaluates a filter expression against a feature's properties; other operators than these pass.
 */
internal object Filters {
    fun passes(filter: String, properties: JSONObject) = eval(JSONTokener(filter).nextValue(), properties) != false

    private fun eval(e: Any?, p: JSONObject): Any? {
        if (e !is JSONArray) return e
        fun arg(i: Int) = eval(e.opt(i), p)
        // An "all" filter passes whatever its parts give here, while MapLibre needs every part to
        // hold.
        return when (e.optString(0)) {
            "get" -> p.opt(e.getString(1))
            "==" -> arg(1) == arg(2)
            "!=" -> arg(1) != arg(2)
            else -> true
        }
    }
}
