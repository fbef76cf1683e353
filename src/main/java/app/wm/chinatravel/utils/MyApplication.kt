package app.wm.chinatravel.utils

import android.app.Application
import android.content.Context

/**
 * The application class (manifest: .utils.MyApplication). It only keeps the application context
 * for code that has no activity at hand, such as APIClient and the preferences.
 */
open class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
    }

    companion object {
        /** Set in onCreate, so it is ready before any activity starts. */
        lateinit var appContext: Context

        fun getInstance(): Context {
            return appContext
        }
    }
}
