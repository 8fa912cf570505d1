// Stand-in for Yandex MapKit's map view (see stubs/mapkit/com/yandex/mapkit/MapKit.kt): a plain
// Android View holding one map window; it draws no tiles.
package com.yandex.mapkit.mapview

import android.content.Context
import android.view.View
import com.yandex.mapkit.map.Map
import com.yandex.mapkit.map.MapWindow

class MapView(context: Context) : View(context) {
    val mapWindow = MapWindow(Map())
    val map: Map get() = mapWindow.map

    /**
     * Empty; MapKit's MapView starts rendering here.
     */
    fun onStart() {}

    fun onStop() {}
}
