package com.google.ar.core;

/**
 * The session's settings.
 */
public class Config {

    /**
     * Session.resume always asks for HORIZONTAL.
     */
    public enum PlaneFindingMode {DISABLED, HORIZONTAL}
}
