/*
 * Turns an expiry broadcast into a notification, passing the "name" extra (empty when missing) and
 * whether "phase" equals "expired".
 */
package host.supersite.prodaccess

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** 收到到期提醒广播后发通知 */
class ExpiryReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Reminders.notify(
                context,
                intent.getStringExtra("name") ?: "",
                intent.getStringExtra("phase") == "expired"
        )
    }
}
