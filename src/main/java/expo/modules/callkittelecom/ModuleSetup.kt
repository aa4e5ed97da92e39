package expo.modules.callkittelecom

import android.content.Context
import android.content.pm.PackageManager
import com.google.firebase.messaging.FirebaseMessaging
import expo.modules.callkittelecom.conversations.ConversationEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ModuleSetup(private val module: ExpoCallKitTelecomModule, private val context: Context) {
  suspend fun run(scope: CoroutineScope) {
    module.engine.bind(module.owner) { name, body -> module.sendEvent(name, body) }
    module.epoch = module.engine.actions.epoch
    // metaData is null when the manifest declares none, leaving acceptUnhandled false.
    val metadata = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
    // getInstance throws when Firebase is not initialized, so runCatching lets setup continue
    // without a push token; updates launch on engine jobs.
    runCatching { FirebaseMessaging.getInstance().getToken().addOnSuccessListener { token -> module.engine.jobs.launch { module.engine.updatePushToken(token) } } }
    // The app manifest decides whether unhandled call actions are treated as accepted
    module.engine.actions.acceptUnhandled = metadata?.getString("ExpoCallKitTelecomUnhandledAction") == "accept"
  }
}

/** The engine's side of the module's creation: the module becomes the bridge owner. */
internal suspend fun ConversationEngine.onReactContextReady(module: ExpoCallKitTelecomModule, context: Context) =
  ModuleSetup(module, context).run(jobs)
