package com.zalririo.app

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import stubs.backend.StubBackend

/** Points the app at the stub backend and gives each test an empty one. */
class BackendRule : ExternalResource() {
    // Started here, before the test's fields read the API address.
    val backend: StubBackend = StubBackend.shared

    override fun after() {
        if (!backend.online) backend.goOnline()
    }

    override fun before() {
        backend.reset()
        // Robolectric keeps library statics from test to test: the view model factory keeps
        // the Application of the first test it served.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // FileProvider keeps the first test's cache folder, and each test has its own.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /** A context whose preferences, and so whose signed-in account, belong to [user] alone. */
    fun userContext(user: String): Context =
        object : ContextWrapper(ApplicationProvider.getApplicationContext<Context>()) {
            override fun getApplicationContext(): Context = this
            override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
                super.getSharedPreferences("${user}_$name", mode)
        }
}
