/*
 * An ImageView that is its own click listener. Each tap flips liked, redraws through showState and
 * then calls the listener's liked or unLiked to match the new state. setLiked redraws but does not
 * notify, so a state set from code raises no callback.
 */
package grand.tneenvillege.like;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * A heart that toggles between liked and unliked when tapped and tells its LikeListener. The
 * liked heart is tinted with themeColor.
 */
public class LikeButton extends ImageView implements View.OnClickListener {

    // The app's theme colour ("#RRGGBB"), set by MainPage.
    public static String themeColor;

    private Reaction reaction;
    private boolean liked = false;
    private LikeListener likeListener;

    public LikeButton(Context context) {
        this(context, null);
    }

    public LikeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The first entry from createReactions supplies both drawables.
        reaction = DrawableUtils.createReactions().get(0);
        setScaleType(ScaleType.FIT_CENTER);
        setOnClickListener(this);
        showState();
    }

    public void setOnLikeListener(LikeListener likeListener) {
        this.likeListener = likeListener;
    }

    public void setLiked(Boolean liked) {
        // A null value counts as not liked.
        this.liked = liked != null && liked;
        showState();
    }

    public boolean isLiked() {
        return liked;
    }

    @Override
    public void onClick(View v) {
        setLiked(!liked);
        if (likeListener != null) {
            if (liked) {
                likeListener.liked(this);
            } else {
                likeListener.unLiked(this);
            }
        }
    }

    private void showState() {
        setImageResource(liked ? reaction.getOnDrawable() : reaction.getOffDrawable());
        // Without themeColor the liked drawable keeps its own colours; the unliked one is never
        // tinted.
        if (liked && themeColor != null) {
            setColorFilter(Color.parseColor(themeColor));
        } else {
            clearColorFilter();
        }
    }
}
