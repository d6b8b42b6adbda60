/*
 * Stand-in for the device platform's storage shared across profiles: the secured storage directory
 * is an app-private folder, and sharing sets permission bits for others on a path.
 */
package com.amazon.android.os;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;

public final class SharedAssetStorage {

    private static final String SECURED_STORAGE = "secured";

    private SharedAssetStorage() {
    }

    /** @return the secured storage directory, created if it does not exist */
    public static File getSecuredStorageDirectory(Context context) {
        return context.getDir(SECURED_STORAGE, Context.MODE_PRIVATE);
    }

    /**
     * Adds the given read, write and execute permissions for others on the path.
     *
     * @return false when the path does not exist or its permissions could not be changed
     */
    public static boolean shareFileOrDirectoryAcrossProfiles(String path, boolean read, boolean write,
            boolean execute) {
        try {
            Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(Paths.get(path));
            if (read) {
                permissions.add(PosixFilePermission.OTHERS_READ);
            }
            if (write) {
                permissions.add(PosixFilePermission.OTHERS_WRITE);
            }
            if (execute) {
                permissions.add(PosixFilePermission.OTHERS_EXECUTE);
            }
            Files.setPosixFilePermissions(Paths.get(path), permissions);
            return true;
        } catch (IOException | UnsupportedOperationException | SecurityException e) {
            return false;
        }
    }
}
