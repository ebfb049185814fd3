package edu.bellalia.ict.sbmobile;

public final class R {}
