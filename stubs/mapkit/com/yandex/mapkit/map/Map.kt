// Stand-in for Yandex MapKit's map (see stubs/mapkit/com/yandex/mapkit/MapKit.kt): it keeps the
// camera position that move sets, at once, and draws nothing.
package com.yandex.mapkit.map

import com.yandex.mapkit.Animation
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.user_location.UserLocationLayer

data class CameraPosition(val target: Point, val zoom: Float, val azimuth: Float, val tilt: Float)

class Map {
    var cameraPosition = CameraPosition(Point(0.0, 0.0), 1.0f, 0.0f, 0.0f)
        private set

    /**
     * The animation is ignored and the callback runs synchronously; MapKit animates over the
     * duration, then calls back.
     */
    fun move(position: CameraPosition, animation: Animation, callback: CameraCallback?) {
        cameraPosition = position
        callback?.onMoveFinished(true)
    }

    fun interface CameraCallback {
        fun onMoveFinished(completed: Boolean)
    }
}

class MapWindow(val map: Map) {
    var userLocationLayer: UserLocationLayer? = null
        internal set
}

class PlacemarkMapObject(val geometry: Point)
