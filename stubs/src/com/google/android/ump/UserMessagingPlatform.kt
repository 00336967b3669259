package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.util.Log

/**
 * Stand-in for user-messaging-platform (Google's consent SDK), which is not served here and would
 * ask Google's consent service. This device is outside any consent region: the info update
 * succeeds at once and no form is required, so each callback runs straight away.
 */
object UserMessagingPlatform {
    fun getConsentInformation(context: Context) = ConsentInformation()

    fun loadAndShowConsentFormIfRequired(activity: Activity, onDismissed: (FormError?) -> Unit) {
        Log.d("UMP", "consent form not required (stand-in)")
        onDismissed(null)
    }
}

class ConsentRequestParameters private constructor() {
    class Builder {
        fun build() = ConsentRequestParameters()
    }
}

class FormError(val errorCode: Int, val message: String)

class ConsentInformation {
    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: () -> Unit,
        onFailure: (FormError) -> Unit,
    ) {
        onSuccess()
    }
}
