package app.obroria.ui

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import app.obroria.Devices.await
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The chat screen with a second device: send and receive, a file, a photo, delete, forward, safety, block. */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest : UiTest() {
    // a bubble merges what it holds: its image and buttons (and the viewer's tag) are in the unmerged tree
    private fun iconOf(desc: String) { waitFor(hasContentDescription(desc), unmerged = true); rule.onAllNodes(hasContentDescription(desc), useUnmergedTree = true).onFirst().performClick() }

    // One activity per class: Robolectric keeps a finished test's Compose root registered.
    @Test fun `send and receive, a photo in the viewer, delete for everyone`() {
        val (a, bob, conv) = aliceAndBob()
        val group = await(a.conversationsAll) { l -> l.any { it.kind == "group" } }.first { it.kind == "group" }.id

        // open the chat with bob from the list
        shows("Bob")
        rule.onAllNodesWithText("Bob").onFirst().performClick()
        waitFor(hasTestTag("chat_input"))

        // alice writes, bob reads; bob answers, alice sees it
        rule.onNodeWithTag("chat_input").performTextReplacement("hello bob")
        icon("Send")
        await(bob.messages(conv)) { l -> l.any { !it.mine && it.body == "hello bob" } }
        runBlocking { bob.sendMessage(conv, "hi alice", null, 0) }
        shows("hi alice")

        // a file from the system picker reaches bob
        val notes = FileProvider.getUriForFile(a.context, "app.obroria.files", File(a.context.cacheDir, "media/notes.txt").apply { parentFile!!.mkdirs(); writeText("some notes") })
        icon("Attach"); tap("Photo or file")
        shadowOf(rule.activity).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(notes)) }
        await(bob.messages(conv)) { l -> l.any { !it.mine && it.media?.contains("notes.txt") == true } }

        // a photo from bob: downloaded on tap, then opened in the viewer
        runBlocking { bob.sendMedia(conv, photo(a), "look at this", 0) }
        shows("look at this")
        iconOf("Download")
        waitFor(hasTestTag("bubble_image"), unmerged = true)
        rule.onNode(hasTestTag("bubble_image"), useUnmergedTree = true).performClick()
        waitFor(hasTestTag("media_viewer"), unmerged = true)
        icon("Close")
        rule.waitUntil(5_000) { !exists(hasTestTag("media_viewer"), unmerged = true) }

        // delete for everyone: a tombstone here and on bob's phone
        await(a.messages(conv)) { l -> l.any { it.mine && it.body == "hello bob" && it.serverId != null } }
        longPress("hello bob")
        icon("Delete")
        tap("Delete for everyone")
        shows("This message was deleted")
        await(bob.messages(conv)) { l -> l.any { !it.mine && it.dstate == "burn" && it.body == null } }

        // bob's answer forwarded to the group
        longPress("hi alice")
        icon("Forward")
        tap("Acme")
        tap("Forward (1)")
        await(a.messages(group)) { l -> l.any { it.mine && it.body == "hi alice" } }

        // the safety number is the one bob's phone computes for alice
        icon("More options"); tap("Safety number")
        val number = runBlocking { bob.safetyInfo(a.myId!!).current!!.grouped }
        assertEquals(number, runBlocking { a.safetyInfo(bob.myId!!).current!!.grouped })
        shows(number)
        tap("Close")

        // blocked: bob's messages are refused
        icon("More options"); tap("Block")
        await(a.contactOrg) { "bob" in it.blocked }
        runBlocking { bob.sendMessage(conv, "still there?", null, 0) }
        await(bob.messages(conv)) { l -> l.any { it.body == "still there?" && it.status == "failed" } }
    }
}
