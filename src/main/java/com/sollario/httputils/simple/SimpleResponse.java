package com.sollario.httputils.simple;

/**
 * A plain HTTP response: status code and body.
 */
public class SimpleResponse {
	public int code;
	public String body;

	/**
	 * Stores the status and body as given, without checking either.
	 */
	public SimpleResponse(int code, String body){
		this.code = code;
		this.body = body;
	}
}
