// Stand-in for kotlinx serialization's decoding entry: a small working replacement that hands the JSON work to Gson.
package kotlinx.serialization

import kotlinx.serialization.json.Json
import kotlin.reflect.javaType
import kotlin.reflect.typeOf

/**
 * Gson fills missing fields with null even for non-null types and ignores Kotlin defaults, where
 * kotlinx serialization throws.
 */
@OptIn(ExperimentalStdlibApi::class)
inline fun <reified T> Json.decodeFromString(string: String): T = decodeFromString(typeOf<T>().javaType, string)
