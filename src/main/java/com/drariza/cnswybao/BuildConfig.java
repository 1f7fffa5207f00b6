package com.drariza.cnswybao;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
