// Stand-in for Yandex MapKit, which the registry does not serve (a native map renderer and location
// device): only the members the app calls. It draws no tiles and reads no device location.
package com.yandex.mapkit

import android.content.Context
import com.yandex.mapkit.map.MapWindow
import com.yandex.mapkit.user_location.UserLocationLayer

object MapKitFactory {
    private var apiKey: String? = null
    private var instance: MapKit? = null

    @JvmStatic
    fun setApiKey(key: String) {
        apiKey = key
    }

    @JvmStatic
    fun initialize(context: Context) {
        checkNotNull(apiKey) { "MapKitFactory.setApiKey must be called before initialize" }
        if (instance == null) instance = MapKit()
    }

    @JvmStatic
    fun getInstance(): MapKit = checkNotNull(instance) { "MapKitFactory.initialize was not called" }
}

class MapKit {
    // The layer is kept on its window, so a caller can feed it a location in place of the device.
    fun createUserLocationLayer(mapWindow: MapWindow): UserLocationLayer =
        UserLocationLayer().also { mapWindow.userLocationLayer = it }

    /**
     * Empty, as is onStop; MapKit's own onStart and onStop resume and suspend its work.
     */
    fun onStart() {}

    fun onStop() {}
}

class Animation(val type: Type, val duration: Float) {
    /**
     * MapKit's Animation.Type also has LINEAR.
     */
    enum class Type { SMOOTH }
}
