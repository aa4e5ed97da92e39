// The launcher's script (see README): a JSON array of steps that does the JavaScript side's part
// through the Expo stand-in, and the host steps a device provides. Each result and each event is
// printed as one JSON line. Steps:
//   {"call": "Module.function", "args": [...]}        {"get": "Module.constantOrProperty"}
//   {"observe": "Module.event"}  {"unobserve": "Module.event"}
//   {"view": "ViewName", "id": "v", "tag": 7, "height": 400}   create a view, shown in the activity
//   {"props": "v", "set": {...}}     {"viewCall": "v.function", "args": [...]}   {"destroyView": "v"}
//   {"click": "text or description", "in": "v"}  {"longClick": ...}  {"type": "text", "in": "v"}
//   {"png": "v" or "activity" (the top window), "file": "target/x.png"}   {"texts": "v"} (the texts it shows)   {"wait": ms}
//   {"grant": "android.permission.X"}  {"deny": ...}   {"addContact": {"name", "phones", "emails", "photo": [w, h]}}
//   {"push": {data}}  {"token": "..."}                 delivered to the app's messaging service
//   {"notifications": true}   the notifications shown (services the app starts are started, as a device does)
//   {"audioMode": "inCommunication" or "normal"}      the audio mode the system gives the call
//   {"mediaRoom": "name", "do": "reconnecting", "reconnected" or a DisconnectReason}   the media
//     server's room: what it holds of this device (then what the server does to the room)
//   {"press": "notification title", "button": "Answer", "fullScreen" or "content"}   a notification's button (its
//     full-screen intent, or its body), as the user taps it; the activities it starts are launched as the system does
//   {"telecom": "call's display name", "do": "answer", "disconnect", "hold", "unhold", "mute", "unmute",
//     an endpoint name ("Speaker"), "refuseDisconnect" or "allowDisconnect"}   the system's call controls
//   {"doNotDisturb": "none", "alarms", "priority" or "all"}   the user changes Do Not Disturb
//   {"callControl": "start"} (its endpoint), "enroll" [account, device] (a registerVoice token),
//     "addCall" [account, device, name, number, direction?], "push" [callId] (delivered), "connection" [callId],
//     "setStatus" [callId, status, error?], "state"    the call-control server stand-in and what the far end does
// A call step with "async": true prints its result when it comes, and the script goes on meanwhile.
// A string "$result" or "$result.key" in args or props stands for the last call's result (or its key);
// "$event.name.key" for a key of the last event of that name.
import android.app.Activity
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.Service
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioManager
import android.os.Bundle
import android.os.Looper
import android.telecom.DisconnectCause
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.facebook.react.ReactApplication
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.rentetro.phone.host.CallControlServer
import com.rentetro.phone.host.ContactsProvider
import com.rentetro.phone.host.FcmRegistration
import com.rentetro.phone.host.ShadowFirebaseMessaging
import com.rentetro.phone.host.ShadowTelecomCalls
import expo.modules.ExpoModulesPackageList
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.CodedException
import io.livekit.android.events.DisconnectReason
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalTrackPublication
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

class Script(private val controller: ActivityController<out Activity>, private val out: (JSONObject) -> Unit) {
  private val app = RuntimeEnvironment.getApplication()
  private val activity: Activity get() = controller.get()
  val expo = AppContext((app as ReactApplication).reactHost?.currentReactContext ?: app)
  private val views = linkedMapOf<String, View>()
  private var last: Any? = null
  private val events = mutableMapOf<String, Any?>()
  private val host by lazy {
    LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
      .also { activity.addContentView(it, ViewGroup.LayoutParams(-1, -1)) }
  }

