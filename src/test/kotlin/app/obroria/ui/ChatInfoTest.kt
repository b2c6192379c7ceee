package app.obroria.ui

import android.Manifest
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import app.obroria.Devices.await
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starring, selecting and deleting for me, retrying a failed message, the call button; chat info: favourites, block, unblock, delete. */
@RunWith(RobolectricTestRunner::class)
class ChatInfoTest : UiTest() {
    // One activity per class: Robolectric keeps a finished test's Compose root registered.
    @Test fun `star, delete for me, retry, call, and the contact's favourites, block and deletion`() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        val (a, bob, conv) = aliceAndBob()
        tap("Bob")
        waitFor(hasTestTag("chat_input"))

        // a message starred from its "More" actions is a favourite
        runBlocking { bob.sendMessage(conv, "keep this", null, 0); bob.sendMessage(conv, "drop one", null, 0); bob.sendMessage(conv, "drop two", null, 0) }
        shows("drop two")
        longPress("keep this")
        icon("More"); tap("Add to favourites")
        await(a.favorites) { l -> l.any { it.body == "keep this" } }

        // two selected messages deleted for me only
        longPress("drop one")
        rule.onAllNodesWithText("drop two").onFirst().performClick()
        icon("Delete"); tap("Delete for me")
        await(a.messages(conv)) { l -> l.none { it.body?.startsWith("drop") == true } }

        // refused while bob blocks alice, sent again from the failed bubble
        runBlocking { bob.setBlocked("alice", true) }
        rule.onNodeWithTag("chat_input").performTextReplacement("hello?")
        icon("Send")
        await(a.messages(conv)) { l -> l.any { it.body == "hello?" && it.status == "failed" } }
        runBlocking { bob.setBlocked("alice", false) }
        tap(hasContentDescription("Not sent. Tap to retry"))
        await(bob.messages(conv)) { l -> l.any { it.body == "hello?" } }

        // the call button rings bob
        icon("Call")
        await(bob.calls.ui) { it != null && it.incoming }
        a.calls.hangup()
        await(a.calls.ui) { it == null }

        // chat info: this chat's favourites, block and unblock
        tap(hasText("B") and hasText("Bob") and !hasText("keep this"))
        shows("Chat info")
        rule.onNode(hasText("Favourites") and hasClickAction()).performScrollTo().performClick()
        shows("keep this"); icon("Close")
        tap("Block contact")
        await(a.contactOrg) { "bob" in it.blocked }
        tap("Unblock contact")
        await(a.contactOrg) { "bob" !in it.blocked }

        // deleting the contact takes the chat off the list
        tap("Delete contact")
        rule.onAllNodes(hasText("Delete") and hasClickAction()).onLast().performClick()
        await(a.conversations) { l -> l.none { it.id == conv } }
        shows("Acme")
    }
}
