package at.zenbetec.designer.plugin.galleryapi;

import collections.Lists;

import java.util.List;

/**
 * Permissions are chosen only by the SDK level passed in, not by the running device.
 */
public abstract class StoragePermissions {
  // Media permissions to request for the given SDK level.
  public static final List storagePermissions(int sdkVersion) {
    List result;
    // From 33 READ_MEDIA_IMAGES replaces READ_EXTERNAL_STORAGE. ACCESS_MEDIA_LOCATION is requested
    // only from 29 up.
    if (sdkVersion >= 33) {
      result = Lists.listOf(new String[]{"android.permission.ACCESS_MEDIA_LOCATION", "android.permission.READ_MEDIA_IMAGES"});
    } else if (sdkVersion >= 29) {
      result = Lists.listOf(new String[]{"android.permission.ACCESS_MEDIA_LOCATION", "android.permission.READ_EXTERNAL_STORAGE"});
    } else {
      result = Lists.singletonListOf("android.permission.READ_EXTERNAL_STORAGE");
    }

    return result;
  }
}
