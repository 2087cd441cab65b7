package dbedit.core;

/**
 * Indicates that the required backend instance for the requested operation is not available.
 * This might be caused for example due to an unsuccessful load of a driver. Clients may switch to
 * an offline mode or try again to access the server or the driver.
 */
public class NoBackendException extends DataException {

  public NoBackendException() {
    // The cast selects the DataException constructor that takes a Throwable, so no cause is
    // passed.
    super((Throwable) null);
  }
  
}
