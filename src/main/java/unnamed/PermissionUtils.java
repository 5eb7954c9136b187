/*
 * Passes straight to Context.checkSelfPermission, which returns PERMISSION_GRANTED (0) or
 * PERMISSION_DENIED (-1).
 */
package unnamed;

import android.content.Context;

public final class PermissionUtils {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
