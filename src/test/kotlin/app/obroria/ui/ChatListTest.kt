package app.obroria.ui

import android.Manifest
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.swipeLeft
import app.obroria.Devices
import app.obroria.Devices.await
import app.obroria.Devices.ready
import app.obroria.MainActivity
import app.obroria.call.CallPhase
import app.obroria.net.ConnState
import app.obroria.stub.StubServer
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** The list screen through MainActivity: chats from other devices, invites, groups, filters, deletion and calls. */
@RunWith(RobolectricTestRunner::class)
// default width: a wider qualifier makes a dialog holding a text field never idle (Robolectric issue 8460)
@Config(qualifiers = "w320dp-h891dp")
class ChatListTest {
    companion object {
        @BeforeClass @JvmStatic fun device() = Devices.install()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var server: StubServer
    @Before fun start() { server = Devices.server(ring = 2) }
    @After fun stop() { Devices.shutdown(); server.stop() }

    private fun count(text: String, substring: Boolean = false) = rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().size
    private fun shows(text: String, substring: Boolean = false) = try { rule.waitUntil(20_000) { count(text, substring) > 0 } } catch (e: Throwable) {
        println("TREE " + rule.onAllNodes(androidx.compose.ui.test.isRoot()).printToString(100)); println("CONVS " + Devices.app.conversationsAll.value); throw e }
    private fun gone(text: String) = rule.waitUntil(20_000) { count(text) == 0 }
    private fun field(label: String, text: String) = rule.onNodeWithText(label).performTextReplacement(text)
    private fun button(text: String) = rule.onNode(hasText(text) and hasClickAction()).performClick()
    private fun icon(desc: String) = rule.onNodeWithContentDescription(desc).performClick()
    private fun row(text: String) = rule.onNode(hasText(text) and hasClickAction())

    // One activity per class: Robolectric keeps a finished test's Compose root registered.
    @Test fun `the list shows, opens, accepts, groups, filters, deletes and calls back`() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        shows("Sign in")
        field("Username", "alice"); field("Password", "correct horse 1")
        button("Sign in")
        shows("Set your password")
        val alice = Devices.app
        alice.setLockTimeout(Long.MAX_VALUE) // the test outlasts the auto-lock
        runBlocking { alice.setupWork() }
        alice.completeSetup()
        shows("Permissions"); rule.onNode(hasText("Skip") and hasClickAction()).performScrollTo().performClick()
        shows("Acme")
        await(alice.conn) { it == ConnState.Online }

        // a conversation from another device, with its unread count
        val bob = ready(Devices.phone("bob"), "bob", "battery staple 2")
        val direct = await(bob.conversationsAll) { l -> l.any { it.peerUsername == "alice" } }.first { it.peerUsername == "alice" }.id
        runBlocking { bob.sendMessage(direct, "hello alice", null, 0); bob.sendMessage(direct, "are you there", null, 0) }
        shows("are you there")
        // the badge shows the stored unread count (at least the two messages)
        rule.waitUntil(20_000) {
            val n = alice.conversationsAll.value.first { it.id == direct }.unread
            n >= 2 && count("$n") > 0
        }

        // a search over messages (they match from their start) opens the chat; back to the list
        icon("Search")
        rule.onNode(hasSetTextAction()).performTextReplacement("are you")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)) // the search waits for typing to pause
        rule.waitUntil(20_000) { rule.onAllNodes(hasText("are you there") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        row("are you there").performClick()
        icon("Back")
        shows("Acme")

        // an incoming invite, accepted from its card
        val carol = ready(Devices.phone("carol"), "carol", "purple monkey 3")
        runBlocking { carol.openDirect("alice") }
        shows("Carol wants to chat with you")
        button("Accept")
        gone("Carol wants to chat with you")
        await(alice.conversationsAll) { l -> l.any { it.peerUsername == "carol" && it.dstate == "active" } }
        shows("Carol")

        // a new group from the member picker
        icon("More"); button("New group")
        field("Group name", "Team")
        row("@bob").performClick()
        button("Create group")
        await(alice.conversationsAll) { l -> l.any { it.kind == "group" && it.title == "Team" } }
        gone("@bob")
        shows("Team")

        // a contact group filters the list
        row("Bob").performTouchInput { longClick() }
        shows("1 selected")
        icon("Contact groups")
        shows("No contact groups yet")
        field("New group name", "Work")
        rule.onNode(hasAnyAncestor(isDialog()) and hasClickAction() and !hasSetTextAction() and !hasText("Close")).performClick()
        shows("Work")
        button("Close")
        button("Work")
        gone("Acme"); gone("Team")
        shows("Bob")
        button("All")
        shows("Acme")

        // swipe deletes one chat, multi-select another
        row("Acme").performTouchInput { swipeLeft() }
        gone("Acme")
        row("Team").performTouchInput { longClick() }
        shows("1 selected")
        icon("Delete")
        gone("Team")

        // a missed call shows in the calls tab, with its badge, and is called back
        bob.calls.start(direct, false)
        await(bob.calls.error) { it == "noanswer" }
        await(alice.missedCalls) { it == 1 } // the tab's badge; its icon's semantics are cleared by NavigationBarItem
        button("Calls")
        shows("Voice call", substring = true)
        await(alice.missedCalls) { it == 0 }
        rule.onNode(hasContentDescription("Voice call") and hasClickAction()).performClick()
        await(bob.calls.ui) { it?.phase == CallPhase.Ringing && it.incoming }
        alice.calls.hangup()
        await(alice.calls.ui) { it == null }

        // starting a chat by handle: an unknown one shows the error, a known one opens the chat
        button("Chats")
        icon("New chat")
        rule.onNode(hasSetTextAction()).performTextReplacement("nobody")
        button("Start chat")
        shows("Not found")
        rule.onNode(hasSetTextAction()).performTextReplacement("carol")
        button("Start chat")
        rule.waitUntil(20_000) { rule.onAllNodes(hasContentDescription("New chat")).fetchSemanticsNodes().isEmpty() }
    }
}
