package com.google.ar.core.exceptions;

/**
 * The device is not tracking, so nothing can be placed.
 */
public class NotTrackingException extends Exception {
}
