// Stand-in for Yandex MapKit's map object event (see stubs/mapkit/com/yandex/mapkit/MapKit.kt).
package com.yandex.mapkit.layers

open class ObjectEvent
