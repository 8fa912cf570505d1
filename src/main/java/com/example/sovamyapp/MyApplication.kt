/*
 * Application subclass that publishes itself through a static instance and sets the MapKit API key
 * before initialising MapKit for the whole app.
 */
package com.example.sovamyapp

import com.yandex.mapkit.MapKitFactory

class MyApplication : android.app.Application() {

    override fun onCreate() {
        super.onCreate()
        // Set first, so code that reads instance later in the process sees this object.
        instance = this

        // Инициализация MapKit с API-ключом
        MapKitFactory.setApiKey("YOUR_MAPKIT_API_KEY")
        MapKitFactory.initialize(this)
    }

    companion object {
        lateinit var instance: MyApplication
            private set
    }
}
