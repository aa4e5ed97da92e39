/*
 * Declares an Expo module, PhoneContactDirectory, that exports three protocol version constants,
 * two photo-cache functions and a native directory view. Most view props are handed to the view's
 * stage methods, with the row transport and token decoded first, and the view is finalized once
 * per prop batch. View-scoped async functions forward row uploads, releases and diagnostic
 * requests to one view instance, and destroying a view retires its row transport.
 */
package app.phone.nativebridge

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class PhoneContactDirectoryModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("PhoneContactDirectory")

    Constant("directoryProtocolVersion") { 2 }
    Constant("directoryRowTransportVersion") {
      2
    }
    // The input protocol is at version 3, while the other two versions are 2, so each must be
    // compared on its own.
    Constant("directoryInputProtocolVersion") { 3 }

    // Resolves a contact photo to a data URI; resolves null when no React
    // context is available.
    AsyncFunction("contactPhoto") { uri: String ->
      appContext.reactContext?.let { context ->
        PhoneContactPhotos.dataUri(context, uri)
      }
    }

    // Clears the cached contact photos.
    AsyncFunction<Unit>("clearContactPhotos") {
      PhoneContactPhotos.clear()
    }

    View(PhoneContactDirectoryView::class) {
      UseCSSProps()
      // The view can only dispatch events declared here to JavaScript.
      Events("onAction", "onRowTransportError", "onRowTransportReady")

      // Raw props are decoded before they are staged on the view.
      Prop<Any?>("rowTransport") { view, value -> view.stageRowTransport(DirectoryRawProp.decode(value)) }
      Prop<Any?>("rowToken") { view, value -> view.stageRowToken(DirectoryRawProp.decode(value)) }
      Prop<Boolean>("admitted") { view, value -> view.setAdmitted(value) }
      Prop<Map<String, Any?>?>("snapshot") { view, value ->
        view.stageSnapshot(value)
      }
      Prop<Map<String, Any?>?>("controls") { view, value ->
        view.stageControls(value)
      }
      // Called once after each prop batch.
      OnViewDidUpdateProps { view ->
        view.finishProps()
      }
      // Expo resolves the view argument from the calling component, so rows go to that single
      // instance.
      AsyncFunction("uploadRows") { view: PhoneContactDirectoryView, batch: Map<String, Any?> ->
        view.uploadRows(batch)
      }
      AsyncFunction("releaseRows") { view: PhoneContactDirectoryView, requestId: String ->
        view.releaseRows(requestId)
      }
      AsyncFunction("getDiagnostics") { view: PhoneContactDirectoryView ->
        view.getDiagnostics()
      }
      OnViewDestroys { view: PhoneContactDirectoryView ->
        view.retireRowTransport()
      }
      Prop<Boolean>("dark") { view, value ->
        view.setDark(value)
      }

      Prop<Map<String, Any?>?>("colors") { view, value ->
        view.setColors(value)
      }
    }
  }
}
