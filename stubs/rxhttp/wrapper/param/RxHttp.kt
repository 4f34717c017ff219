// Stand-in for RxHttp, which no reachable registry serves: a plain HTTP GET with the calls MainActivity makes.
package rxhttp.wrapper.param

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class RxHttp private constructor(private val url: String) {
    private val params = mutableMapOf<String, Any>()
    private val headers = mutableMapOf<String, String>()

    fun addAll(params: Map<String, Any>) = apply { this.params.putAll(params) }

    fun addAllHeader(headers: Map<String, String>) = apply { this.headers.putAll(headers) }

    fun execute(): String {
        val query = params.entries.joinToString("&") { (k, v) -> "$k=" + URLEncoder.encode("$v", "UTF-8") }
        // No connect or read timeout is set, so an unresponsive host blocks without limit, unlike
        // RxHttp, whose OkHttp client has finite default timeouts.
        val connection = URL(if (query.isEmpty()) url else "$url?$query").openConnection() as HttpURLConnection
        headers.forEach(connection::setRequestProperty)
        return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    companion object {
        fun get(url: String) = RxHttp(url)
    }
}
