package com.tellalia.mt;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
