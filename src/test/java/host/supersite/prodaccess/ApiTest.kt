/*
 * Checks Api's guards and error reporting against the stub service. An http base URL, or one with
 * an extra path, is refused, and a non-/v1 path throws. An error status comes back as a message
 * with the status and error code, and a 401 clears the token.
 */
package host.supersite.prodaccess

import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ApiTest : AppTest() {
    private fun failure(api: Api, path: String, input: JSONObject? = null) =
        assertThrows(Exception::class.java) { runBlocking { api.request(path, input) } }.message

    @Test
    fun keepsToHttpsAndV1AndReportsFailures() {
        assertEquals("控制服务必须使用 HTTPS", failure(Api(service.url.replace("https", "http")), "/v1/mobile/inventory"))
        assertEquals("控制服务必须使用 HTTPS", failure(Api("${service.url}/other"), "/v1/mobile/inventory"))
        val api = Api(service.url)
        failure(api, "/v2/enroll")
        // The stub never issued a token named used, so enroll fails with 403 before the empty
        // public key is ever decoded.
        assertEquals("请求失败（403）：invalid_pairing_token",
            failure(api, "/v1/enroll", JSONObject().put("token", "used").put("public_key", "")))
        api.token = "stale"
        assertEquals("请求失败（401）：unauthorized", failure(api, "/v1/mobile/inventory"))
        assertEquals("", api.token)
    }
}
