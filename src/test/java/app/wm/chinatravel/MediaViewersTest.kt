/*
 * Checks that a tapped photo in the mosque media gallery opens the zoom screen and a tapped video
 * opens the player. It also checks that the zoom screen accepts a File extra. The first test reads
 * the gallery from the details screen of mosque 1 and follows each tap to the activity it starts.
 */
package app.wm.chinatravel

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.VideoView
import app.wm.chinatravel.CityGuideSupport.next
import app.wm.chinatravel.CityGuideSupport.open
import app.wm.chinatravel.CityGuideSupport.row
import app.wm.chinatravel.CityGuideSupport.rows
import app.wm.chinatravel.activities.MosquesDetailsActivity
import app.wm.chinatravel.activities.PhotosZoomImageActivity
import app.wm.chinatravel.activities.VideoActivity
import app.wm.chinatravel.fragments.MosqueMediaFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MediaViewersTest {

    @Test
    fun galleryPhotoOpensTheZoomScreenAndVideoThePlayer() {
        val mosque = open(MosquesDetailsActivity::class.java, Intent(RuntimeEnvironment.getApplication(), MosquesDetailsActivity::class.java)
            .putExtra("MosqueID", 1).putExtra("CatID", 0).putExtra("MosqueName", "Niujie Mosque"))
        // single() fails unless exactly one media fragment is attached.
        val media = mosque.supportFragmentManager.fragments.filterIsInstance<MosqueMediaFragment>().single()
        val grid = media.view!!.findViewById<RecyclerView>(R.id.rv_common)
        waitFor("gallery") { rows(grid) == 3 }

        row(grid, 0).findViewById<View>(R.id.iv_GalleryPic).performClick()
        val zoom = next(mosque, PhotosZoomImageActivity::class.java)
        // The zoom screen gets the tapped photo's full URL under the "arrPhotos" extra.
        assertEquals("http://cdn.example/uploads/template_mosque_images/niujie_gate.jpg", zoom.intent.getStringExtra("arrPhotos"))
        zoom.findViewById<View>(R.id.iv_unzoom_button).performClick()
        // The unzoom button closes the zoom screen.
        assertTrue(zoom.isFinishing)

        // The third item shows the play icon, which marks it as a video.
        assertEquals(View.VISIBLE, row(grid, 2).findViewById<View>(R.id.iv_PlayVideo).visibility)
        row(grid, 2).findViewById<View>(R.id.iv_PlayVideo).performClick()
        val video = next(mosque, VideoActivity::class.java)
        // The played URI is read through Robolectric's shadow of the VideoView.
        assertEquals("http://cdn.example/uploads/template_mosque_videos/niujie_tour.mp4",
            shadowOf(video.findViewById<VideoView>(R.id.vv_playvideo)).videoURIString)
    }

    @Test
    fun zoomScreenTakesAPhotoPassedAsAFile() {
        val file = File("/tmp/post.png")
        val zoom = open(PhotosZoomImageActivity::class.java, Intent(RuntimeEnvironment.getApplication(), PhotosZoomImageActivity::class.java)
            .putExtra("arrPhotos", file))
        // A File passed as "arrPhotos" turns into a file: URI string in arrImages.
        assertEquals("file:///tmp/post.png", zoom.arrImages)
    }
}
