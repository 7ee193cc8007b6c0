/*
 * Takes any possibly null object and does nothing with it.
 */
package app.util;

import android.support.annotation.Nullable;

public final class NullCheck {

    public static void acceptNullable(@Nullable Object object) {
    }

}
