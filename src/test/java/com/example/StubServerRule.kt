package com.example

import com.example.data.local.AppDatabase
import com.example.stub.StubServer
import com.google.firebase.auth.FirebaseAuth
import org.junit.rules.ExternalResource

/**
 * A fresh stub server (stubs/) for each test, the app's server addresses and Google account
 * pointed at it, and the app's process-wide singletons cleared afterwards, since Robolectric gives
 * each test fresh app files but keeps static state.
 */
class StubServerRule(private val account: String? = "andi.pratama@gmail.com") : ExternalResource() {
    lateinit var server: StubServer

    override fun before() {
        server = StubServer().start()
        System.setProperty("app.server.origin", server.origin)
        if (account != null) System.setProperty("app.google.account", account) else System.clearProperty("app.google.account")
    }

    override fun after() {
        server.stop()
        FirebaseAuth.getInstance().signOut()
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply {
            isAccessible = true
            (get(null) as AppDatabase?)?.close()
            set(null, null)
        }
    }
}
