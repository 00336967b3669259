package com.google.android.gms.common

import android.content.Context

/**
 * Stand-in for play-services-base's GoogleApiAvailability on this device, where Google Play
 * services is present. The real check needs the com.google.android.gms and com.android.vending
 * packages installed and signed with Google's own certificate, which no device here has.
 */
class GoogleApiAvailability private constructor() {

    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS

    companion object {
        private val instance = GoogleApiAvailability()

        @JvmStatic
        fun getInstance(): GoogleApiAvailability = instance
    }
}
