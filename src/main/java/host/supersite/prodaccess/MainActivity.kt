/*
 * Drives a phone-side approval app. The phone pairs with a server from a scanned or pasted JSON
 * payload, logs in with a signed challenge, then requests, watches and revokes temporary SSH
 * grants and browses security events. Every server action goes through perform, which runs one
 * action at a time, shows a progress bar while busy and turns any thrown error into the on-screen
 * message. Actions that need approval fetch a challenge, check its decoded payload against local
 * state, and sign the exact payload bytes through DeviceKey before posting them to
 * /v1/mobile/approve. The results land in Compose state fields, so the panes redraw whenever
 * refresh, authorize, revoke or loadEvents assigns them.
 */
package host.supersite.prodaccess

import android.Manifest
import android.app.AlarmManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Base64
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.lifecycle.lifecycleScope
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class MainActivity : FragmentActivity() {
    /**
     * Stores the paired device id under "id" and the server base under "url". pair writes both
     * keys together, and only after enrollment succeeds.
     */
    private val prefs by lazy { getSharedPreferences("device", MODE_PRIVATE) }
    /**
     * Starts with a built-in base that onCreate replaces with the stored "url" when one exists.
     * pair later swaps the instance, and login sets its token.
     */
    private var api = Api("https://approvals.example")
    /**
     * An empty value means the phone is not paired yet. LoginPane and pair both branch on this.
     */
    private var deviceId by mutableStateOf("")
    private var loggedIn by mutableStateOf(false)
    private var busy by mutableStateOf(false)
    private var message by mutableStateOf("")
    private var page by mutableIntStateOf(0)
    private var inventory by mutableStateOf(JSONObject())
    private var grants by mutableStateOf(listOf<JSONObject>())
    private var events by mutableStateOf(listOf<JSONObject>())
    private var developerId by mutableStateOf("")
    /**
     * Grant length in minutes, sent with every prepare request and checked again against the
     * challenge payload. ServersPane offers 15, 60, 240 and 480.
     */
    private var duration by mutableIntStateOf(60)
    private var logServer by mutableStateOf("")
    private var logKind by mutableStateOf("")
    /**
     * Look-back window in days that loadEvents turns into logStart. For example, 7 gives now minus
     * 604800 seconds.
     */
    private var logDays by mutableIntStateOf(7)
    private var hasMoreEvents by mutableStateOf(false)
    /**
     * This is a plain field, not Compose state. It fixes the lower time bound of a query, so "load
     * more" pages keep the same start as the first page.
     */
    private var logStart = ""

    /**
     * Scanned QR text goes straight to pair. A cancelled scan yields null contents and does
     * nothing.
     */
    private val scan = registerForActivityResult(ScanContract()) { result ->
        result.contents?.let { perform { pair(it) } }
    }
    /**
     * The callback ignores whether the permission was granted.
     */
    private val notifications = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The stored identity is read before setContent, so the first frame already shows the
        // pairing or login state.
        deviceId = prefs.getString("id", "").orEmpty()
        api = Api(prefs.getString("url", api.base).orEmpty())
        // Runs on every creation of the activity, before login and independent of it.
        Reminders.channel(this)
        Reminders.restore(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        setContent {
            MaterialTheme(colorScheme = lightColorScheme(
                primary = Color(0xFF2563EB),
                background = Color(0xFFF5F6F8),
                surface = Color.White,
            )) { Screen() }
        }
    }

    /**
     * Every server call and every button goes through here. The block runs in lifecycleScope, so
     * it stops when the activity is destroyed.
     */
    private fun perform(block: suspend () -> Unit) {
        // A second action started while one is running is dropped, not queued. This keeps
        // refreshes and approvals from overlapping.
        if (busy) return
        busy = true
        message = ""
        lifecycleScope.launch {
            // Any exception, including the failed check and require calls in the actions, ends the
            // block and its message becomes the status text. busy is then cleared on both success
            // and failure.
            runCatching { block() }
                .onFailure { message = it.message.orEmpty() }
            busy = false
        }
    }

    internal suspend fun pair(raw: String) {
        // Re-pairing is refused while a device id is stored.
        check(deviceId.isEmpty()) { "设备已配对，请通过管理机撤销旧设备后再更换" }
        val values = JSONObject(raw)
        // The payload must be a JSON object with kind "phone" plus url and token strings. A
        // missing key throws from getString and surfaces as the message.
        require(values.getString("kind") == "phone") { "请扫描手机配对二维码" }
        // The new server comes from the payload itself. The current api stays in use until
        // enrollment returns a device_id.
        val nextApi = Api(values.getString("url"))
        val publicKey = DeviceKey.publicKey()
        val response = nextApi.request("/v1/enroll", JSONObject()
            .put("token", values.getString("token"))
            .put("public_key", publicKey))
        deviceId = JSONObject(response).getString("device_id")
        api = nextApi
        // In-memory state is already updated above. apply only persists it for the next launch.
        prefs.edit().putString("id", deviceId).putString("url", api.base).apply()
        message = "手机配对完成，请使用指纹登录"
    }

    /**
     * Builds the body for /v1/mobile/approve after checking that the challenge is meant for this
     * phone and has not expired.
     */
    private suspend fun proof(challenge: JSONObject, title: String): JSONObject {
        // The decoded bytes are signed as they are, so the signature covers exactly what the
        // server issued, not a re-serialized copy.
        val bytes = Base64.decode(challenge.getString("payload"), Base64.DEFAULT)
        val value = JSONObject(String(bytes))
        check(value.getString("phone_id") == deviceId) { "审批设备不匹配" }
        check(Instant.parse(challenge.getString("expires_at")).isAfter(Instant.now())) { "验证请求已过期" }
        val action = value.optString("action")
        // Example: for a grant with server_name "db1", username "ops" and 240 minutes, the
        // subtitle is "db1 · ops · 4 小时". With 0 or no minutes it ends in the revoke wording
        // instead.
        val subtitle = if (action == "login") "登录生产授权" else {
            val minutes = value.optInt("duration_minutes")
            "${value.optString("server_name")} · ${value.optString("username")}" +
                if (minutes > 0) " · ${labelDuration(minutes)}" else " · 撤销新连接权限"
        }
        // The activity and the title and subtitle strings go to DeviceKey together with the
        // payload bytes. The value it returns is sent as the signature.
        val signature = DeviceKey.sign(this, bytes, title, subtitle)
        return JSONObject()
            .put("challenge_id", challenge.getString("id"))
            .put("signature", signature)
    }

    /**
     * The login challenge is requested with only the device id; proof then rejects it if its
     * phone_id names another device.
     */
    private suspend fun login() {
        val challenge = JSONObject(api.request("/v1/mobile/login/challenge", JSONObject().put("device_id", deviceId)))
        val response = api.request("/v1/mobile/login", proof(challenge, "指纹登录"))
        // The token is stored on the api instance before refresh issues its requests.
        api.token = JSONObject(response).getString("token")
        loggedIn = true
        refresh()
    }

    /**
     * Reloads inventory and grants, syncs reminders, and reloads events only when the log tab is
     * showing.
     */
    private suspend fun refresh() {
        inventory = JSONObject(api.request("/v1/mobile/inventory"))
        val developers = objects(inventory.optJSONArray("developers") ?: JSONArray())
        // Keeps the chosen developer while it still exists in the inventory. Otherwise it falls
        // back to the first one, or to empty when there are none, which authorize then rejects.
        if (developers.none { it.getString("id") == developerId }) {
            developerId = developers.firstOrNull()?.optString("id").orEmpty()
        }
        grants = objects(JSONArray(api.request("/v1/mobile/grants")))
        // Sorting by id gives a fixed order for reminder calls. Statuses other than active and
        // revoked leave reminders untouched.
        grants.sortedBy { it.optString("id") }.forEach { grant ->
            when (grant.optString("status")) {
                "active" -> Reminders.schedule(this, grant)
                "revoked" -> Reminders.cancel(this, grant)
            }
        }
        if (page == 2) loadEvents(false)
    }

    /**
     * Prepares a grant, waits for the developer machine, verifies the challenge, approves it, then
     * watches for activation.
     */
    private suspend fun authorize(server: String, developer: String = developerId) {
        check(developer.isNotEmpty()) { "请先配对并选择开发机" }
        val prepare = JSONObject(api.request("/v1/mobile/prepares", JSONObject()
            .put("server_id", server).put("developer_id", developer).put("duration_minutes", duration)))
        var prepared: JSONObject? = null
        // Poll until the developer machine has prepared its temporary key
        for (attempt in 0 until 30) {
            val state = JSONObject(api.request("/v1/mobile/prepares/${prepare.getString("id")}"))
            if (state.optString("status") == "prepared") {
                prepared = state
                break
            }
            delay(1000)
        }
        // The loop waits one second after each miss, so giving up takes about 30 seconds across 30
        // status requests.
        checkNotNull(prepared) { "开发机尚未准备好临时密钥，请稍后重试" }
        val challenge = JSONObject(api.request("/v1/mobile/challenges", JSONObject()
            .put("action", "grant").put("target_id", prepare.getString("id"))))
        val payload = JSONObject(String(Base64.decode(challenge.getString("payload"), Base64.DEFAULT)))
        // The payload is compared with the server, developer and duration the user picked, and
        // with the fingerprint the prepare step reported. Any mismatch stops the flow before
        // DeviceKey is asked to sign.
        check(payload.getString("server_id") == server &&
            payload.getString("developer_id") == developer &&
            payload.getInt("duration_minutes") == duration &&
            payload.getString("public_key_fingerprint") == prepared.getString("fingerprint")) {
            "审批内容与所选目标不一致"
        }
        val response = api.request("/v1/mobile/approve", proof(challenge, "指纹开启临时 SSH"))
        val grant = JSONObject(response)
        message = "证书已签发，等待开发机接收"
        // Up to 10 refreshes, one second apart, looking for this grant id with status active. On a
        // match the method returns early with the success message.
        repeat(10) {
            refresh()
            if (grants.any { it.optString("id") == grant.getString("id") && it.optString("status") == "active" }) {
                message = "开发机已收到授权；目标离线时需等待恢复"
                return
            }
            delay(1000)
        }
        // When no activation is seen, one more refresh leaves the list current and keeps the
        // "issued" message.
        refresh()
    }

    /**
     * Revokes through the same challenge-and-sign path. It first checks that the challenge targets
     * this grant's id.
     */
    private suspend fun revoke(grant: JSONObject) {
        val challenge = JSONObject(api.request("/v1/mobile/challenges", JSONObject()
            .put("action", "revoke").put("target_id", grant.getString("id"))))
        val value = JSONObject(String(Base64.decode(challenge.getString("payload"), Base64.DEFAULT)))
        check(value.getString("target_id") == grant.getString("id"))
        api.request("/v1/mobile/approve", proof(challenge, "指纹撤销授权"))
        // The reminder is cancelled right away instead of waiting for refresh to see a revoked
        // status.
        Reminders.cancel(this, grant)
        refresh()
        message = "新连接已禁止，已有会话继续"
    }

    /**
     * A call without more starts a new query. A call with more appends the next page using a
     * cursor taken from the last event shown.
     */
    private suspend fun loadEvents(more: Boolean = false) {
        // Only a fresh query moves the start bound. For example, logDays 30 gives now minus
        // 2592000 seconds.
        if (!more) logStart = Instant.now().minusSeconds(logDays * 86400L).toString()
        var query = "server_id=${Uri.encode(logServer)}&kind=${Uri.encode(logKind)}&start=${Uri.encode(logStart)}"
        // The cursor sends both the timestamp and the id of the last event, so events that share
        // the same "at" value can still be paged apart.
        if (more && events.isNotEmpty()) {
            val oldest = events.last()
            query += "&before=${Uri.encode(oldest.getString("at"))}&before_id=${Uri.encode(oldest.getString("id"))}"
        }
        val batch = objects(JSONArray(api.request("/v1/mobile/events?$query")))
        // Appending drops any event whose id is already listed. The LazyColumn keys by id and
        // needs those ids to be unique.
        events = if (more) (events + batch).distinctBy { it.getString("id") } else batch
        // Exactly 100 results shows "load more"; 37 results hides it. A last page of exactly 100
        // still shows the button once.
        hasMoreEvents = batch.size == 100
    }

    @Composable
    private fun Screen() {
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(horizontal = 16.dp)) {
            Row(Modifier.fillMaxWidth().padding(vertical = 16.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Column {
                    Text("生产授权", style = MaterialTheme.typography.headlineSmall)
                    Text("手机确认 · 临时 SSH · 安全日志", style = MaterialTheme.typography.bodySmall)
                }
                if (loggedIn) TextButton(onClick = { perform { refresh() } }, enabled = !busy) { Text("刷新") }
            }
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (message.isNotEmpty()) Text(message, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(vertical = 8.dp))
            if (!loggedIn) {
                LoginPane()
            } else {
                // Picking the log tab always runs a fresh event query. The other tabs only switch
                // the page.
                TabRow(selectedTabIndex = page) {
                    listOf("服务器", "授权记录", "安全日志").forEachIndexed { index, title ->
                        Tab(selected = page == index, onClick = { page = index; if (index == 2) perform { loadEvents() } }) { Text(title) }
                    }
                }
                when (page) {
                    0 -> ServersPane()
                    1 -> GrantsPane()
                    else -> LogsPane()
                }
            }
        }
    }

    @Composable
    private fun LoginPane() {
        // Pasted pairing text is local to this pane and is not saved.
        var pairing by remember { mutableStateOf("") }
        Column(Modifier.fillMaxWidth().padding(top = 32.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(if (deviceId.isEmpty()) "首次配对" else "已绑定设备", style = MaterialTheme.typography.titleLarge)
            Text("私钥保存在手机硬件安全存储中。登录、开启、续期和撤销均需系统指纹确认。")
            if (deviceId.isEmpty()) {
                Button(enabled = !busy, onClick = {
                    scan.launch(ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                        .setPrompt("扫描管理机生成的一次性配对二维码").setBeepEnabled(false))
                }) { Text("扫码配对") }
                OutlinedTextField(pairing, { pairing = it }, label = { Text("配对二维码内容") }, modifier = Modifier.fillMaxWidth())
                // The field is cleared before pair starts, so a failed attempt leaves it empty.
                OutlinedButton(enabled = !busy && pairing.isNotBlank(), onClick = {
                    val value = pairing.also { pairing = "" }
                    perform { pair(value) }
                }) { Text("使用输入值配对") }
            } else {
                Text(api.base, style = MaterialTheme.typography.bodySmall)
                Button(enabled = !busy, onClick = { perform { login() } }) { Text("指纹登录") }
            }
            // Exact-alarm permission exists only from Android 12. The hint and settings link
            // appear only while it is missing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val manager = getSystemService(AlarmManager::class.java)
                if (!manager.canScheduleExactAlarms()) {
                    Text(
                        "允许精确提醒后，到期通知会更及时。小米系统还可能需要允许通知和后台运行。",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    TextButton(
                        onClick = {
                            startActivity(Intent(
                                Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                Uri.parse("package:$packageName"),
                            ))
                        },
                    ) { Text("开启提醒") }
                }
            }
        }
    }

    @Composable
    private fun ServersPane() {
        val servers = objects(inventory.optJSONArray("servers") ?: JSONArray())
        val developers = objects(inventory.optJSONArray("developers") ?: JSONArray())
        LazyColumn(contentPadding = PaddingValues(vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Options are id-to-label pairs. The selection stores the developer id, and the
            // fingerprint appears only in the label.
            item { Choice("临时授权公钥", developers.map { it.getString("id") to "${it.optString("label")} · 指纹 ${it.optString("fingerprint")}" }, developerId) { developerId = it } }
            // Keys are minute counts as strings and are converted back with toInt when chosen.
            item { Choice("有效期", listOf("15" to "15 分钟", "60" to "1 小时", "240" to "4 小时", "480" to "8 小时"), duration.toString()) { duration = it.toInt() } }
            if (servers.isEmpty()) item { Text("暂无启用目标", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            items(servers, key = { it.getString("id") }) { server ->
                Card(shape = RoundedCornerShape(18.dp)) {
                    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(server.getString("id"), style = MaterialTheme.typography.titleMedium)
                        Text("${server.optString("environment")} · ${server.optString("os")}${if (server.optBoolean("online")) " · 日志在线" else " · 日志离线"}")
                        // Offline servers disable the button, so authorize is only reached for
                        // servers marked online.
                        Button(enabled = !busy && server.optBoolean("online"), onClick = { perform { authorize(server.getString("id")) } }) {
                            Text(if (server.optBoolean("online")) "请求授权" else "目标离线，需等待恢复")
                        }
                    }
                }
            }
        }
    }

    @Composable
    private fun GrantsPane() {
        LazyColumn(contentPadding = PaddingValues(vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item { Text("当前授权", style = MaterialTheme.typography.titleMedium) }
            if (grants.isEmpty()) item { Text("暂无授权", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            items(grants, key = { it.getString("id") }) { grant ->
                Card(shape = RoundedCornerShape(18.dp)) {
                    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("${grant.getString("server_id")} · ${grant.optString("username")}", style = MaterialTheme.typography.titleMedium)
                        Text("到期 ${localTime(grant.getString("expires_at"))} · ${status(grant)}")
                        // Revocation is offered for grants that are active or signed. Other
                        // statuses show text only.
                        if (grant.optString("status") in listOf("active", "signed")) {
                            Button(enabled = !busy, onClick = { perform { revoke(grant) } }) { Text("撤销新连接") }
                        }
                    }
                }
            }
        }
    }

    @Composable
    private fun LogsPane() {
        val servers = objects(inventory.optJSONArray("servers") ?: JSONArray())
        LazyColumn(contentPadding = PaddingValues(vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The empty key means no filter. loadEvents sends it as an empty server_id.
            item { Choice("开发机", listOf("" to "全部开发机")
                .plus(servers.map { it.getString("id") to it.getString("id") }), logServer) { logServer = it } }
            item { Choice("记录类型", listOf("" to "全部", "sessions" to "会话", "grants" to "授权"), logKind) { logKind = it } }
            item {
                Choice("时间范围", listOf("1" to "24 小时", "7" to "7 天", "30" to "30 天", "90" to "90 天"), logDays.toString()) { logDays = it.toInt() }
                Button(enabled = !busy, onClick = { perform { loadEvents() } }) { Text("查询") }
            }
            if (events.isEmpty()) item { Text("暂无安全事件", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            items(events, key = { it.getString("id") }) { event ->
                Card(shape = RoundedCornerShape(14.dp)) {
                    Column(Modifier.fillMaxWidth().padding(14.dp)) {
                        Text(localTime(event.getString("at")))
                        Text("${event.optString("kind")} · ${event.optString("grant_id")}", style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
            // Paging is offered only after a full page. See hasMoreEvents in loadEvents.
            if (hasMoreEvents) item {
                TextButton(enabled = !busy, onClick = { perform { loadEvents(true) } }) { Text("加载更多") }
            }
        }
    }

    @Composable
    private fun Choice(label: String, options: List<Pair<String, String>>, selected: String, change: (String) -> Unit) {
        var open by remember { mutableStateOf(false) }
        Column {
            Text(label, style = MaterialTheme.typography.labelMedium)
            OutlinedButton(enabled = !busy, modifier = Modifier.fillMaxWidth(), onClick = { open = true }) {
                // When no key matches, as when the developer list is empty, it shows the
                // placeholder instead of a blank button.
                Text(options.firstOrNull { it.first == selected }?.second.orEmpty().ifEmpty { "请选择" })
            }
            DropdownMenu(open, onDismissRequest = { open = false }) {
                options.forEach { option ->
                    DropdownMenuItem(text = { Text(option.second) }, onClick = {
                        change(option.first)
                        open = false
                    })
                }
            }
        }
    }

    /**
     * Maps server status strings to display text. Any unknown status, including an empty one,
     * falls back to the "processing" wording.
     */
    private fun status(grant: JSONObject): String = when (grant.optString("status")) {
        "active" -> if (grant.optBoolean("target_online")) "允许新连接" else "已授权 · 目标日志状态未知"
        "signed" -> "已签发 · 等待开发机接收"
        "expired" -> "已到期"
        "revoked" -> "已撤销新连接权限"
        "sign_failed" -> "签发失败"
        else -> "授权处理中"
    }

    /**
     * Minutes below 60 stay in minutes, and longer spans use whole hours from integer division.
     * For example, 15 gives "15 分钟" and 480 gives "8 小时".
     */
    private fun labelDuration(minutes: Int): String =
        if (minutes < 60) "$minutes 分钟" else "${minutes / 60} 小时"

    /**
     * Formats an ISO-8601 instant in the phone's zone. Text that does not parse is shown unchanged
     * instead of failing the pane.
     */
    private fun localTime(value: String): String = runCatching {
        DateTimeFormatter.ofPattern("MM-dd HH:mm:ss")
            .withZone(ZoneId.systemDefault())
            .format(Instant.parse(value))
    }.getOrDefault(value)

    /**
     * Converts a JSONArray to a list in index order. An element that is not an object throws from
     * getJSONObject.
     */
    private fun objects(array: JSONArray): List<JSONObject> =
        (0 until array.length()).map { array.getJSONObject(it) }
}
