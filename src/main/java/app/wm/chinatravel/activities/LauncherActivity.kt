package app.wm.chinatravel.activities

import android.content.Intent
import android.os.Bundle

import app.wm.chinatravel.utils.MyAppPreferences

/**
 * The app's start: a signed-in user goes straight to Home, anyone else to Welcome.
 */
class LauncherActivity : LocalizeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val next = if (MyAppPreferences.getInstance(this).isAutoLogin) HomeActivity::class.java else WelcomeActivity::class.java
        startActivity(Intent(this, next))
        finish()
    }
}
