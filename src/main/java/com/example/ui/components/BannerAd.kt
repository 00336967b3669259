/*
 * Shows one banner ad inside Compose. A single AdView, kept across recompositions, carries a
 * listener that only logs load, failure and impression events. An effect keyed on that view
 * requests an ad when the banner enters composition and destroys the view when it leaves, and
 * AndroidView hosts that same instance.
 */
package com.example.ui.components

import android.util.Log
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

private const val TAG = "BannerAd"

@Composable
fun BannerAd(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val view = remember {
        AdView(context).apply {
            setAdSize(AdSize.BANNER)
            adUnitId = "ca-app-pub-0000000000000000/0000000000"
            adListener = object : AdListener() {
                override fun onAdLoaded() {
                    Log.d(TAG, "Iklan berhasil dimuat (unit=$adUnitId)")
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    // Failure is only logged, with code, message, domain and cause; no retry is
                    // made.
                    Log.e(
                        TAG,
                        "Iklan GAGAL dimuat → code=${error.code} message=\"${error.message}\" domain=${error.domain} cause=${error.cause} unit=$adUnitId",
                    )
                }

                override fun onAdImpression() {
                    Log.d(TAG, "Impresi iklan tercatat")
                }
            }
        }
    }
    DisposableEffect(view) {
        view.loadAd(AdRequest.Builder().build())
        onDispose { view.destroy() }
    }
    // The factory hands back the remembered view so that loading and destroying act on the one
    // being displayed.
    AndroidView(factory = { view }, modifier = modifier.fillMaxWidth())
}
