package com.lanrono.maraplayer;

public final class BuildConfig
{
	public static final boolean DEBUG = false;
	public static final boolean ADVANCED = false;
	public static final boolean LITE = true;
	public static final String APPLICATION_ID = "com.lanrono.maraplayer";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "legacy";

	public static final int VERSION_CODE = 5441119;
	public static final String VERSION_NAME = "2.0.0-a43.261103-1059";

	public static final String EDITION = "Android 4.2+ (Lite)";
}
