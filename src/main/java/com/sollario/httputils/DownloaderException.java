/*
 * Holds the details of a failed download as a plain object, not a Throwable: an ERROR kind, an
 * optional underlying exception and an HTTP status code. Setters let the kind and the code be
 * changed after creation.
 */
package com.sollario.httputils;

public class DownloaderException {
	
	public static enum ERROR{
		NO_NETWORK_WITHCACHE,
		NO_NETWORK_NOCACHE,
		NO_NETWORK_PROGRESS_UNFINISHED,
		EXCEPTION,
		FILE_NOTFOUND,
		IOEXCEPTION,
		MALFORMED_URL,
		REQUEST_INTERNALSERVERERROR, //500
		REQUEST_BAD_REQUEST,//400
		REQUEST_404,  //404
		REQUEST_TIMEOUT, //408
		REQUEST_UNAUTHORIZED, //401
		REQUEST_FORBIDDEN, //403
		REQUEST_SERVICE_UNAVAILABLE, //503
		REQUEST_OTHERHTTPCODE,
		BADDOWNLOAD_NOCACHE,
		FAILEDDOWNLOAD_GIVINGCACHE,
		REQUEST_CANCELLED,
		REQUEST_TOO_SLOW,
		REQUEST_TIMEOUT_SLOW,
		FILE_NO_STORAGE
	};

	private ERROR _myerror;
	private Exception _innerException;
	private int _httpCode;
	/**
	 * Without a cause or status, the code stays 0 and innerException returns null.
	 */
	public DownloaderException(ERROR error){
		_myerror = error;
		_innerException = null;
		_httpCode = 0;
	}
	public DownloaderException(ERROR error, Exception innerException, int httpCode){
		_myerror = error;
		_innerException = innerException;
		_httpCode = httpCode;
	}
	
	public Exception innerException(){
		return _innerException;
	}
	
	public ERROR error(){
		return _myerror;
	}
	
	public void setHttpCode(int code){
		_httpCode = code;
	}
	public int getHttpCode(){
		return _httpCode;
	}
	public void setError(ERROR newError){
		_myerror = newError;
	}
	
	@Override
	public String toString() {
		// The message part prints isNull when no inner exception is held, so toString works for
		// objects from either constructor.
		String toReturn = "DownloaderException Data - " +
			"error: " + _myerror + ". " +
			"httpCode: " + _httpCode + "\n" +
			"Exception: " + _innerException + " - " + "Exception Message: " + (_innerException != null ? _innerException.getMessage() : "isNull");
		return toReturn;
	}	
}
