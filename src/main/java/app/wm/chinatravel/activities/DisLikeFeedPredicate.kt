/*
 * Matches feed ids equal to the activity's feedId, so removeIf can drop them.
 */
package app.wm.chinatravel.activities

import java.util.function.Predicate

class DisLikeFeedPredicate(private val response: DisLikeFeedResponse) : Predicate<String>{
    override fun test(it: String): Boolean {
        return it == response.activity.feedId
    }
}
