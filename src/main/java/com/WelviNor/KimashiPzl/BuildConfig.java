package com.WelviNor.KimashiPzl;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
