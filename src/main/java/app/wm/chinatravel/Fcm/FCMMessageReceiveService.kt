package app.wm.chinatravel.Fcm

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.NotificationCompat

import app.wm.chinatravel.R
import app.wm.chinatravel.activities.HomeActivity

/**
 * Raises the local notification for a chat message that arrives while its chat is not on screen.
 * No push service is involved: the message came over the app's own socket. Tapping it opens Home
 * with the message as notification_data.
 */
class FCMMessageReceiveService {

    fun sendSimpleNotification(context: Activity, title: String, message: String, data: String) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(NotificationChannel(CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT))
        val intent = Intent(context, HomeActivity::class.java).putExtra("notification_data", data)
        val pending = PendingIntent.getActivity(context, data.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        manager.notify(data.hashCode(), notification)
    }

    companion object {
        private const val CHANNEL = "chat"
    }
}
