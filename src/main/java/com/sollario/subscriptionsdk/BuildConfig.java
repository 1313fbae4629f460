package com.sollario.subscriptionsdk;

public final class BuildConfig {
    
    // Fields from default config.
    
    @Deprecated
    public static final String APPLICATION_ID = "com.sollario.subscriptionsdk";
    
    public static final String BUILD_TYPE = "debug";
    
    public static final String FLAVOR = "";
    
    public static final int VERSION_CODE = 40014;
    
    public static final String VERSION_NAME = "4.0.14";
    
	// Fields from build type: debug
	
	public static final boolean DEBUG = Boolean.parseBoolean( "true" );
	
	public static final String LIBRARY_PACKAGE_NAME = "com.sollario.subscriptionsdk";
	
}
