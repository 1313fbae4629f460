package com.sollario.httputils;

/**
 * Helpers shared by the retrievers.
 */
public class PS_HttpUtils {

	/**
	 * Cache file name of a URL: dots and slashes removed, as PS_HttpRetriever does, so both
	 * retrievers share the cache files.
	 */
	public static String normalizeUrl(String url){
		// For example, "cdn/p1.json" becomes "cdnp1json".
		return url.replace(".", "").replace("/", "");
	}
}
