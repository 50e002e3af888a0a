/*
 * Holds one comment with its author details, optional song and like and dislike counts, plus
 * whether the viewer reacted and with which reaction id.
 */
package ir.velravan.nativeapp.data

data class CommentItem(
    val id: String,
    val text: String,
    val userLabel: String,
    val music: Song?,
    val time: Int = 0,
    val userId: String = "",
    val avatarUrl: String? = null,
    val isAnonymous: Boolean = false,
    val createdAt: String? = null,
    val likeCount: Int = 0,
    val dislikeCount: Int = 0,
    val viewerLiked: Boolean = false,
    val viewerDisliked: Boolean = false,
    val viewerLikeReactionId: String? = null,
    val viewerDislikeReactionId: String? = null,
)
