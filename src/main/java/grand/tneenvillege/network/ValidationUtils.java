package grand.tneenvillege.network;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * Checks for what users type into the forms.
 */
public class ValidationUtils {

    // The app's theme colour ("#RRGGBB"), set by MainPage.
    public static String HEX_COLOR;

    public static boolean isEmpty(String text) {
        return text == null || text.trim().length() == 0;
    }

    public static boolean isEmail(CharSequence text) {
        return !TextUtils.isEmpty(text) && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    public static boolean isPhone(String text) {
        return !TextUtils.isEmpty(text) && Patterns.PHONE.matcher(text).matches();
    }

    public static boolean isEqual(String first, String second) {
        return TextUtils.equals(first, second);
    }
}
