package grand.tneenvillege.like;

/**
 * The kinds of icon a LikeButton can show.
 */
public enum ReactionType {
    Heart,
    Star,
    Thumb
}
