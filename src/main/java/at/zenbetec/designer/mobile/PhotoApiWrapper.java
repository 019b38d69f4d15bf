package at.zenbetec.designer.mobile;

/**
 * Owns one native instance; call close when done. Image and classifier handles belong to that
 * instance and must be released before it is closed. The methods are synchronized, so close waits
 * for a native call in progress on another thread.
 */
public final class PhotoApiWrapper implements AutoCloseable {
  static {
    // c++_shared is loaded first so that photo_api's dependency on it is already present when
    // photo_api loads.
    System.loadLibrary("c++_shared");
    System.loadLibrary("photo_api");
  }

  // Handle to the native instance; 0 once closed.
  private volatile long ptr;

  public PhotoApiWrapper() {
    this.ptr = n_init();
  }

  /**
   * Every public method calls this first, so any use after close throws instead of passing handle
   * 0 to native code; the lock held by the method keeps close from running between the two.
   */
  private void ensureInitialized() {
    if (this.ptr == 0L) {
      throw new IllegalStateException("The PhotoApiWrapper is already closed. Delete this reference and create a new one.");
    }
  }

  private native double n_calculateBlurriness(long ptr, long image);

  private native double n_calculateColorfulness(long ptr, long image);

  private native double n_calculateExposure(long ptr, long image);

  private native int[] n_calculateFingerprint(long ptr, long image);

  private native long n_createClassifier(long ptr, String path, String version);

  private native void n_deleteClassifier(long ptr, long classifier);

  private native void n_destroy(long ptr);

  private native String n_getImageClassification(long ptr, long classifier, long image);

  private native long n_init();

  private native long n_loadImage(long ptr, String path);

  private native byte[] n_resizeImage(long ptr, String path, int size, int pad);

  private native void n_setLogLevel(long ptr, long level);

  private native void n_unloadImage(long ptr, long image);

  public synchronized double calculateBlurriness(long image) {
    this.ensureInitialized();
    return this.n_calculateBlurriness(this.ptr, image);
  }

  public synchronized double calculateColorfulness(long image) {
    this.ensureInitialized();
    return this.n_calculateColorfulness(this.ptr, image);
  }

  public synchronized double calculateExposure(long image) {
    this.ensureInitialized();
    return this.n_calculateExposure(this.ptr, image);
  }

  public synchronized int[] calculateFingerprint(long image) {
    this.ensureInitialized();
    return this.n_calculateFingerprint(this.ptr, image);
  }

  @Override
  public synchronized void close() {
    // The field is cleared before n_destroy runs, so a second close, or finalize after close,
    // skips destroying again.
    long ptr = this.ptr;
    if (ptr != 0L) {
      this.ptr = 0L;
      this.n_destroy(ptr);
    }
  }

  /**
   * Returns a classifier handle for getImageClassification; release it with deleteClassifier.
   */
  public synchronized long createClassifier(String path, String version) {
    this.ensureInitialized();
    return this.n_createClassifier(this.ptr, path, version);
  }

  public synchronized void deleteClassifier(long classifier) {
    this.ensureInitialized();
    this.n_deleteClassifier(this.ptr, classifier);
  }

  @Override
  public void finalize() {
    this.close();
  }

  public synchronized String getImageClassification(long classifier, long image) {
    this.ensureInitialized();
    return this.n_getImageClassification(this.ptr, classifier, image);
  }

  /**
   * Returns a native image handle for the calculate methods and getImageClassification; release it
   * with unloadImage.
   */
  public synchronized long loadImage(String path) {
    this.ensureInitialized();
    return this.n_loadImage(this.ptr, path);
  }

  public synchronized byte[] resizeImage(String path, int size, int pad) {
    this.ensureInitialized();
    return this.n_resizeImage(this.ptr, path, size, pad);
  }

  public synchronized void setLogLevel(long level) {
    this.ensureInitialized();
    this.n_setLogLevel(this.ptr, level);
  }

  public synchronized void unloadImage(long image) {
    this.ensureInitialized();
    this.n_unloadImage(this.ptr, image);
  }
}
