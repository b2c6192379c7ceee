package app.obroria.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import app.obroria.Devices.await
import app.obroria.MainActivity
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The vault, the gallery and the favourites screens, hosted in MainActivity after alice signs in. */
@RunWith(RobolectricTestRunner::class)
class VaultTest : UiTest() {
    private fun showsDesc(text: String) = rule.waitUntil(20_000) { rule.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty() }
    private fun field(label: String, text: String) = rule.onNodeWithText(label).performTextReplacement(text)
    private fun button(text: String) = rule.onNode(hasText(text) and hasClickAction()).performClick()
    /** From the list screen's menu. */
    private fun open(entry: String) {
        rule.waitUntil(20_000) { rule.onAllNodesWithContentDescription("More").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("More").performClick()
        button(entry)
    }
    private fun close() = rule.onNodeWithContentDescription("Close").performClick()

    @Test fun `vault password, notes, gallery to vault, sending from the vault and favourites`() {
        val (a, b, conv) = aliceAndBob()
        val convEntity = a.conversationsAll.value.first { it.id == conv }

        // a photo and a text from bob; alice downloads the photo as the chat would
        runBlocking { b.sendMedia(conv, photo(a), "look", 0) }
        val m = await(a.messages(conv).map { l -> l.filter { !it.mine && it.media != null } }) { it.isNotEmpty() }.single()
        a.downloadMedia(m)
        await(a.gallery) { l -> l.any { it.key == m.key } }
        runBlocking { b.sendMessage(conv, "star me please", null, 0) }
        val text = await(a.messages(conv).map { l -> l.filter { !it.mine && it.body == "star me please" } }) { it.isNotEmpty() }.single()

        // first time: a vault password is chosen
        open("Vault")
        shows("Choose a password for your vault")
        field("New vault password", "vault pw 1"); field("Repeat vault password", "vault pw 1")
        button("Set password")
        shows("Your vault is empty")
        close()

        // again: a wrong password is refused, the right one opens it
        open("Vault")
        shows("Enter your vault password")
        field("Vault password", "nope"); button("Open vault")
        shows("Wrong vault password")
        field("Vault password", "vault pw 1"); button("Open vault")
        shows("Your vault is empty")

        // a note: created, reopened and edited, reopened again
        rule.onNodeWithContentDescription("New note").performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size >= 2 }
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("Plans")
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement("first draft")
        button("Save")
        shows("Plans")
        val first = await(a.vaultItems) { it.size == 1 }.single()
        rule.onNodeWithText("Plans").performClick()
        shows("first draft")
        rule.onNodeWithText("first draft").performTextReplacement("second draft")
        button("Save")
        // the edit is stored as a new item, and the old one goes after it
        val edited = await(a.vaultItems) { l -> l.size == 1 && l[0].id != first.id }.single()
        assertEquals("second draft", runBlocking { a.vaultNoteText(edited) })
        shows("Plans")
        rule.onNodeWithText("Plans").performClick()
        shows("second draft")
        rule.onNodeWithContentDescription("Cancel").performClick()
        close()

        // the gallery: bob's photo goes into the vault
        open("Gallery")
        showsDesc("photo.png")
        rule.onNodeWithContentDescription("photo.png").performClick()
        button("Add to vault")
        await(a.vaultItems) { l -> l.any { it.name == "photo.png" && it.mime.startsWith("image/") } }
        close()

        // in the vault it shows as a thumbnail, and is sent to the chat with bob
        open("Vault")
        field("Vault password", "vault pw 1"); button("Open vault")
        showsDesc("photo.png")
        rule.onNode(hasContentDescription("photo.png") and hasClickAction()).performClick()
        button("Send to chats")
        shows(a.title(convEntity))
        rule.onNode(hasText(a.title(convEntity)) and hasClickAction()).performClick()
        button("Forward (1)")
        val arrived = await(b.messages(conv).map { l -> l.filter { !it.mine && it.media != null } }, 30_000) { it.isNotEmpty() }
        assertTrue(arrived.single().media!!.contains("photo.png"))
        close()

        // a starred message is in the favourites, and a tap opens its chat
        runBlocking { a.toggleFav(text) }
        open("Favourites")
        shows("star me please")
        rule.onNodeWithText("star me please").performClick()
        rule.waitUntil(20_000) { rule.onAllNodes(hasTestTag("chat_input")).fetchSemanticsNodes().isNotEmpty() }
    }
}
