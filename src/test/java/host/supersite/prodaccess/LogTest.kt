/*
 * Checks the security log screen against events added straight to the stub. It covers filtering by
 * server, kind and time range, and paging with a cursor of time and id.
 */
package host.supersite.prodaccess

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import java.time.Duration
import java.time.Instant
import org.junit.Test

class LogTest : AppTest() {
    private fun scrollTo(text: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))

    @Test
    fun filtersByServerKindAndRange() {
        login()
        val now = Instant.now()
        service.event(now.minus(Duration.ofHours(1)), "grants", "prod-db-01", "recent")
        service.event(now.minus(Duration.ofDays(3)), "grants", "prod-db-01", "older")
        service.event(now.minus(Duration.ofHours(1)), "grants", "prod-web-01", "other-server")
        service.event(now.minus(Duration.ofHours(1)), "sessions", "prod-db-01", "other-kind")
        click("安全日志")
        // Each filter is changed by clicking its current value, then the new one: server, then
        // kind, then range from 7 days to 24 hours.
        click("全部开发机")
        click("prod-db-01")
        click("全部")
        click("授权")
        click("7 天")
        click("24 小时")
        click("查询")
        // Only recent matches all three filters. The older event is three days old, so it falls
        // outside 24 hours.
        compose.onAllNodesWithText("grants · recent").assertCountEquals(1)
        listOf("grants · older", "grants · other-server", "sessions · other-kind")
            .forEach { compose.onAllNodesWithText(it).assertCountEquals(0) }
        click("24 小时")
        click("7 天")
        click("查询")
        compose.onNodeWithText("grants · older").assertExists()
    }

    @Test
    fun pagesOnByTimeAndId() {
        login()
        // 105 events, newest first; s-100 and s-101 share a time across the first page's end.
        val now = Instant.now()
        (1..105).forEach { service.event(now.minusSeconds(60L * if (it == 101) 100 else it), "sessions", "prod-web-01", "s-%03d".format(it)) }
        click("安全日志")
        scrollTo("加载更多")
        click("加载更多")
        listOf("s-100", "s-102", "s-105").forEach { scrollTo("sessions · $it") }
        // The second page holds five events, and the test expects no further load button.
        compose.onAllNodesWithText("加载更多").assertCountEquals(0)
    }
}
