/*
 * Warns about an active grant's lapse with local notifications. schedule stores the grant JSON in
 * the "expiry" preferences under a server_id:developer_id key and sets two wake-up alarms for
 * ExpiryReceiver: one five minutes before expires_at ("soon") and one at it ("expired"). cancel
 * clears both alarms, but only when the stored grant has the same id. restore re-arms alarms from
 * stored grants and drops lapsed ones. notify posts the message on the channel that channel
 * creates.
 */
package host.supersite.prodaccess

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.time.Instant
import org.json.JSONObject

object Reminders {
    private const val CHANNEL = "authorization-expiry"
    fun channel(context: Context) = context.getSystemService(NotificationManager::class.java)
        .createNotificationChannel(NotificationChannel(CHANNEL, "授权到期提醒", NotificationManager.IMPORTANCE_HIGH))

    fun schedule(context: Context, grant: JSONObject) {
        if (grant.optString("status") != "active") return
        val expires = Instant.parse(grant.getString("expires_at")).toEpochMilli()
        // One entry per server and developer pair, so a later grant for the same pair overwrites
        // the earlier one and its alarms.
        val key = "${grant.getString("server_id")}:${grant.getString("developer_id")}"
        val preferences = context.getSharedPreferences("expiry", Context.MODE_PRIVATE)
        // A stored value that is not valid JSON counts as absent.
        val previous = preferences.getString(key, null)?.let { runCatching { JSONObject(it) }.getOrNull() }
        // A stored grant is replaced only by one that expires later.
        if (previous != null && Instant.parse(previous.getString("expires_at")).toEpochMilli() >= expires) return
        preferences.edit().putString(key, grant.toString()).apply()
        // For example, a grant expiring at 12:00:00 gets its "soon" alarm at 11:55:00 and its
        // "expired" alarm at 12:00:00.
        scheduleAt(context, key, grant.optString("server_name"), expires - 5 * 60_000, "soon")
        scheduleAt(context, key, grant.optString("server_name"), expires, "expired")
    }

    private fun scheduleAt(context: Context, key: String, name: String, at: Long, phase: String) {
        val intent = Intent(context, ExpiryReceiver::class.java)
            .setData(Uri.parse("prodaccess://expiry/${Uri.encode(key)}/$phase")).putExtra("name", name).putExtra("phase", phase)
        val pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val alarms = context.getSystemService(AlarmManager::class.java)
        // An alarm time already in the past fires one second from now. A grant two minutes from
        // expiry gets its "soon" alarm about a second later.
        val fired = maxOf(at, System.currentTimeMillis() + 1_000)
        // Falls back to an inexact alarm when exact alarms are not permitted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarms.canScheduleExactAlarms()) alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fired, pending)
        else alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fired, pending)
    }

    fun cancel(context: Context, grant: JSONObject) {
        val key = "${grant.getString("server_id")}:${grant.getString("developer_id")}"
        val preferences = context.getSharedPreferences("expiry", Context.MODE_PRIVATE)
        val active = preferences.getString(key, null)?.let { runCatching { JSONObject(it) }.getOrNull() }
        // With nothing stored, or a different grant id, this returns early, so alarms for a newer
        // grant survive a cancel meant for an older one.
        if (active?.optString("id") != grant.optString("id")) return
        preferences.edit().remove(key).apply()
        listOf("soon", "expired").forEach {
            val intent = Intent(context, ExpiryReceiver::class.java)
                .setData(Uri.parse("prodaccess://expiry/${Uri.encode(key)}/$it"))
            PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)?.let {
                context.getSystemService(AlarmManager::class.java).cancel(it)
                // Cancelling the PendingIntent as well makes later FLAG_NO_CREATE lookups return
                // null.
                it.cancel()
            }
        }
    }
    fun restore(context: Context) {
        val preferences = context.getSharedPreferences("expiry", Context.MODE_PRIVATE)
        preferences.all.forEach { (key, value) ->
            val grant = runCatching { JSONObject(value as String) }.getOrNull() ?: return@forEach
            // A missing or unparseable expires_at becomes 0, so that entry is removed below.
            val expires = runCatching { Instant.parse(grant.getString("expires_at")).toEpochMilli() }.getOrDefault(0L)
            if (expires <= System.currentTimeMillis()) preferences.edit().remove(key).apply()
            else { scheduleAt(context, key, grant.optString("server_name"), expires - 5 * 60_000, "soon"); scheduleAt(context, key, grant.optString("server_name"), expires, "expired") }
        }
    }
    fun notify(context: Context, name: String, expired: Boolean) {
        channel(context)
        // On API 33 and above, without the notification permission the method returns silently and
        // nothing is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS)
            != android.content.pm.PackageManager.PERMISSION_GRANTED) return
        val tapIntent = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // The notification id is derived from name plus the flag, for example "db1true" versus
        // "db1false". The soon and expired notices for one server therefore show separately, and a
        // repeat replaces its earlier notice.
        context.getSystemService(NotificationManager::class.java).notify((name + expired).hashCode(),
            NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle(if (expired) "生产 SSH 授权已到期" else "生产 SSH 授权将在 5 分钟内到期")
                .setContentText("$name：需要新连接时，请在 App 中重新授权。")
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setContentIntent(tapIntent)
                .setAutoCancel(true)
                .build())
    }
}
