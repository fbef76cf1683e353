/*
 * Plays a video whose path arrives as the "videoPath" intent extra, usually set through open(). If
 * a path is present, onCreate attaches a MediaController anchored to the VideoView, loads the URI
 * and starts playback at once. The back icon routes to onBackPressed.
 */
package app.wm.chinatravel.activities

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.MediaController

import app.wm.chinatravel.R

import kotlinx.android.synthetic.main.activity_video.*

class VideoActivity : LocalizeActivity(), View.OnClickListener {

    companion object {
        /**
         * A null path is accepted, and getExtra then skips playback setup.
         */
        fun open(activity: Activity, path: String?) {
            val i = Intent(activity, VideoActivity::class.java)
            i.putExtra("videoPath", path)
            activity.startActivity(i)
        }
    }

    private var video: String? = null
    // Holds this activity from construction so click handling can reference it.
    private val currActivity: Activity = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)

        getExtra()

        setListener()
    }

    private fun setListener() {
        ivBack.setOnClickListener(this)
    }

    private fun getExtra() {
        if (intent != null) {
            video = intent.getStringExtra("videoPath")
            if (video!=null){
                val mediaController= MediaController(this)

                vv_playvideo.setOnPreparedListener(object :MediaPlayer.OnPreparedListener{
                    override fun onPrepared(mp: MediaPlayer?) {
                        // Converts milliseconds to whole seconds, then to hours, minutes and
                        // seconds. For example, 3725000 ms gives 3725 s, which is 1 h, 62 − 60 = 2
                        // min and 3725 − 3720 = 5 s, or 1:02:05 in the %d:%02d:%02d pattern.
                        val videoDuration = vv_playvideo.duration / 1000
                        val hours = videoDuration / 3600
                        val minutes = (videoDuration / 60) - (hours * 60)
                        val seconds = videoDuration - ((hours * 3600) + (minutes * 60))

                        String.format("%d:%02d:%02d", hours, minutes, seconds)
                    }

                })

                // Anchoring places the playback controls over the video view.
                mediaController.setAnchorView(vv_playvideo)


                vv_playvideo.setMediaController(mediaController)
                vv_playvideo.setVideoURI(Uri.parse(video))
                vv_playvideo.requestFocus()
                vv_playvideo.start()
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivBack -> currActivity.onBackPressed()
        }
    }

}
