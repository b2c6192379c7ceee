package app.obroria.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import app.obroria.Devices.await
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The composer's reply, burn timer and contact card, a received card's open-chat link, a nickname and leaving a group. */
@RunWith(RobolectricTestRunner::class)
class ChatActionsTest : UiTest() {
    // One activity per class: Robolectric keeps a finished test's Compose root registered.
    @Test fun `reply, burn timer, contact cards, nickname and leaving a group`() {
        val (a, bob, conv) = aliceAndBob()
        tap("Bob")
        waitFor(hasTestTag("chat_input"))

        // a reply from the selection pill quotes bob's message
        runBlocking { bob.sendMessage(conv, "question", null, 0) }
        shows("question")
        longPress("question")
        icon("Reply")
        shows("Replying to")
        rule.onNodeWithTag("chat_input").performTextReplacement("answer")
        icon("Send")
        val q = await(bob.messages(conv)) { l -> l.any { it.body == "question" && it.serverId != null } }.first { it.body == "question" }
        val ans = await(bob.messages(conv)) { l -> l.any { !it.mine && it.body == "answer" } }.first { it.body == "answer" }
        assertEquals(q.serverId, ans.replyTo)

        // a 30 s burn timer: the bubble shows it, bob's copy burns after reading
        icon("Burn after reading"); tap("30s")
        rule.onNodeWithTag("chat_input").performTextReplacement("secret")
        icon("Send")
        await(bob.messages(conv)) { l -> l.any { !it.mine && it.body == "secret" && it.burn == 1 && it.burnAt == -30L } }
        shows("30s")

        // a contact card sent from the picker; a received one opens a chat with its contact
        icon("Attach"); tap("Contact card")
        tap("@bob")
        await(bob.messages(conv)) { l -> l.any { !it.mine && it.card?.contains("\"bob\"") == true } }
        runBlocking { bob.sendContact(conv, "carol", "Carol") }
        tap("Open chat")
        await(a.conversationsAll) { l -> l.any { it.peerUsername == "carol" } }
        shows("Carol")

        // chat info of bob: a nickname
        icon("Back")
        tap("Bob")
        waitFor(hasTestTag("chat_input"))
        tap(hasText("B") and hasText("Bob") and !hasText("@bob"))  // the title, not the card
        shows("Chat info")
        tap("Edit nickname")
        rule.onNode(hasSetTextAction()).performTextReplacement("Bobby")
        tap("Save")
        shows("Bobby")
        assertEquals("Bobby", a.contactOrg.value.nicks["bob"])

        // chat info of the group: leaving it
        icon("Back"); icon("Back")
        tap("Acme"); waitFor(hasTestTag("chat_input")); tap(hasText("A") and hasText("Acme"))
        waitFor(hasText("Leave group") and hasClickAction())
        rule.onNode(hasText("Leave group") and hasClickAction()).performScrollTo().performClick()
        rule.onAllNodes(hasText("Leave group") and hasClickAction()).onLast().performClick()
        await(a.conversationsAll) { l -> l.none { it.id == "g-acme" && it.active } }
    }
}
