/*
 * Drives fingerprint login and grant approval against the stub service, checking the prompt's
 * title and subtitle, the screen's message and what the service holds afterwards. The refusal
 * cases forge challenges through tamper or challengeSeconds and expect no prompt to show. The
 * revoke case also checks that the alarms armed at grant time are cancelled.
 */
package host.supersite.prodaccess

import android.app.AlarmManager
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

class ApprovalTest : AppTest() {
    private fun assertPrompt(title: String, subtitle: String) {
        assertEquals(title, prompt?.title)
        assertEquals(subtitle, prompt?.subtitle)
    }

    @Test
    fun logsInWithFingerprint() {
        pair()
        click("指纹登录")
        assertPrompt("指纹登录", "登录生产授权")
        touch()
        listOf("服务器", "授权记录", "安全日志", "prod-web-01", "prod-db-01").forEach { compose.onNodeWithText(it).assertIsDisplayed() }
    }

    @Test
    fun refusesLoginWithoutPromptOrFinger() {
        pair()
        val sensor = Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java))
        sensor.setCanAuthenticate(false)
        click("指纹登录")
        compose.onNodeWithText("请先在系统设置中录入指纹").assertIsDisplayed()
        sensor.setCanAuthenticate(true)
        // The stub writes this phone's id into phone_id before tamper runs, so every challenge now
        // names another device.
        service.tamper = { it.put("phone_id", "phone-other") }
        click("指纹登录")
        compose.onNodeWithText("审批设备不匹配").assertIsDisplayed()
        service.tamper = {}
        // Expiry is set one second before the challenge is made, so it arrives already expired.
        service.challengeSeconds = -1
        click("指纹登录")
        compose.onNodeWithText("验证请求已过期").assertIsDisplayed()
        assertNull(prompt)
        service.challengeSeconds = 120
        click("指纹登录")
        // Cancel goes through the shadow's error path, not Fingerprint.touch; the error text shows
        // and the login button is offered again.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "用户已取消")
        settle()
        compose.onNodeWithText("用户已取消").assertIsDisplayed()
        compose.onNodeWithText("指纹登录").assertIsDisplayed()
    }

    @Test
    fun grantsTheChosenKeyAndDuration() {
        login()
        compose.onNodeWithText("目标离线，需等待恢复").assertIsNotEnabled()
        // Two key choices, then two durations: the prompt and the grant are expected to carry the
        // last of each, the 李工 key and 4 小时.
        click("张工工作站 · 指纹 SHA256:q3LhZ0Wm2xv7Yb1cT8nR5kPj4sD6fG9hJ2aL0eXwVuI")
        click("李工笔记本 · 指纹 SHA256:Nf8Kd2Pq7Zr1Xs4Cv6Bm9Lt3Hy5Jw0Ga8Ue2Oi7RtYk")
        click("1 小时")
        click("4 小时")
        requestGrant(1)
        assertPrompt("指纹开启临时 SSH", "生产数据库 01 · li · 4 小时")
        touch()
        compose.onNodeWithText("开发机已收到授权；目标离线时需等待恢复").assertIsDisplayed()
        // Status reads active only because the stub's GET /v1/mobile/grants turns a signed grant
        // active, so the app has listed grants after approving.
        val grant = service.held.single()
        assertEquals(listOf("prod-db-01", "dev-li", "active"), listOf("server_id", "developer_id", "status").map(grant::getString))
        // The grant expires 240 minutes after approval; elapsed seconds plus truncation give 238
        // to 240, e.g. 14,370 s left gives 239.
        val minutes = (Instant.parse(grant.getString("expires_at")).epochSecond - Instant.now().epochSecond) / 60
        assertTrue(minutes in 238..240)
    }

    @Test
    fun refusesAGrantChallengeThatDiffersFromTheChoice() {
        login()
        // Only grant challenges get 480 minutes, unlike the chosen duration; the app must refuse
        // before any prompt, so nothing is approved.
        service.tamper = { if (it.getString("action") == "grant") it.put("duration_minutes", 480) }
        requestGrant()
        compose.onNodeWithText("审批内容与所选目标不一致").assertIsDisplayed()
        assertNull(prompt)
        assertTrue(service.held.isEmpty())
    }

    @Test
    fun revokesAGrant() {
        login()
        requestGrant()
        touch()
        click("授权记录")
        // Builds the expected text the way the screen shows expiry: the held grant's time in the
        // device's zone as month-day and time.
        val expires = DateTimeFormatter.ofPattern("MM-dd HH:mm:ss").withZone(ZoneId.systemDefault())
            .format(Instant.parse(service.held.single().getString("expires_at")))
        compose.onNodeWithText("prod-web-01 · zhang").assertIsDisplayed()
        compose.onNodeWithText("到期 $expires · 允许新连接").assertIsDisplayed()
        val alarms = shadowOf(activity.getSystemService(AlarmManager::class.java))
        // One grant arms two alarms; ReminderTest shows they fall five minutes before expiry and
        // at expiry.
        assertEquals(2, alarms.scheduledAlarms.size)
        click("撤销新连接")
        assertPrompt("指纹撤销授权", "生产 Web 01 · zhang · 撤销新连接权限")
        touch()
        compose.onNodeWithText("新连接已禁止，已有会话继续").assertIsDisplayed()
        compose.onNodeWithText("到期 $expires · 已撤销新连接权限").assertIsDisplayed()
        assertEquals("revoked", service.held.single().getString("status"))
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun refreshShowsWhatTheServiceHoldsNow() {
        login()
        requestGrant()
        touch()
        click("安全日志")
        // Changed behind the app's back; the stub's grant list only turns signed into active, so
        // expired stays and must show after refresh.
        service.held.single().put("status", "expired")
        service.event(Instant.now(), "sessions", "prod-web-01", "session-9")
        click("刷新")
        compose.onNodeWithText("sessions · session-9").assertIsDisplayed()
        click("授权记录")
        compose.onNodeWithText("已到期", substring = true).assertIsDisplayed()
    }
}
