package host.supersite.prodaccess

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import host.supersite.prodaccess.stubs.ControlService
import host.supersite.prodaccess.stubs.Fingerprint
import host.supersite.prodaccess.stubs.KeyStoreStandIn
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBiometricPrompt

/** MainActivity as the program starts it, with the control service, key store and fingerprint stand-ins. */
@RunWith(AndroidJUnit4::class)
// Tall enough that every list shows whole.
@Config(shadows = [Fingerprint::class], qualifiers = "w360dp-h1200dp")
abstract class AppTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Started as the instance is built, and JUnit builds one instance per test, so no tokens, keys
     * or grants carry over between tests.
     */
    val service = ControlService.start()
    val keyStore = KeyStoreStandIn.install()
    val activity get() = compose.activity

    @After fun stop() = service.stop()

    /**
     * A node with progress-bar semantics is taken to mean an operation is still running.
     */
    private val busy get() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
        .fetchSemanticsNodes().isNotEmpty()
    val prompt get() = ShadowBiometricPrompt.getCurrentPrompt()

    /** Runs the main looper until the current operation ends or a fingerprint prompt shows. */
    fun settle() {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            compose.waitForIdle()
            // Also returns while busy if a prompt shows, leaving it to touch or to an error call.
            if (!busy || prompt != null) return
            check(System.currentTimeMillis() < end) { "the operation did not end" }
            Thread.sleep(5)
        }
    }

    fun click(text: String) {
        compose.onNodeWithText(text).performClick()
        settle()
    }

    fun pair(payload: String = service.pairing()) {
        compose.onNodeWithText("配对二维码内容").performTextInput(payload)
        click("使用输入值配对")
    }

    fun requestGrant(server: Int = 0) {
        // Index among all nodes with that text, in the order found; 1 picks the second.
        compose.onAllNodesWithText("请求授权")[server].performClick()
        settle()
    }

    fun touch() {
        Fingerprint.touch()
        settle()
    }

    fun login() {
        pair()
        click("指纹登录")
        touch()
    }
}
