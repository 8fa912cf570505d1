/*
 * Hosts the map screen. It restores the saved sign-in state, opens a WebSocketManager connection
 * for a signed-in phone, builds a MapView and passes several Compose state holders to MainContent.
 * At startup the camera goes to a fixed default point. If location permission is granted, a user
 * location layer starts, and its listener stores the latest valid point in userLocation. A delayed
 * polling loop on the main-thread handler then moves the camera there once a point appears. Public
 * helpers let the UI zoom, recenter and ask the backend for an active order.
 */
package com.example.sovamyapp

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.core.content.ContextCompat
import com.example.sovamyapp.ui.theme.SovamyappTheme
import com.yandex.mapkit.Animation
import com.yandex.mapkit.MapKitFactory
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.layers.ObjectEvent
import com.yandex.mapkit.map.CameraPosition
import com.yandex.mapkit.mapview.MapView
import com.yandex.mapkit.user_location.UserLocationLayer
import com.yandex.mapkit.user_location.UserLocationObjectListener
import com.yandex.mapkit.user_location.UserLocationView
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    /**
     * Created in onCreate before anything touches the map; the zoom and camera helpers and the
     * lifecycle callbacks all assume it is set.
     */
    lateinit var mapView: MapView
    /**
     * Bound to the main looper so the delayed location checks run on the UI thread, where camera
     * moves are made; onDestroy clears it.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Last point from the location layer that passed isValidLocation; stays null until one
     * arrives.
     */
    private var userLocation: Point? = null
    private lateinit var userLocationLayer: UserLocationLayer
    private val maxLocationUpdateAttempts = 5
    /**
     * Counts failed delayed checks and is never reset, so the limit of 5 applies across every call
     * to scheduleLocationUpdate during this activity's life.
     */
    private var locationUpdateAttempts = 0
    var isUserAuthorized = false
    var userPhone: String? = null
    var webSocketManager: WebSocketManager? = null
    private var activeDriver by mutableStateOf<DriverOffer?>(null)
    private var isActiveOrderVisible by mutableStateOf(false)

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts. Either a fine or a coarse grant enables the layer and starts polling, while
     * denial of both only recenters on the default point.
     */
    private val locationPermissionRequest = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        when {
            permissions.getOrDefault(Manifest.permission.ACCESS_FINE_LOCATION, false) -> {
                enableUserLocation()
                showIzhevskMap()
                scheduleLocationUpdate()
            }
            permissions.getOrDefault(Manifest.permission.ACCESS_COARSE_LOCATION, false) -> {
                enableUserLocation()
                showIzhevskMap()
                scheduleLocationUpdate()
            }
            else -> {
                showIzhevskMap()
            }
        }
    }

    private val userLocationListener = object : UserLocationObjectListener {
        override fun onObjectAdded(userLocationView: UserLocationView) {
            Log.d("UserLocation", "User location object added")
        }

        override fun onObjectRemoved(userLocationView: UserLocationView) {
            Log.d("UserLocation", "User location object removed")
        }

        override fun onObjectUpdated(userLocationView: UserLocationView, event: ObjectEvent) {
            // The arrow geometry is preferred and the pin is the fallback; if neither is present
            // the update is only logged.
            val location = userLocationView.arrow?.geometry ?: userLocationView.pin?.geometry

            location?.let { point ->
                Log.d("UserLocation", "Location updated: ${point.latitude}, ${point.longitude}")

                if (isValidLocation(point)) {
                    userLocation = point
                    Log.d("UserLocation", "Valid location received: ${point.latitude}, ${point.longitude}")
                } else {
                    Log.d("UserLocation", "Invalid location (0,0) received, ignoring")
                }
            } ?: run {
                Log.d("UserLocation", "Location is null")
            }
        }
    }

    /**
     * A point is rejected only when both coordinates are within 0.001 degrees of zero, e.g.
     * (0.0004, -0.0007) is rejected but (0.0004, 53.2) is accepted.
     */
    private fun isValidLocation(location: Point): Boolean {
        return !(Math.abs(location.latitude) < 0.001 && Math.abs(location.longitude) < 0.001)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("MainActivity", "onCreate started")

        // A private prefs file, also handed to MainContent as authPrefs; missing keys give an
        // unauthorized user with no phone.
        val prefs = getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)
        isUserAuthorized = prefs.getBoolean("is_authorized", false)
        userPhone = prefs.getString("user_phone", null)

        // После инициализации userPhone подключаемся к WebSocket
        if (isUserAuthorized && userPhone != null) {
            // Connected only when both values are present; otherwise webSocketManager stays null
            // and onDestroy skips the disconnect.
            webSocketManager = WebSocketManager(userPhone!!)
            webSocketManager!!.connect()
        }

        try {
            // Must come before showIzhevskMap and checkLocationPermission, which use mapView.map
            // and mapView.mapWindow.
            mapView = MapView(this)
            showIzhevskMap()
            checkLocationPermission()

            enableEdgeToEdge()
            setContent {
                // These holders survive recomposition through remember and are shared with
                // MainContent by reference, so changes made there recompose this tree.
                val isPhoneAuthVisible = remember { mutableStateOf(false) }
                val isProfileVisible = remember { mutableStateOf(false) }
                val isSearchingExecutor = remember { mutableStateOf(false) }
                val keyboardController = LocalSoftwareKeyboardController.current
                val currentOrderId = remember { mutableStateOf<Int?>(null) }
                val activeDriver = remember { mutableStateOf<DriverOffer?>(null) }
                val isActiveOrderVisible = remember { mutableStateOf(false) }

                SovamyappTheme {
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = MaterialTheme.colorScheme.background
                    ) {
                        // Вызов MainContent
                        MainContent(
                            activity = this,
                            keyboardController = keyboardController,
                            isPhoneAuthVisible = isPhoneAuthVisible,
                            isProfileVisible = isProfileVisible,
                            isSearchingExecutor = isSearchingExecutor,
                            authPrefs = prefs,
                            currentOrderId = currentOrderId,
                            activeDriver = activeDriver,
                            isActiveOrderVisible = isActiveOrderVisible
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // Any setup failure is only logged, and onCreate still returns normally.
            Log.e("MainActivity", "Error in onCreate: ${e.message}")
            e.printStackTrace()
        }
    }

    private fun checkLocationPermission() {
        when {
            // Only the fine permission is checked here; a coarse-only grant goes back through the
            // request launcher, whose callback accepts it.
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED -> {
                enableUserLocation()
                scheduleLocationUpdate()
            }
            else -> {
                locationPermissionRequest.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                )
            }
        }
    }

    /**
     * Needs MapKit and mapView to be ready; on error the layer never reports, userLocation stays
     * null and polling eventually gives up.
     */
    private fun enableUserLocation() {
        try {
            val mapKit = MapKitFactory.getInstance()
            userLocationLayer = mapKit.createUserLocationLayer(mapView.mapWindow)
            userLocationLayer.isVisible = true
            userLocationLayer.setObjectListener(userLocationListener)
            Log.d("UserLocation", "User location layer enabled")
        } catch (e: Exception) {
            Log.e("UserLocation", "Error enabling user location: ${e.message}")
        }
    }

    private fun showIzhevskMap() {
        // Fixed fallback target at zoom 12 with no azimuth or tilt, animated over 0.3 s; used at
        // startup and again after any permission result.
        val izhevskLocation = Point(56.8519, 53.2324)
        mapView.map.move(
            CameraPosition(izhevskLocation, 12.0f, 0.0f, 0.0f),
            Animation(Animation.Type.SMOOTH, 0.3f),
            null
        )
    }

    private fun scheduleLocationUpdate() {
        // Each round waits 10 s, and a failed check adds 2 s before the next round. Checks
        // therefore land at about 10, 22, 34, 46 and 58 s, after which the camera stays on the
        // default point.
        handler.postDelayed({
            if (userLocation != null && isValidLocation(userLocation!!)) {
                moveToUserLocation()
            } else {
                locationUpdateAttempts++
                if (locationUpdateAttempts < maxLocationUpdateAttempts) {
                    Log.d("UserLocation", "Location not available yet, retrying... Attempt: $locationUpdateAttempts")
                    handler.postDelayed({
                        scheduleLocationUpdate()
                    }, 2000)
                } else {
                    Log.d("UserLocation", "Max attempts reached, staying at Izhevsk")
                }
            }
        }, 10000)
    }

    /**
     * Rechecks the point itself so the UI can call it at any time; it moves to zoom 15 over 1 s,
     * or only logs when no valid fix exists.
     */
    fun moveToUserLocation() {
        val location = userLocation
        if (location != null && isValidLocation(location)) {
            Log.d("UserLocation", "Moving to user location: ${location.latitude}, ${location.longitude}")
            mapView.map.move(
                CameraPosition(
                    location,
                    15.0f,
                    0.0f,
                    0.0f
                ),
                Animation(Animation.Type.SMOOTH, 1.0f),
                null
            )
        } else {
            Log.d("UserLocation", "Cannot move to user location: location is null or invalid")
        }
    }

    fun zoomIn() {
        val currentPosition = mapView.map.cameraPosition
        // Keeps target, azimuth and tilt and raises zoom by one, e.g. 12 becomes 13, animated over
        // 0.3 s.
        val newZoom = currentPosition.zoom + 1
        mapView.map.move(
            CameraPosition(currentPosition.target, newZoom, currentPosition.azimuth, currentPosition.tilt),
            Animation(Animation.Type.SMOOTH, 0.3f),
            null
        )
    }

    fun zoomOut() {
        val currentPosition = mapView.map.cameraPosition
        // Mirror of zoomIn: zoom 12 becomes 11 with everything else unchanged.
        val newZoom = currentPosition.zoom - 1
        mapView.map.move(
            CameraPosition(currentPosition.target, newZoom, currentPosition.azimuth, currentPosition.tilt),
            Animation(Animation.Type.SMOOTH, 0.3f),
            null
        )
    }

    override fun onStart() {
        super.onStart()
        // MapKit is started before the view and stopped after it in onStop, so the view never runs
        // without MapKit active.
        MapKitFactory.getInstance().onStart()
        mapView.onStart()
    }

    override fun onStop() {
        mapView.onStop()
        MapKitFactory.getInstance().onStop()
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops pending location checks so none try to move the camera after destroy.
        handler.removeCallbacksAndMessages(null)
        webSocketManager?.disconnect()
    }

    private val client = OkHttpClient()

    /**
     * Sends an asynchronous GET for the given phone. onOrderFound runs only when the server
     * reports has_active_order as true, and always on the UI thread. Network failures, null bodies
     * and malformed JSON are only logged, so the caller gets no callback in those cases.
     */
    fun checkActiveOrder(phone: String, onOrderFound: (DriverOffer, Int) -> Unit) {
        val request = Request.Builder()
            .url("${ServerAddresses.taxiBackend}/active-order/$phone")
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("MainActivity", "Failed to check active order", e)
            }

            // Runs on an OkHttp worker thread, hence the switch to runOnUiThread before calling
            // back into UI code.
            override fun onResponse(call: Call, response: Response) {
                try {
                    val responseBody = response.body?.string()
                    responseBody?.let {
                        val json = JSONObject(it)
                        val hasActiveOrder = json.getBoolean("has_active_order")

                        if (hasActiveOrder) {
                            val orderObj = json.getJSONObject("order")
                            val driverObj = orderObj.getJSONObject("driver")

                            // A missing driver field makes getString or getInt throw, which the
                            // catch below logs; only status has a default, en_route.
                            val driverInfo = DriverOffer(
                                name = driverObj.getString("name"),
                                phone = driverObj.getString("phone"),
                                carNumber = driverObj.getString("car_number"),
                                carModel = driverObj.getString("car_model"),
                                price = driverObj.getInt("price"),
                                orderId = orderObj.getInt("id"),
                                status = orderObj.optString("status", "en_route")
                            )

                            runOnUiThread {
                                // The same order id reaches the caller both inside DriverOffer and
                                // as the second argument.
                                onOrderFound(driverInfo, orderObj.getInt("id"))
                                Log.d("MainActivity", "Active order found: ${orderObj.getInt("id")} with status: ${driverInfo.status}")
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e("MainActivity", "Error parsing active order response", e)
                }
            }
        })
    }
}