  init {
    ContactsProvider.install()
    FcmRegistration.install(app)
    // Installed as a debug build is, from a computer: no installing store.
    shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, null, null)
    // The media decoder: a WAV file plays for as long as its header says.
    ShadowMediaPlayer.setMediaInfoProvider { source -> wavMillis(source)?.let { ShadowMediaPlayer.MediaInfo(it, 0) } }
    expo.onEvent = { source, event, body ->
      events[event] = body
      val from = if (source is View) views.entries.firstOrNull { it.value === source }?.key else null
      out(JSONObject().put("event", event).put("from", from ?: source.javaClass.simpleName).put("body", json(body)))
    }
    expo.create(ExpoModulesPackageList.getModulesList())
    idle()
  }

  fun run(steps: JSONArray) = (0 until steps.length()).forEach { step(steps.getJSONObject(it)) }

  fun step(step: JSONObject) {
    val (kind, name) = step.keys().next().let { it to step.get(it) }
    val line = JSONObject().put(kind, name)
    try {
      when (kind) {
        "call", "viewCall" -> {
          val (target, function) = (name as String).split(".", limit = 2)
          val args = kotlin(step.optJSONArray("args") ?: JSONArray()) as List<Any?>
          var result: Pair<Any?, CodedException?>? = null
          if (step.optBoolean("async")) expo.call(target, function, args) { value, error -> out(answer(JSONObject().put(kind, name), value, error)) }
          else if (kind == "call") expo.call(target, function, args) { value, error -> result = value to error }
          else expo.callView(views.getValue(target), function, args) { value, error -> result = value to error }
          val deadline = System.currentTimeMillis() + 10_000
          while (!step.optBoolean("async") && result == null && System.currentTimeMillis() < deadline) idle(16)
          if (!step.optBoolean("async")) {
            val (value, error) = result ?: throw IllegalStateException("no answer in 10 s")
            last = value
            answer(line, value, error)
          }
        }
        "get" -> (name as String).split(".", limit = 2).let { (module, key) -> line.put("value", json(expo.get(module, key))) }
        "observe" -> (name as String).split(".", limit = 2).let { (module, event) -> expo.startObserving(module, event) }
        "unobserve" -> (name as String).split(".", limit = 2).let { (module, event) -> expo.stopObserving(module, event) }
        "view" -> {
          val view = expo.createView(name as String, activity)
          view.id = step.optInt("tag", View.generateViewId())
          val height = step.optInt("height", 0)
          host.addView(view, LinearLayout.LayoutParams(-1, if (height > 0) (height * activity.resources.displayMetrics.density).toInt() else 0, if (height > 0) 0f else 1f))
          views[step.getString("id")] = view
          line.put("nativeTag", view.id)
        }
        "props" -> views.getValue(name as String).let {
          expo.setProps(it, kotlin(step.getJSONObject("set")) as Map<String, Any?>)
          line.put("visible", it.visibility == View.VISIBLE)
        }
        "destroyView" -> views.remove(name as String)?.let { expo.destroyView(it); host.removeView(it) }
        "click", "longClick" -> line.put("on", press(name as String, kind == "longClick", step.optString("in")))
        "type" -> roots(step.optString("in")).firstNotNullOf { find(it) { v -> v is EditText && v.isShown } }.let {
          it.requestFocus()
          (it as EditText).setText(name as String)
        }
        "texts" -> line.put("texts", JSONArray(all(views.getValue(name as String)).filter { it is TextView && it.isShown && it.text.isNotEmpty() }.map { (it as TextView).text.toString() }))
        "png" -> {
          val view = if (name == "activity") roots("").first() else views.getValue(name as String)
          val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
          view.draw(Canvas(bitmap))
          File(step.getString("file")).apply { parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
          line.put("file", step.getString("file")).put("size", "${view.width}x${view.height}")
        }
        "wait" -> idle((name as Number).toLong())
        "notifications" -> line.put("shown", JSONArray(app.getSystemService(NotificationManager::class.java).activeNotifications.map {
          JSONObject().put("id", it.id).put("channel", it.notification.channelId).put("title", it.notification.extras.getCharSequence("android.title")?.toString())
            .put("actions", JSONArray(it.notification.actions.orEmpty().map { action -> action.title.toString() }))
        }))
        "grant", "deny" -> permission(name as String, kind == "grant")
        "addContact" -> line.put("id", "android:${addContact(name as JSONObject)}")
        "push" -> deliver((name as JSONObject).let { data -> data.keys().asSequence().associateWith(data::getString) }, null)
        "token" -> deliver(null, name as String)
        "callControl" -> {
          val args = (kotlin(step.optJSONArray("args") ?: JSONArray()) as List<*>).map { it as? String }
          last = when (name) {
            "start" -> callControl.start().also { endpoint = it }
            "enroll" -> callControl.enroll(endpoint, args[0]!!, args[1]!!)
            "addCall" -> callControl.addCall(args[0]!!, args[1]!!, args[2]!!, args[3]!!, args.getOrNull(4) ?: "incoming")
            // The call's push, delivered to the app as FCM delivers it.
            "push" -> callControl.push(args[0]!!).also { deliver(it, null) }
            "connection" -> kotlin(JSONObject(callControl.connection(args[0]!!).toString()))
            "setStatus" -> callControl.setStatus(args[0]!!, args[1]!!, args.getOrNull(2))
            else -> kotlin(JSONObject(callControl.state().toString()))
          }
          line.put("result", json(last))
        }
        "audioMode" -> app.getSystemService(AudioManager::class.java).mode =
          if (name == "inCommunication") AudioManager.MODE_IN_COMMUNICATION else AudioManager.MODE_NORMAL
        "mediaRoom" -> Room.connectedRooms.firstOrNull { it.name == name }.let { room ->
          line.put("connected", room != null)
          room?.let {
            line.put("identity", it.localParticipant.identity?.value).put("speakerMuted", it.lkObjects.audioDeviceModule.speakerMuted)
              .put("microphone", JSONArray(it.localParticipant.trackPublications.values.map { p -> (p as LocalTrackPublication).muted }))
              .put("dtmf", JSONArray(it.receivedDtmf))
          }
          when (val action = step.optString("do")) {
            "" -> Unit
            "reconnecting" -> room?.serverReconnecting()
            "reconnected" -> room?.serverReconnected()
            else -> room?.serverDisconnected(DisconnectReason.valueOf(action))
          }
        }
        "press" -> app.getSystemService(NotificationManager::class.java).activeNotifications.map { it.notification }
          .last { it.extras.getCharSequence("android.title")?.toString() == name }.let { shown ->
            when (val button = step.getString("button")) {
              // The system opens a full-screen intent while the phone is locked.
              "fullScreen" -> shown.fullScreenIntent.also { lock() }
              "content" -> shown.contentIntent
              else -> shown.actions.single { it.title.toString() == button }.actionIntent
            }.send()
            idle()
            line.put("launched", JSONArray(generateSequence { shadowOf(app).nextStartedActivity }.mapNotNull { intent ->
              val activityName = intent.component?.className ?: return@mapNotNull null
              if (activityName == activity.javaClass.name) controller.newIntent(intent)
              else Robolectric.buildActivity(Class.forName(activityName) as Class<Activity>, intent).setup()
              activityName.substringAfterLast('.')
            }.toList()))
          }
        "telecom" -> ShadowTelecomCalls.calls.single { it.attributes.displayName == name }.let { call ->
          when (val action = step.getString("do")) {
            "answer" -> call.systemAnswer()
            "disconnect" -> call.systemDisconnect(DisconnectCause(DisconnectCause.REMOTE))
            "hold" -> call.systemHold()
            "unhold" -> call.systemUnhold()
            "mute", "unmute" -> call.systemMute(action == "mute")
            "refuseDisconnect", "allowDisconnect" -> call.refuseDisconnect = action == "refuseDisconnect"
            else -> call.systemEndpoint(action)
          }
        }
        "doNotDisturb" -> app.getSystemService(NotificationManager::class.java).let { manager ->
          shadowOf(manager).setNotificationPolicyAccessGranted(true)
          manager.setInterruptionFilter(listOf("all", "priority", "none", "alarms").indexOf(name) + 1)
          app.sendBroadcast(Intent(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED).setPackage(app.packageName))
        }
        else -> throw IllegalArgumentException("unknown step $kind")
      }
    } catch (error: Exception) {
      line.put("error", JSONObject().put("code", (error as? CodedException)?.code ?: error.javaClass.simpleName).put("message", error.message))
    }
    out(line)
    idle()
  }

  private fun answer(line: JSONObject, value: Any?, error: CodedException?) =
    if (error == null) line.put("result", json(value)) else line.put("error", JSONObject().put("code", error.code).put("message", error.message))

  /** Runs the main looper's due work and [ms] of frames, and lets worker threads finish. */
  fun idle(ms: Long = 300) {
    startServices()
    repeat((ms / 16).toInt().coerceAtLeast(1)) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
      Thread.sleep(2)
    }
  }

  private val services = mutableMapOf<String, ServiceController<out Service>>()

  /** The call-control server stand-in on 127.0.0.1, once a callControl step starts it. */
  private val callControl by lazy { CallControlServer() }
  private var endpoint = ""

  /** A push (data) or a new token, delivered to the app's messaging service as FCM delivers it. */
  private fun deliver(data: Map<String, String>?, token: String?) {
    val service = app.packageManager.queryIntentServices(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)
      .firstOrNull() ?: throw IllegalStateException("no messaging service in the manifest")
    val messaging = Robolectric.setupService(Class.forName(service.serviceInfo.name) as Class<FirebaseMessagingService>)
    if (token != null) messaging.onNewToken(token.also { ShadowFirebaseMessaging.token = it })
    else messaging.onMessageReceived(RemoteMessage(Bundle().apply { data!!.forEach { (key, value) -> putString(key, value) } }))
  }

  /** Android starts each service the app asked for, and hands a later start to the running one. */
  private fun startServices() = generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
    val name = intent.component?.className ?: return@forEach
    services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }.withIntent(intent).startCommand(0, 1)
  }

  /** The phone locks, as it is while a call rings on its full-screen screen. */
  fun lock() = shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)

  /** A WAV file's length in ms (its data chunk's size over its byte rate), or null for what is not one. */
  private fun wavMillis(source: DataSource): Int? = runCatching {
    val path = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source) as String
    val wav = java.nio.ByteBuffer.wrap(File(path).readBytes()).order(java.nio.ByteOrder.LITTLE_ENDIAN)
    var at = 12
    var byteRate = 0
    while (at + 8 <= wav.limit()) {
      val (chunk, size) = String(ByteArray(4).also { wav.position(at); wav.get(it) }) to wav.getInt(at + 4)
      if (chunk == "fmt ") byteRate = wav.getInt(at + 16)
      if (chunk == "data") return@runCatching (size * 1000L / byteRate).toInt()
      if (size < 0) break
      at += 8 + size + (size and 1)
    }
    null
  }.getOrNull()

  /** The window roots, top window first, or only the view named [scope]. */
  private fun roots(scope: String): List<View> =
    if (scope.isNotEmpty()) listOf(views.getValue(scope)) else WindowManagerGlobal.getInstance().windowViews.reversed()

  private fun find(view: View, match: (View) -> Boolean): View? =
    if (match(view)) view else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it), match) } }

  /** Presses the shown view or Compose node with this text or description, as a finger does. */
  private fun press(text: String, long: Boolean, scope: String): String {
    for (root in roots(scope)) {
      var target = find(root) { it.isShown && ((it as? TextView)?.text?.toString() == text || it.contentDescription?.toString() == text) }
      while (target != null && !(if (long) target.isLongClickable else target.isClickable || target.hasOnClickListeners())) target = target.parent as? View
      if (target != null) {
        check(target.isEnabled && (long || target.isClickable)) { "$text is disabled" }
        if (long) target.performLongClick() else target.performClick()
        return target.javaClass.simpleName
      }
      val composed = all(root).filter { it is ViewRootForTest && it.isShown }.map { it as ViewRootForTest }
      val node = composed.firstNotNullOfOrNull { semantics(it.semanticsOwner.rootSemanticsNode, text) } ?: continue
      check(node.config.getOrNull(SemanticsProperties.Disabled) == null) { "$text is disabled" }
      node.config.getOrNull(if (long) SemanticsActions.OnLongClick else SemanticsActions.OnClick)?.action?.invoke()
        ?: throw IllegalStateException("$text takes no press")
      return "compose"
    }
    throw NoSuchElementException("nothing shows $text")
  }

  private fun all(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { all(group.getChildAt(it)) } } ?: emptyList())

  private fun semantics(node: SemanticsNode, text: String): SemanticsNode? =
    node.takeIf {
      it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(text) == true ||
        it.config.getOrNull(SemanticsProperties.Text)?.any { value -> value.text == text } == true
    } ?: node.children.firstNotNullOfOrNull { semantics(it, text) }

  private fun permission(name: String, granted: Boolean) {
    if (granted) shadowOf(app).grantPermissions(name) else shadowOf(app).denyPermissions(name)
    // A pending request is answered as the system dialog would, pausing the activity meanwhile.
    val request = shadowOf(activity).lastRequestedPermission ?: return
    if (name !in request.requestedPermissions) return
    controller.pause()
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
      request.requestedPermissions.map { activity.checkSelfPermission(it) }.toIntArray())
    controller.resume()
  }

  private fun addContact(contact: JSONObject): Long {
    val resolver = app.contentResolver
    val raw = resolver.insert(RawContacts.CONTENT_URI, ContentValues().apply {
      put(RawContacts.ACCOUNT_NAME, contact.optString("account"))
      put(RawContacts.ACCOUNT_TYPE, contact.optString("accountType"))
    })!!.lastPathSegment!!.toLong()
    fun data(mime: String, value: Any, type: Int? = null) = resolver.insert(Data.CONTENT_URI, ContentValues().apply {
      put(Data.RAW_CONTACT_ID, raw)
      put(Data.MIMETYPE, mime)
      if (value is ByteArray) put(Photo.PHOTO, value) else put(Data.DATA1, value.toString())
      type?.let { put(Phone.TYPE, it) }
    })
    data(StructuredName.CONTENT_ITEM_TYPE, contact.getString("name"))
    contact.optJSONArray("phones")?.let { phones -> (0 until phones.length()).forEach { data(Phone.CONTENT_ITEM_TYPE, phones.get(it), Phone.TYPE_MOBILE) } }
    contact.optJSONArray("emails")?.let { emails -> (0 until emails.length()).forEach { data(Email.CONTENT_ITEM_TYPE, emails.get(it)) } }
    contact.optJSONArray("photo")?.let { size ->
      val bitmap = Bitmap.createBitmap(size.getInt(0), size.getInt(1), Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3F7FBF.toInt()) }
      data(Photo.CONTENT_ITEM_TYPE, java.io.ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray())
    }
    return raw
  }

  /** A JSON value as JavaScript hands it to native code: maps, lists, and every number a Double. */
  private fun kotlin(value: Any?): Any? = when (value) {
    is JSONObject -> value.keys().asSequence().associateWith { kotlin(value.get(it)) }
    is JSONArray -> (0 until value.length()).map { kotlin(value.get(it)) }
    JSONObject.NULL -> null
    is Number -> value.toDouble()
    "\$result" -> last
    is String -> when {
      value.startsWith("\$result.") -> (last as Map<*, *>)[value.substringAfter('.')]
      value.startsWith("\$event.") -> value.split('.', limit = 3).let { (_, event, key) -> (events[event] as Map<*, *>)[key] }
      else -> value
    }
    else -> value
  }

  companion object {

    fun json(value: Any?): Any = when (value) {
      null, Unit -> JSONObject.NULL
      is Map<*, *> -> JSONObject().apply { value.forEach { (k, v) -> put(k.toString(), json(v)) } }
      is Iterable<*> -> JSONArray(value.map(::json))
      is Number, is Boolean, is String -> value
      else -> value.toString()
    }
  }
}
