package com.example

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ProbeTmpTest {
    @Test fun probe() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        println("PROBE cs=" + app.getSystemService(Context.CREDENTIAL_SERVICE))
        val f = Class.forName("androidx.credentials.CredentialProviderFactory")
        println("PROBE methods=" + f.declaredMethods.joinToString { it.name })
    }
}
