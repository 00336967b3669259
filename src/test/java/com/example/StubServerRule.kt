package com.example

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import com.example.data.local.AppDatabase
import com.example.stub.StubServer
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowServiceManager

/**
 * A fresh stub server (stubs/) for each test, the app's server addresses and Google account
 * pointed at it, and the app's process-wide singletons cleared afterwards, since Robolectric gives
 * each test fresh app files but keeps static state. Put it before the activity's rule.
 */
class StubServerRule(private val account: String? = "andi.pratama@gmail.com") : ExternalResource() {
    lateinit var server: StubServer

    override fun before() {
        server = StubServer().start()
        System.setProperty("app.server.origin", server.origin)
        if (account != null) System.setProperty("app.google.account", account) else System.clearProperty("app.google.account")
        // What a device has and Robolectric leaves out. SDK 35's Credential Manager service never
        // answers here; without it, Credential Manager uses the manifest's provider (stubs/), as
        // on older devices. Robolectric does not run the manifest's FirebaseInitProvider, and has
        // no AndroidKeyStore.
        FakeAndroidKeyStore.install()
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        FirebaseApp.clearInstancesForTest()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.example.firebaseinitprovider")
    }

    override fun after() {
        server.stop()
        FirebaseAuth.getInstance().signOut()
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply {
            isAccessible = true
            (get(null) as AppDatabase?)?.close()
            set(null, null)
        }
        // Holds the first test's Application, so later view models would read the first test's files.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply {
            isAccessible = true
            set(null, null)
        }
    }
}
