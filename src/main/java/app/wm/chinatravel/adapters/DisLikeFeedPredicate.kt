/*
 * Matches a string equal to the id of the outer response's feed.
 */
package app.wm.chinatravel.adapters

import java.util.function.Predicate

class DisLikeFeedPredicate(private val outer: DisLikeFeedResponse) : Predicate<String> {
    override fun test(t: String): Boolean {
        return t == outer.feed.id
    }

}
