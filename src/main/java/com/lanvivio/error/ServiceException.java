package com.lanvivio.error;

/**
 * Exception thrown when a service error occurs.
 */
public class ServiceException extends Exception {
    
    /**
     * This is a checked exception, so callers must catch it or declare it in throws.
     */
    public ServiceException(String message) {
        super(message);
    }
    
    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
