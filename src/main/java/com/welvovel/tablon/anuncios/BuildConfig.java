package com.welvovel.tablon.anuncios;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
