package app.wm.chinatravel.utils

/**
 * Keys and codes for the feed detail screen. Most keys serve twice: as the field name in the
 * "socketEvent" JSON that FeedDetailsActivity reads, and as the extra name in the "feed.receiver"
 * broadcast it sends on. The extra names and action codes must stay equal to the literals the
 * other feed.receiver senders and receivers use ("action", "feedId", "comment", ...), so they are
 * not free to change.
 */
class Constant {
    companion object {

        //------------------------------------Broadcast + socket event keys------------------------------------//
        /** The broadcast every feed screen registers for. */
        const val COMMENTS_RECEIVER: String = "feed.receiver"

        const val ACTION: String = "action"
        const val FEED_ID: String = "feedId"
        const val COMMENT_ID: String = "commentId"
        const val TOTAL_COMMENTS: String = "totalComments"
        const val TOTAL_LIKES: String = "totalLikes"
        const val LIKE_ACTION: String = "likeAction"
        /** Socket event field only. */
        const val TOTAL_SHARES: String = "totalShares"
        /** Socket event field only: the comment or like as JSON. */
        const val DATA: String = "data"

        //------------------------------------Socket event action values------------------------------------//
        /** Also the extra name under which the Comments object travels in the broadcast. */
        const val COMMENT: String = "comment"
        const val COMMENT_DELETE: String = "comment_delete"
        const val LIKE_COMMENT: String = "like_comment"
        const val SHARE_FEED: String = "share_feed"

        //------------------------------------feed.receiver action codes------------------------------------//
        /** 0: a feed's like state changed (likeAction, totalLikes). */
        const val ACTION_DISLIKE: Int = 0
        /** 1: a feed's comment count changed; with a "comment" extra, that comment is new. */
        const val ACTION_COMMENT: Int = 1
        /** A delete only changes the feed's comment count, which receivers handle under 1. */
        const val ACTION_COMMENT_DELETE: Int = 1
        /** 2: one comment's like state changed; likeAction tells like from unlike. */
        const val ACTION_LIKE_COMMENT: Int = 2
        const val ACTION_DISLIKE_COMMENT: Int = 2
        /** An edited comment. No receiver handles this code yet. */
        const val ACTION_COMMENT_MODIFY: Int = 5
    }
}
