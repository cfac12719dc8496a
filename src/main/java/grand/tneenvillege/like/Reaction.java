package grand.tneenvillege.like;

/**
 * One LikeButton icon: its drawable when liked, its drawable when not, and its kind.
 */
public class Reaction {

    private final int onDrawable;
    private final int offDrawable;
    private final ReactionType type;

    public Reaction(int onDrawable, int offDrawable, ReactionType type) {
        this.onDrawable = onDrawable;
        this.offDrawable = offDrawable;
        this.type = type;
    }

    public int getOnDrawable() {
        return onDrawable;
    }

    public int getOffDrawable() {
        return offDrawable;
    }

    public ReactionType getType() {
        return type;
    }
}
