/*
 * Checked exception naming how many bytes could not be reserved in time.
 */
package at.zenbetec.designer.memory;

public final class MemoryUnavailableException extends Exception {
  public MemoryUnavailableException(long bytes) {
    super("Could not reserve " + bytes + " bytes in time.");
  }
}
