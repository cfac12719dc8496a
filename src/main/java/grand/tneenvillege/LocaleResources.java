package grand.tneenvillege;

import android.content.res.Resources;

/**
 * The activity's resources under the app's own Resources object: it shares the given resources'
 * implementation (assets, display metrics and the configuration that carries the chosen locale) and
 * inflates drawables and views with the app's own class loader.
 */
public class LocaleResources extends Resources {

    public LocaleResources(Resources resources) {
        super(LocaleResources.class.getClassLoader());
        setImpl(resources.getImpl());
    }
}
