package tw.com.pellatia.tag_config;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
