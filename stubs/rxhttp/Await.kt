// Stand-in for the suspending calls of RxHttp (see wrapper/param/RxHttp.kt).
package rxhttp

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import rxhttp.wrapper.param.RxHttp

fun interface Await<T> {
    suspend fun await(): T
}

suspend fun <T> Await<T>.tryAwait(): T? = runCatching { await() }.getOrNull()

fun RxHttp.toStr() = Await { withContext(Dispatchers.IO) { execute() } }

inline fun <reified T> RxHttp.toClass(): Await<T> {
    val type = object : TypeToken<T>() {}.type
    // Always decodes with a new Gson, unlike RxHttp, which uses its configured converter.
    return Await { Gson().fromJson<T>(toStr().await(), type) }
}
