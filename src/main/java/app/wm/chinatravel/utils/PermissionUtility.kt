package app.wm.chinatravel.utils

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat

/**
 * Each check returns true when every permission is already granted. Otherwise it asks for all of
 * them (through the fragment when one is given, so its onRequestPermissionsResult gets the answer)
 * and returns false; the caller continues in onRequestPermissionsResult with the same requestCode.
 */
class PermissionUtility {
    companion object {

        /**
         * Camera and storage, for taking a photo or picking one from the gallery. Both are always
         * asked together, so grantResults[0] is the camera.
         */
        fun checkCameraPermission(activity: Activity, requestCode: Int, fragment: Fragment?): Boolean {
            return check(
                activity, requestCode, fragment,
                arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            )
        }

        /** Receiving SMS, for reading the OTP. */
        fun checkSmsPermission(activity: Activity, requestCode: Int, fragment: Fragment?): Boolean {
            return check(activity, requestCode, fragment, arrayOf(Manifest.permission.RECEIVE_SMS))
        }

        private fun check(activity: Activity, requestCode: Int, fragment: Fragment?, permissions: Array<String>): Boolean {
            val allGranted = permissions.all {
                ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
            }
            if (allGranted) return true
            if (fragment != null) {
                fragment.requestPermissions(permissions, requestCode)
            } else {
                ActivityCompat.requestPermissions(activity, permissions, requestCode)
            }
            return false
        }
    }
}
