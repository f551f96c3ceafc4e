/*
 * Sends JSON requests to the control service's /v1 paths over HTTPS on the IO dispatcher,
 * returning the response text on any 2xx status and throwing otherwise. request checks the path
 * and base URL before it connects, adds the bearer header only while token is non-empty, and posts
 * when input is given (otherwise the default GET). A 401 clears the shared token, so later calls
 * go out without Authorization until a caller sets it again.
 */
package host.supersite.prodaccess

import java.net.URI
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 控制服务 /v1 接口客户端：令牌非空时带 Bearer 头。
 *   - 401 时清空令牌
 */
class Api(var base: String) {
    var token: String = ""

    suspend fun request(path: String, input: JSONObject? = null): String =
        withContext(Dispatchers.IO) {
            // Example: "/v1/pair" passes, while "pair" or "/v2/x" throws IllegalArgumentException
            // before any connection.
            require(path.startsWith("/v1/"))
            val parsed = URI(base)
            require(
                parsed.scheme == "https" &&
                    !parsed.host.isNullOrEmpty() &&
                        parsed.userInfo == null &&
                        parsed.rawQuery == null &&
                        parsed.fragment == null &&
                        (parsed.path == "" || parsed.path == "/")
            ) { "控制服务必须使用 HTTPS" }
            val conn =
                (URL(base.trimEnd('/') + path).openConnection() as HttpsURLConnection).apply {
                    // A 3xx is not followed and falls through to the error branch below.
                    instanceFollowRedirects = false
                    connectTimeout = 10_000
                    readTimeout = 15_000
                    setRequestProperty("Content-Type", "application/json")
                    if (token.isNotEmpty()) setRequestProperty("Authorization", "Bearer $token")
                }
            try {
                if (input != null) {
                    conn.requestMethod = "POST"
                    conn.doOutput = true
                    conn.outputStream.use { it.write(input.toString().toByteArray(Charsets.UTF_8)) }
                }
                val status = conn.responseCode
                // Returning out of withContext still runs the finally block, so the connection is
                // always released.
                if (status in 200..299) return@withContext conn
                        .inputStream
                        .bufferedReader()
                        .use { it.readText() }
                if (status == 401) token = ""
                // 错误体只取前 1024 个字符，从中解析 error 码字段
                val body = conn.errorStream?.bufferedReader()?.use { it.readText().take(1024) }
                val code =
                        runCatching { JSONObject(body ?: "").optString("error") }
                                .getOrDefault("")
                // Example: 403 with body {"error":"denied"} gives "请求失败（403）：denied"; an
                // unparsable body leaves only the status.
                throw IllegalStateException("请求失败（$status）" + if (code.isNotEmpty()) "：$code" else "")
            } finally {
                conn.disconnect()
            }
        }
}
