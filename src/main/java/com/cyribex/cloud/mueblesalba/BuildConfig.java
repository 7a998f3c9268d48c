package com.cyribex.cloud.mueblesalba;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
