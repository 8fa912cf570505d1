// Stand-in for Yandex MapKit's geographic point (see stubs/mapkit/com/yandex/mapkit/MapKit.kt).
package com.yandex.mapkit.geometry

data class Point(val latitude: Double, val longitude: Double)
