package com.cytavex.android.wizard;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
