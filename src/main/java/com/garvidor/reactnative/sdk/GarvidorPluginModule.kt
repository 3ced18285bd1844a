package com.garvidor.reactnative.sdk

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/**
 * The native module GarvidorPluginPackage hands to React Native, registered as "GarvidorPlugin".
 */
class GarvidorPluginModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "GarvidorPlugin"
}
