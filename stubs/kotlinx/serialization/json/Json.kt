// Stand-in for kotlinx serialization's Json: a small working replacement that hands the JSON work to Gson.
package kotlinx.serialization.json

import com.google.gson.Gson
import java.lang.reflect.Type

class Json {
  private val gson = Gson()

  fun encodeToString(value: Any?): String = gson.toJson(value)

  /**
   * Unknown keys are skipped here, while kotlinx Json throws on them by default.
   */
  fun <T> decodeFromString(type: Type, string: String): T = gson.fromJson(string, type)
}
