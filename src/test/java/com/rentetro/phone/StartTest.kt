/*
 * Robolectric smoke tests of the app's start. The application that the runner creates must have
 * registered the bundled font families with React Native's font manager, set up the new
 * architecture and a React host, and let the Expo lifecycle install the phone layer's action
 * handler. The activity tests build MainActivity through its lifecycle. They check that it resumes
 * with the main component and hands itself to the splash screen, that an answer intent's action
 * extra is gone both at launch and after onNewIntent, and that back press finishes it.
 */
package com.rentetro.phone

import android.graphics.Typeface
import androidx.lifecycle.Lifecycle
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.common.assets.ReactFontManager
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.callkittelecom.conversations.ConversationActions
import expo.modules.callkittelecom.conversations.ConversationNotificationIntents
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * RobolectricTestRunner creates the application from the manifest for each test, so every test
 * starts from a fresh MainApplication.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {
  @Test
  fun applicationRegistersFontsAndLoadsReactNative() {
    // The cast holds because the manifest names MainApplication, so Robolectric instantiates that
    // class as the test application.
    val app = RuntimeEnvironment.getApplication() as MainApplication
    // Each family, the bare name included, must resolve to a NORMAL typeface from the app's
    // assets; the family name is the failure message.
    for (family in listOf("GoogleSansFlex", "GoogleSansFlex-Regular", "GoogleSansFlex-Medium",
        "GoogleSansFlex-SemiBold", "GoogleSansFlex-Bold")) {
      assertNotNull(family, ReactFontManager.getInstance().getTypeface(family, Typeface.NORMAL, app.assets))
    }
    // The release level and Fabric flag are static state on the entry point, so they show what the
    // application's start configured.
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertTrue(DefaultNewArchitectureEntryPoint.fabricEnabled)
    assertNotNull(app.reactHost)
    // Expo's application lifecycle reached PhoneV2Package, which installs the phone layer.
    assertNotNull(ConversationActions.handler)
  }

  @Test
  fun mainActivityResumesWithMainComponent() {
    // setup() drives create, start, post-create, resume and visible, so the activity is fully
    // resumed before the checks.
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity = controller.get()
    assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
    assertEquals("main", activity.reactActivityDelegate.mainComponentName)
    // This checks identity rather than equality: the splash screen manager must hold this very
    // activity instance.
    assertSame(activity, SplashScreenManager.activity)
  }

  @Test
  fun packagesHearTheActivityOnCreateAndOnNewIntent() {
    val app = RuntimeEnvironment.getApplication()
    // This is the Intent that a notification's answer PendingIntent would launch, read back from
    // its Robolectric shadow.
    fun answerIntent(id: String) =
      shadowOf(ConversationNotificationIntents.activity(app, id, answer = true)).savedIntent
    // ExpoCallKitTelecomPackage's listener claims an answer intent once and clears its extras.
    val activity = Robolectric.buildActivity(MainActivity::class.java, answerIntent("c1")).setup().get()
    assertNull(activity.intent.getStringExtra(ConversationNotificationIntents.EXTRA_ACTION))
    // A fresh intent for a second conversation checks the same listener path for an activity that
    // is already running.
    val next = answerIntent("c2")
    activity.onNewIntent(next)
    assertNull(next.getStringExtra(ConversationNotificationIntents.EXTRA_ACTION))
  }

  @Test
  fun backPressTakesTheDefaultBehaviour() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // The default path is expected to finish the activity rather than leave it running.
    activity.invokeDefaultOnBackPressed()
    assertTrue(activity.isFinishing)
  }
}
