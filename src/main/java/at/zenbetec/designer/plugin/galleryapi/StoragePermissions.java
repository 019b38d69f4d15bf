/*
 * Picks the media permissions for an SDK level, asking for images through the newest permission
 * that level offers and adding media-location access from Q on.
 */
package at.zenbetec.designer.plugin.galleryapi;

import android.Manifest;
import android.os.Build;

import kotlin.collections.CollectionsKt;

import java.util.List;

public abstract class StoragePermissions {
  // Media permissions to request for the given SDK level.
  public static final List<String> storagePermissions(int sdkVersion) {
    List<String> result;
    // Example: 33 takes this branch, 30 the next one and 28 the last.
    if (sdkVersion >= Build.VERSION_CODES.TIRAMISU) {
      result = CollectionsKt.listOf(Manifest.permission.ACCESS_MEDIA_LOCATION, Manifest.permission.READ_MEDIA_IMAGES);
    } else if (sdkVersion >= Build.VERSION_CODES.Q) {
      result = CollectionsKt.listOf(Manifest.permission.ACCESS_MEDIA_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE);
    } else {
      result = CollectionsKt.listOf(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    return result;
  }
}
