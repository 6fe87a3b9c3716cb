/*
 * Sets up Device, then installs the crash handler, once when the application process starts.
 */
package top.draronor.signage

import android.app.Application
import android.content.Context

/**
 * Process-wide one-time setup.
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Device.init(this)
        CrashHandler.install(this)
    }
}
