package app.wm.chinatravel.fragments

import android.support.v4.app.Fragment
import android.view.View

/**
 * The fragments call requireView(), which support-fragment 28 lacks: the fragment's view, or an
 * error when it has none yet.
 */
fun Fragment.requireView(): View =
    view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView() or this was called before onCreateView().")
