/*
 * STAND-IN for the Godot engine's native side, which can't load here: Robolectric shadows of the
 * plugin's native registration and signal emission, and of the engine's render thread (which runs
 * the action at once). Emitted signals are kept in [ShadowGodotPlugin.signals] for the host to read.
 * A test or the example turns it on with @Config(shadows = [ShadowGodotPlugin::class, ShadowGodot::class]).
 */
package com.torvazo.pushhub.stubs

import java.util.concurrent.CopyOnWriteArrayList
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GodotPlugin::class)
class ShadowGodotPlugin {
    /** One emitted signal: its name and arguments. */
    data class Signal(val plugin: String, val name: String, val args: List<Any?>)

    companion object {
        val signals = CopyOnWriteArrayList<Signal>()
        val registered = CopyOnWriteArrayList<String>()

        @JvmStatic @Implementation
        protected fun nativeRegisterSingleton(name: String, singleton: Any): Boolean = registered.add(name)

        @JvmStatic @Implementation
        protected fun nativeRegisterMethod(singleton: String, name: String, returnType: String, paramTypes: Array<String>) {
            registered.add("$singleton.$name")
        }

        @JvmStatic @Implementation
        protected fun nativeRegisterSignal(plugin: String, name: String, paramTypes: Array<String>) {
            registered.add("$plugin:$name")
        }

        @JvmStatic @Implementation
        protected fun nativeEmitSignal(plugin: String, name: String, args: Array<Any?>) {
            signals.add(Signal(plugin, name, args.toList()))
        }
    }
}

@Implements(Godot::class)
class ShadowGodot {
    @Implementation
    fun runOnRenderThread(action: Runnable) = action.run()
}
