/*
 * Checks expiry reminders. Each approved grant is kept in the expiry preferences under its server
 * and developer ids, and arms two alarms, five minutes before and at expiry, whose firing posts
 * notifications. Only the latest-expiring grant per pair is kept. Stored entries are rearmed or
 * dropped when the activity starts again. Without exact-alarm permission, a button opens the
 * system settings.
 */
package host.supersite.prodaccess

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

class ReminderTest : AppTest() {
    private val key = "prod-web-01:dev-zhang"
    private val alarms get() = shadowOf(activity.getSystemService(AlarmManager::class.java))
    private val stored get() = activity.getSharedPreferences("expiry", Context.MODE_PRIVATE)

    private fun grant(duration: String? = null) {
        if (duration != null) {
            compose.onAllNodesWithText("小时", substring = true)[0].performClick()
            click(duration)
        }
        requestGrant()
        touch()
    }

    /** The alarm times, as milliseconds before or after the stored grant's expiry. */
    private fun armed(): List<Long> {
        // E.g. alarms at expiry minus 300,000 ms and at expiry give [-300000, 0].
        val expires = Instant.parse(JSONObject(stored.getString(key, null)!!).getString("expires_at")).toEpochMilli()
        return alarms.scheduledAlarms.map { it.triggerAtMs - expires }.sorted()
    }

    @Test
    fun remindsBeforeAndAtExpiry() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        login()
        grant()
        assertEquals(listOf(-300_000L, 0L), armed())
        alarms.scheduledAlarms.toList().forEach { alarms.fireAlarm(it) }
        // Runs what the fired alarms queued on the main looper, so their notifications are posted
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle()
        val posted = shadowOf(activity.application.getSystemService(NotificationManager::class.java)).allNotifications
            .map { "${it.extras.getString("android.title")} ${it.extras.getString("android.text")}" }.sorted()
        assertEquals(listOf("生产 SSH 授权将在 5 分钟内到期 生产 Web 01：需要新连接时，请在 App 中重新授权。",
            "生产 SSH 授权已到期 生产 Web 01：需要新连接时，请在 App 中重新授权。"), posted)
    }

    @Test
    fun keepsTheLatestGrantOfAServerAndDeveloper() {
        login()
        grant()
        grant("4 小时")
        val latest = stored.getString(key, null)
        // Adding 30 s before dividing rounds to the nearest minute: 14,398 s left gives 14,428 /
        // 60 = 240.
        assertEquals(240L, (Instant.parse(JSONObject(latest!!).getString("expires_at")).epochSecond - Instant.now().epochSecond + 30) / 60)
        // A 15-minute grant ends before the stored 4-hour one, so the stored entry and its alarms
        // stay as they were.
        grant("15 分钟")
        assertEquals(latest, stored.getString(key, null))
        assertEquals(listOf(-300_000L, 0L), armed())
    }

    @Test
    fun rearmsStoredRemindersOnStart() {
        val grant = JSONObject().put("id", "grant-1").put("server_name", "生产 Web 01")
        // One entry expires in an hour and one a second ago; after recreate only the first is kept
        // and rearmed.
        stored.edit().putString(key, grant.put("expires_at", Instant.now().plusSeconds(3600).toString()).toString())
            .putString("prod-db-01:dev-li", JSONObject(grant.toString()).put("expires_at", Instant.now().minusSeconds(1).toString()).toString())
            .commit()
        compose.activityRule.scenario.recreate()
        assertEquals(setOf(key), stored.all.keys)
        assertEquals(listOf(-300_000L, 0L), armed())
    }

    @Test
    fun opensExactAlarmSettingsWhereNotAllowed() {
        click("开启提醒")
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.action)
        assertEquals(Uri.parse("package:host.supersite.prodaccess"), settings.data)
        // Until this the shadow refuses exact alarms, so the button showed; the recreated activity
        // must no longer offer it.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("首次配对").assertExists()
        compose.onAllNodesWithText("开启提醒").assertCountEquals(0)
    }
}
