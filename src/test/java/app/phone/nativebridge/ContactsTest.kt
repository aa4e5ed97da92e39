/*
 * Drives the contacts directory, the contacts input and its fallback view inside a Robolectric
 * activity by feeding JSON steps to a Script and checking the JSON lines it prints. A directory
 * must be built before any click or text read: directory() creates the view, sets its transport
 * and controls, uploads rows through a view call and hands back the upload's receipt as the row
 * token. User actions, input changes and transport errors come back as event lines, which events()
 * reads. The accepted sequence and the activation epoch tie uploads and controls together, and the
 * tests check that older sequences are refused.
 */
package app.phone.nativebridge

import Script
import android.graphics.BitmapFactory
import android.util.Base64
import com.rentetro.phone.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The contacts modules' jobs, driven as the launcher drives them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class ContactsTest {
  /**
   * Holds only the lines printed since the last run(), because each run clears it first.
   */
  private val lines = mutableListOf<JSONObject>()
  private lateinit var script: Script

  @Before
  fun start() {
    // Each test gets a new activity, and the Script appends everything it prints to lines.
    script = Script(Robolectric.buildActivity(MainActivity::class.java).setup()) { lines += it }
  }

  /** Runs [steps] and returns the lines they print. A step's error fails the test unless it [expects] errors. */
  private fun run(vararg steps: String, expects: Boolean = false): List<JSONObject> {
    lines.clear()
    steps.forEach { script.step(JSONObject(it)) }
    // Copies the lines and then throws on the first one that carries an error, naming it, unless
    // the caller passed expects = true.
    return lines.toList().also { printed -> if (!expects) printed.firstOrNull { it.has("error") }?.let { throw AssertionError("step failed: $it") } }
  }

  /**
   * Returns the bodies of the events with this name; a line with no event field yields an empty
   * name and is dropped.
   */
  private fun List<JSONObject>.events(name: String) = filter { it.optString("event") == name }.map { it.getJSONObject("body") }

  /**
   * The result of the last printed line; this throws if the run printed nothing.
   */
  private fun List<JSONObject>.result() = last().opt("result")

  /**
   * Asks the view for its visible texts and returns them as strings, in display order.
   */
  private fun texts(view: String) = run("""{"texts": "$view"}""").last().getJSONArray("texts").let { t -> List(t.length()) { t.getString(it) } }

  /**
   * Builds personal-scope controls at protocol 2 under epoch e1; controlsSequence defaults to the
   * accepted sequence, and input is spliced in after the filters, so it must start with a comma.
   */
  private fun controls(sequence: Int, controlsSequence: Int = sequence, input: String = "", filters: String = """{"id": "follow-up", "label": "Follow-up"}, {"id": "group:family", "label": "Family"}""") =
    """{"scope": "personal", "protocolVersion": 2, "activationEpoch": "e1", "acceptedSequence": $sequence, "controlsSequence": $controlsSequence,
      "displayReady": true, "ready": true, "importAvailable": true, "duplicateCount": 2, "emptyMessage": "None yet", "legacyNames": ["Zoë Adams"],
      "filters": [$filters] $input}"""

  /**
   * Five rows under the given accepted sequence: c1 and c5 are favorites in the family group, c2
   * and c4 are marked for follow-up, and c3 has neither.
   */
  private fun upload(sequence: Int) =
    """{"viewCall": "dir.uploadRows", "args": [{"protocolVersion": 2, "scope": "personal", "activationEpoch": "e1", "acceptedSequence": $sequence, "rows": [
      {"id": "c1", "name": "Ann Lee", "detail": "+1 555 0100", "favorite": true, "groupIds": ["family"], "searchText": "ann lee"},
      {"id": "c2", "name": "Émile Zola", "hasFollowUp": true, "searchText": "émile zola"},
      {"id": "c3", "name": "bob Stone", "searchText": "bob stone"},
      {"id": "c4", "name": "+1 555 0199", "hasFollowUp": true, "searchText": "+1 555 0199"},
      {"id": "c5", "name": "Zoë Adams", "favorite": true, "groupIds": ["family"], "searchText": "zoë adams"}]}]}"""

  /** A directory showing the five rows; returns what that printed. */
  private fun directory(): List<JSONObject> =
    run(
      """{"view": "PhoneContactDirectoryView", "id": "dir", "tag": 21}""",
      """{"props": "dir", "set": {"rowTransport": {"version": 2}, "admitted": true, "dark": false, "colors": {}, "controls": ${controls(1)}}}""",
      upload(1),
      """{"props": "dir", "set": {"rowToken": "${'$'}result"}}""",
    )

  /**
   * Owner fields used both in the input's props and in the input state later handed to a directory
   * or fallback, so both name the same input.
   */
  private val owner = """"inputTicket": "in-1", "inputGeneration": 1, "rendererTicket": "r-1", "scope": "personal""""

  private fun input() =
    run(
      """{"view": "PhoneContactsInputView", "id": "input", "tag": 31, "height": 130}""",
      """{"props": "input", "set": {"owner": {$owner}, "enabled": true, "contactCount": 5, "dark": false, "colors": {}}}""",
    )

  @Test
  fun contactPhotoNeedsAPhotoAndReadContacts() {
    // The first contact gets a 720×960 photo and the second gets none.
    run("""{"addContact": {"name": "Carla Diaz", "photo": [720, 960]}}""", """{"addContact": {"name": "Dan Moss"}}""")
    val photo = """{"call": "PhoneContactDirectory.contactPhoto", "args": ["android:1"]}"""
    // Before READ_CONTACTS is granted, the call yields null even for the contact that has a photo.
    assertEquals(JSONObject.NULL, run(photo).result())
    run("""{"grant": "android.permission.READ_CONTACTS"}""")
    val uri = run(photo).result() as String
    assertTrue(uri.startsWith("data:image/png;base64,"))
    val bytes = Base64.decode(uri.substringAfter(','), Base64.DEFAULT)
    // Downsampled by a power of two while the short side stays at 160 px or more.
    assertEquals(180, BitmapFactory.decodeByteArray(bytes, 0, bytes.size).width)
    // The contact added without a photo yields null even with the permission granted.
    assertEquals(JSONObject.NULL, run("""{"call": "PhoneContactDirectory.contactPhoto", "args": ["android:2"]}""").result())
    assertEquals(JSONObject.NULL, run("""{"call": "PhoneContactDirectory.clearContactPhotos"}""").result())
  }

  @Test
  fun directoryListsSectionsAndSendsActions() {
    val shown = directory()
    // The transport reports that it is ready, along with the view's own tag, 21.
    assertEquals(21, shown.events("onRowTransportReady").single().getInt("nativeTag"))
    // The upload's result is the receipt that directory() then sets as rowToken; it reports the
    // five rows.
    val receipt = shown.first { it.has("viewCall") }.getJSONObject("result")
    assertEquals(5, receipt.getInt("rowCount"))
    // Only one-letter texts are section headers: the lowercase name still files under B, the
    // accented initial gets its own section after B, and the name that starts with + falls into #,
    // which comes last.
    assertEquals(listOf("A", "B", "É", "Z", "#"), texts("dir").filter { it.length == 1 })
    val select = run("""{"click": "Ann Lee", "in": "dir"}""").events("onAction").single()
    // A row click sends select with the row id, together with the epoch and accepted sequence of
    // the controls in force.
    assertEquals("select c1 e1 1", "${select["action"]} ${select["id"]} ${select["activationEpoch"]} ${select["acceptedSequence"]}")
    // The import item lives in the More options menu, so that click has no "in".
    val actions = run(
      """{"click": "New contact", "in": "dir"}""",
      """{"click": "More options", "in": "dir"}""",
      """{"click": "Import device contacts"}""",
      """{"click": "Restore these favorites", "in": "dir"}""",
    ).events("onAction")
    // Four clicks produce three actions, because opening the menu sends none.
    assertEquals(listOf("new", "import", "restore"), actions.map { it["action"] })
    // Each action carries the controlsSequence of controls(1).
    assertTrue(actions.all { it.getInt("controlsSequence") == 1 })
    val diagnostics = run("""{"viewCall": "dir.getDiagnostics"}""").result() as JSONObject
    assertTrue(diagnostics.getBoolean("contentReady") && diagnostics.getBoolean("actionReady"))
  }

  @Test
  fun directoryFiltersByChipAndFoldedQuery() {
    directory()
    // Runs the steps, then keeps only the row names, dropping headers and chips.
    fun names(vararg steps: String) = run(*steps).let { texts("dir").filter { it in setOf("Ann Lee", "Émile Zola", "bob Stone", "+1 555 0199", "Zoë Adams") } }
    // Favorites leaves c1 and c5.
    assertEquals(listOf("Ann Lee", "Zoë Adams"), names("""{"click": "Favorites", "in": "dir"}"""))
    // Follow-up leaves c2 and c4.
    assertEquals(listOf("Émile Zola", "+1 555 0199"), names("""{"click": "Follow-up", "in": "dir"}"""))
    assertEquals(listOf("Ann Lee", "Zoë Adams"), names("""{"click": "Family", "in": "dir"}"""))
    // Controls that no longer offer the chosen group fall back to all contacts, with the chips.
    assertEquals(5, names("""{"props": "dir", "set": {"controls": ${controls(1, 2, filters = """{"id": "follow-up", "label": "Follow-up"}""")}}}""").size)
    // The query is matched without regard to case or accents: EMILE finds the row whose name
    // starts with É.
    assertEquals(listOf("Émile Zola"), names("""{"click": "All", "in": "dir"}""", """{"type": "EMILE", "in": "dir"}"""))
    run("""{"type": "nobody", "in": "dir"}""")
    // A query that matches nothing shows the no-match text, not the controls' emptyMessage.
    assertTrue("No matching contacts" in texts("dir"))
  }

  @Test
  fun unknownReceiptsAndStaleRevisionsAreRefused() {
    val receipt = directory().first { it.has("viewCall") }.getJSONObject("result")
    // A copy of the real receipt with only its token changed.
    val unknown = JSONObject(receipt.toString()).put("token", "00000000-0000-4000-8000-000000000000")
    // An unknown token raises onRowTransportError, and the list shows no rows.
    assertEquals("row-token-unavailable", run("""{"props": "dir", "set": {"rowToken": $unknown}}""").events("onRowTransportError").single()["code"])
    assertFalse("Ann Lee" in texts("dir"))
    // Setting the genuine receipt afterwards still loads the rows.
    run("""{"props": "dir", "set": {"rowToken": $receipt}}""")
    assertTrue("Ann Lee" in texts("dir"))
    // An upload under sequence 0 after sequence 1 was accepted is refused; expects = true keeps
    // that error from failing the run.
    assertEquals("Stale Contacts upload context", run(upload(0), expects = true).last().getJSONObject("error")["message"])
    // Controls of an older revision are refused: the committed revision stays, its content hidden
    // until current controls come again.
    run("""{"props": "dir", "set": {"controls": ${controls(0)}}}""")
    val diagnostics = run("""{"viewCall": "dir.getDiagnostics"}""").result() as JSONObject
    // The diagnostics show accepted sequence 1 and 5 rows still held, with the content hidden.
    assertEquals("1 5 true", "${diagnostics["acceptedSequence"]} ${diagnostics["rowCount"]} ${diagnostics["contentHidden"]}")
    run("""{"props": "dir", "set": {"controls": ${controls(1)}}}""")
    assertTrue("Ann Lee" in texts("dir"))
  }

  @Test
  fun inputSendsItsStateAndRoutesItsMenu() {
    // Types into the input and then picks its Favorites chip; the lines printed by input() are
    // kept, so its events count too.
    val typed = input() + run("""{"type": "ann", "in": "input"}""", """{"click": "Favorites", "in": "input"}""")
    val last = typed.events("onInput").last()
    // The last onInput carries the owner fields, the view's tag 31, the query and the chosen
    // filter.
    assertEquals("in-1 1 r-1 31 ann favorites", listOf("inputTicket", "inputGeneration", "rendererTicket", "nativeTag", "query", "filter").joinToString(" ") { "${last[it]}" })
    // eventSequence starts at 1 and rises by one with each onInput event, so the last one equals
    // the count.
    assertEquals(typed.events("onInput").size, last.getInt("eventSequence"))
    // With no directory observing it, the menu is the fallback's; a disabled item is not taken.
    val fallback = run(
      """{"call": "PhoneContactsInput.setFallbackState", "args": [{"menu": [{"id": "import", "title": "Import", "enabled": true}, {"id": "duplicates", "title": "Merge", "enabled": false}]}]}""",
      """{"click": "More options", "in": "input"}""", """{"click": "Import"}""",
    ) + run("""{"click": "More options", "in": "input"}""", """{"click": "Merge"}""", expects = true)
    // A disabled menu item is refused with an error instead of an action.
    assertEquals("Merge is disabled", fallback.last().getJSONObject("error")["message"])
    // Only the enabled item reached onFallbackAction.
    assertEquals(listOf("import"), fallback.events("onFallbackAction").map { it["action"] })
    // A directory that takes this input gets its menu actions, and searches what it shows.
    directory()
    // The input state is the third positional argument of controls(), after a controlsSequence of
    // 2.
    val routed = run(
      """{"props": "dir", "set": {"controls": ${controls(1, 2, """, "input": {$owner, "nativeTag": 31, "eventSequence": 1, "query": "", "favoritesOnly": false}""")}}}""",
      """{"click": "More options", "in": "input"}""", """{"click": "Import device contacts"}""",
    )
    assertEquals("import", routed.events("onAction").single()["action"])
    // The list follows the text typed into the input rather than the empty query handed in the
    // controls: the row that matches "ann" stays and the other favorite does not.
    assertEquals(listOf("Ann Lee"), texts("dir").filter { it in setOf("Ann Lee", "Zoë Adams") })
  }

  @Test
  fun fallbackReportsAnInputItDoesNotRenderOnce() {
    input()
    // The input has typed "zo" before the fallback view, 1 px high, is created.
    run("""{"type": "zo", "in": "input"}""", """{"view": "PhoneContactsInputFallback", "id": "fallback", "tag": 41, "height": 1}""")
    fun stage(sequence: Int, query: String) =
      run("""{"props": "fallback", "set": {"input": {$owner, "nativeTag": 31, "eventSequence": $sequence, "query": "$query", "favoritesOnly": false}}}""")
    // Sequence 1 with an empty query lags behind the input's typed "zo".
    val stale = stage(1, "")
    // While it lags, the fallback is visible and reports the input's current query.
    assertTrue(stale.last().getBoolean("visible"))
    assertEquals("zo", stale.events("onInput").single()["query"])
    // At sequence 2 with the matching query, the fallback hides itself and reports nothing.
    val rendered = stage(2, "zo")
    assertFalse(rendered.last().getBoolean("visible"))
    assertTrue(rendered.events("onInput").isEmpty())
    // Staging the stale state again reports nothing, because an input is reported only once.
    assertNull(stage(1, "").events("onInput").singleOrNull())
  }
}
