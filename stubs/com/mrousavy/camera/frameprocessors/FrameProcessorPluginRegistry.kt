// Stand-in for react-native-vision-camera's frame-processor plugin registry (its Android code is
// not served here): plugins are registered under a name and created by that name.
package com.mrousavy.camera.frameprocessors

object FrameProcessorPluginRegistry {
    fun interface PluginInitializer {
        fun initializePlugin(proxy: VisionCameraProxy, options: Map<String, Any>?): FrameProcessorPlugin
    }

    private val plugins = HashMap<String, PluginInitializer>()

    @JvmStatic
    fun addFrameProcessorPlugin(name: String, pluginInitializer: PluginInitializer) {
        synchronized(plugins) { plugins[name] = pluginInitializer }
    }

    @JvmStatic
    fun getPlugin(name: String, proxy: VisionCameraProxy, options: Map<String, Any>?): FrameProcessorPlugin? =
        synchronized(plugins) { plugins[name] }?.initializePlugin(proxy, options)
}
