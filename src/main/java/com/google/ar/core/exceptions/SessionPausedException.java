package com.google.ar.core.exceptions;

/**
 * The session is paused.
 */
public class SessionPausedException extends IllegalStateException {
}
