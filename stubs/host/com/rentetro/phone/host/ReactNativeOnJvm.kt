// Host part (see README): what a device's native libraries give React Native, set up before the
// Application is created, for every Robolectric run (tests and the launcher). No JavaScript runs
// here: the React surface stays empty and JNI methods answer 0/false/null.
@file:OptIn(FrameworkAPI::class, UnstableReactNativeAPI::class)

package com.rentetro.phone.host

import com.facebook.jni.HybridData
import com.facebook.react.bridge.RuntimeExecutor
import com.facebook.react.bridge.RuntimeScheduler
import com.facebook.react.common.annotations.FrameworkAPI
import com.facebook.react.common.annotations.UnstableReactNativeAPI
import com.facebook.react.defaults.DefaultTurboModuleManagerDelegate
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import com.facebook.react.runtime.cxxreactpackage.CxxReactPackage
import com.facebook.react.runtime.hermes.HermesInstance
import com.facebook.react.turbomodule.core.CallInvokerHolderImpl
import com.facebook.react.turbomodule.core.NativeMethodCallInvokerHolderImpl
import com.facebook.soloader.NativeLoaderToSoLoaderDelegate
import com.facebook.soloader.SoLoader
import com.facebook.soloader.nativeloader.NativeLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.shadows.ShadowChoreographer

/** Registered in META-INF/services; runs before each Application is created. */
class ReactNativeOnJvm : TestEnvironmentLifecyclePlugin {
  override fun onSetupApplicationState() {
    SoLoader.setInTestMode()
    ReactNativeFeatureFlagsForTests.setUp()
    NativeLoader.initIfUninitialized(NativeLoaderToSoLoaderDelegate())
    // Frames run only when the clock is advanced (idleFor); else Fabric's frame callback re-posts
    // itself for ever.
    ShadowChoreographer.setPaused(true)
  }
}

private inline fun <reified T> empty(): T =
  T::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()

@Implements(HermesInstance::class)
class ShadowHermesInstance {
  companion object {
    @JvmStatic @Implementation
    protected fun initHybrid(allocInYoungGeneration: Boolean): HybridData = HybridData()
  }
}

@Implements(DefaultTurboModuleManagerDelegate::class)
class ShadowDefaultTurboModuleManagerDelegate {
  companion object {
    @JvmStatic @Implementation
    fun initHybrid(cxxReactPackages: List<CxxReactPackage>): HybridData = HybridData()
  }
}

/** Each of these feeds a parameter that rejects null. */
@Implements(className = "com.facebook.react.runtime.ReactInstance")
class ShadowReactInstance {
  @Implementation protected fun getUnbufferedRuntimeExecutor(): RuntimeExecutor = empty()

  @Implementation fun getBufferedRuntimeExecutor(): RuntimeExecutor = empty()

  @Implementation protected fun getRuntimeScheduler(): RuntimeScheduler = empty()

  @Implementation fun getJSCallInvokerHolder(): CallInvokerHolderImpl = empty()

  @Implementation protected fun getNativeMethodCallInvokerHolder(): NativeMethodCallInvokerHolderImpl = empty()
}

/** The dimensions event goes to JavaScript, which doesn't run here; its native map can't be compared on a JVM. */
@Implements(className = "com.facebook.react.modules.deviceinfo.DeviceInfoModule")
class ShadowDeviceInfoModule {
  @Implementation fun emitUpdateDimensionsEvent() {}
}
