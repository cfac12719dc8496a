package grand.tneenvillege.like;

/**
 * Told when a LikeButton is tapped into the liked or the unliked state.
 */
public interface LikeListener {

    void liked(LikeButton likeButton);

    void unLiked(LikeButton likeButton);
}
