package se.dorviro.voip.android.alltelevoip;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
