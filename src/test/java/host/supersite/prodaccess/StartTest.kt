/*
 * Checks the first screen with nothing stored: the pairing choices show with typed pairing
 * disabled, the authorization-expiry notification channel exists, and notification permission is
 * requested on start.
 */
package host.supersite.prodaccess

import android.Manifest
import android.app.NotificationManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {
    @Test
    fun opensOnFirstPairing() {
        compose.onNodeWithText("首次配对").assertIsDisplayed()
        compose.onNodeWithText("扫码配对").assertIsDisplayed()
        compose.onNodeWithText("使用输入值配对").assertIsNotEnabled()
        assertNotNull(activity.getSystemService(NotificationManager::class.java).getNotificationChannel("authorization-expiry"))
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }
}
