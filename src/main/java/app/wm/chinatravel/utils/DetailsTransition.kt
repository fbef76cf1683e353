package app.wm.chinatravel.utils

import android.transition.ChangeBounds
import android.transition.ChangeImageTransform
import android.transition.ChangeTransform
import android.transition.TransitionSet

/**
 * This Transition allows us to create motion between two views that contain the same target.
 */
class DetailsTransition : TransitionSet() {

    init {
        // ORDERING_TOGETHER runs the bounds, transform and image-matrix changes at once, so the
        // shared view moves as one.
        ordering = TransitionSet.ORDERING_TOGETHER
        addTransition(ChangeBounds())
            .addTransition(ChangeTransform())
            .addTransition(ChangeImageTransform()
            )
    }
}
