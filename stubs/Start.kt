package host.supersite.prodaccess.stubs

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import host.supersite.prodaccess.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Plays the host's part: starts the app as Android does, on Robolectric, with the control-service, key-store and
 * fingerprint stand-ins in place. It launches the manifest's launcher activity, saves a picture of its screen to
 * target/screen.png and prints the pairing payload beside the texts that the screen shows.
 * Run: mvn -q test -Dtest=Start (it is not one of the tests).
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [Fingerprint::class])
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val service = ControlService.start()
        KeyStoreStandIn.install()
        val app = ApplicationProvider.getApplicationContext<Application>()
        ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)).onActivity {
            compose.waitForIdle()
            val screen = it.window.decorView
            val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(picture))
            File("target/screen.png").outputStream().use { out -> picture.compress(Bitmap.CompressFormat.PNG, 100, out) }
        }
        println("控制服务: ${service.url}")
        println("配对二维码内容: ${service.pairing()}")
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .forEach { println("屏幕: " + it.config[SemanticsProperties.Text].joinToString(" ")) }
    }
}
