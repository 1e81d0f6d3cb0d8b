package org.valtelor.util;

/**
 * A RADIUS packet that cannot be decoded or verified.
 */
public class RadiusException extends Exception {

    public RadiusException(String message) {
        super(message);
    }
}
