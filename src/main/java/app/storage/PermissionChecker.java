package app.storage;

import android.content.Context;

import java.io.File;

public class PermissionChecker {

    /**
     * Returns PERMISSION_GRANTED or PERMISSION_DENIED for this process's own pid and uid. A null
     * permission is rejected here, before the Context call.
     */
    public static int checkPermission(Context context, String permission) {

        if( permission == null ) {
            throw new IllegalArgumentException( "permission is null" );
        }

        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
    }

    private static final Object LOCK = new Object();

    public static File[] getExternalCacheDirs(Context context) {
        return context.getExternalCacheDirs();
    }

    public static File[] getExternalFilesDirs(Context context, String prefix) {
        return context.getExternalFilesDirs(prefix);
    }

}
