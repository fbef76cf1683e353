/*
 * Socket connect listener that does nothing when the event fires.
 */
package app.wm.chinatravel.activities

import com.github.nkzawa.emitter.Emitter

internal object OnConnectedListener : Emitter.Listener {
    override fun call(vararg args: Any?) {
    }
}
