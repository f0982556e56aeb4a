package com.velvatro.app

import androidx.lifecycle.ViewModelProvider
import com.velvatro.app.data.repo.ScheduleRepository
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Each Robolectric test gets a new application, but the process-wide repository would keep an
 * earlier test's application and database: it is dropped before each test sets up its application.
 * So is AndroidX's process-wide view-model factory, whose application would give view models
 * (their cloud store and session) an earlier test's application.
 */
class FreshRepository : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        ScheduleRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    }
}
