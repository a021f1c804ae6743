package xxi.wosp;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
