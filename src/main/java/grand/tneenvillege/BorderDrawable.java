package grand.tneenvillege;

/**
 * The name FormBuilder uses for StyledDrawable.
 */
public class BorderDrawable extends StyledDrawable {

    public BorderDrawable(int color1, int color2, int color3, int strokeWidth, int strokeColor, float cornerRadius) {
        super(color1, color2, color3, strokeWidth, strokeColor, cornerRadius);
    }
}
