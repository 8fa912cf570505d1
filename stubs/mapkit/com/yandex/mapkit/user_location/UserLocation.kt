// Stand-in for Yandex MapKit's user-location layer (see stubs/mapkit/com/yandex/mapkit/MapKit.kt).
// No device feeds it: a caller hands it a location with feedLocation.
package com.yandex.mapkit.user_location

import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.layers.ObjectEvent
import com.yandex.mapkit.map.PlacemarkMapObject

interface UserLocationObjectListener {
    fun onObjectAdded(userLocationView: UserLocationView)
    fun onObjectRemoved(userLocationView: UserLocationView)
    fun onObjectUpdated(userLocationView: UserLocationView, event: ObjectEvent)
}

/**
 * Has no accuracy circle, unlike MapKit's; feedLocation makes the arrow and pin one placemark.
 */
class UserLocationView(val arrow: PlacemarkMapObject?, val pin: PlacemarkMapObject?)

class UserLocationLayer {
    var isVisible = false
    private var listener: UserLocationObjectListener? = null
    private var view: UserLocationView? = null

    fun setObjectListener(objectListener: UserLocationObjectListener?) {
        listener = objectListener
    }

    // In place of the device: a visible layer shows the location and tells its listener.
    fun feedLocation(location: Point) {
        if (!isVisible) return
        val added = view == null
        val placemark = PlacemarkMapObject(location)
        val current = UserLocationView(placemark, placemark)
        view = current
        if (added) listener?.onObjectAdded(current)
        listener?.onObjectUpdated(current, ObjectEvent())
    }
}
