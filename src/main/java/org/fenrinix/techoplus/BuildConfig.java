package org.fenrinix.techoplus;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
