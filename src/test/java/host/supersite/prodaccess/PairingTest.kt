package host.supersite.prodaccess

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PairingTest : AppTest() {
    private val stored get() = activity.getSharedPreferences("device", Context.MODE_PRIVATE)

    private fun assertPaired() {
        compose.onNodeWithText("手机配对完成，请使用指纹登录").assertIsDisplayed()
        compose.onNodeWithText("已绑定设备").assertIsDisplayed()
        compose.onNodeWithText("指纹登录").assertIsDisplayed()
        assertEquals(service.url, stored.getString("url", null))
        assertArrayEquals(keyStore.held.values.single().public.encoded, service.keys.getValue(stored.getString("id", null)!!).encoded)
    }

    @Test
    fun pairsWithTypedPayload() {
        pair()
        assertPaired()
    }

    @Test
    fun refusesAnotherKindAndASecondPairing() {
        pair("""{"kind":"developer","url":"${service.url}","token":"t"}""")
        compose.onNodeWithText("请扫描手机配对二维码").assertIsDisplayed()
        assertTrue(stored.all.isEmpty() && service.keys.isEmpty())
        // A scan that ends after the typed payload paired the phone is refused.
        click("扫码配对")
        // The scan starts before the typed pairing and is answered after it with a fresh, unused
        // token, so only the existing pairing can cause the refusal.
        val scan = shadowOf(activity).nextStartedActivityForResult.intent
        pair()
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, service.pairing()))
        settle()
        compose.onNodeWithText("设备已配对，请通过管理机撤销旧设备后再更换").assertIsDisplayed()
        assertEquals(1, service.keys.size)
    }

    @Test
    fun pairsByScanningAndIgnoresACancelledScan() {
        click("扫码配对")
        var scan = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(CaptureActivity::class.java.name, scan.component?.className)
        assertEquals("QR_CODE", scan.getStringExtra(Intents.Scan.FORMATS))
        // A cancelled scan with no data must leave the first-pairing screen and store nothing.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, null)
        settle()
        compose.onNodeWithText("首次配对").assertIsDisplayed()
        assertTrue(stored.all.isEmpty())

        click("扫码配对")
        scan = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, service.pairing()))
        settle()
        assertPaired()
    }
}
