package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View

/**
 * Stand-in for play-services-ads (AdMob), which is not served here and would call Google's ad
 * service. Nothing is loaded: initialize reports completion at once, and an AdView stays an empty
 * slot of its ad size whose load ends in onAdFailedToLoad with "no fill".
 */
object MobileAds {
    fun initialize(context: Context, listener: (InitializationStatus) -> Unit) {
        Log.d("MobileAds", "initialize (stand-in): no ad adapters")
        listener(InitializationStatus(emptyMap()))
    }
}

/** Adapter name to its state; empty, as no ad network is present. */
class InitializationStatus(val adapterStatusMap: Map<String, String>)

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField val BANNER = AdSize(320, 50)
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class LoadAdError(val code: Int, val message: String, val domain: String, val cause: LoadAdError? = null) {
    override fun toString() = "LoadAdError(code=$code, message=$message)"
}

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
    open fun onAdImpression() {}
}

class AdView(context: Context) : View(context) {
    private var adSize: AdSize? = null
    var adUnitId: String = ""
    var adListener: AdListener? = null

    fun setAdSize(size: AdSize) {
        adSize = size
        requestLayout()
    }

    /** No ad network answers here: the listener hears "no fill" on the main thread. */
    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post {
            adListener?.onAdFailedToLoad(LoadAdError(3, "No fill.", "com.google.android.gms.ads"))
        }
    }

    fun destroy() {
        adListener = null
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val h = ((adSize?.height ?: 0) * resources.displayMetrics.density).toInt()
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(h, heightMeasureSpec))
    }
}
