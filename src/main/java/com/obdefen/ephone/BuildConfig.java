package com.obdefen.ephone;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
