package com.amazon.kindleautomatictimezone;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
