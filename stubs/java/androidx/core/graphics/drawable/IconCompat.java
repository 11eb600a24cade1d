// Stand-in for androidx.core (not the real library): only the members this project calls.
package androidx.core.graphics.drawable;

import android.content.Context;
import android.graphics.drawable.Icon;

/** An icon that hands on to the framework's {@link Icon}. */
public class IconCompat {
    private final Icon icon;

    private IconCompat(Icon icon) {
        this.icon = icon;
    }

    public static IconCompat createWithResource(Context context, int resId) {
        return new IconCompat(Icon.createWithResource(context, resId));
    }

    /** The framework icon this one stands for. */
    public Icon toIcon() {
        return icon;
    }
}
