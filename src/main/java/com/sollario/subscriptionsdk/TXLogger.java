/*
 * Appends timestamped lines to a private app file and exposes that file's location. All methods
 * are static synchronized, so calls within one process do not interleave.
 */
package com.sollario.subscriptionsdk;

import android.content.Context;
import android.text.format.Time;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class TXLogger {

	public static String LOGFILE			="txlog.txt";
	
	public static synchronized void recordActivity(Context c, String activity) {
	    try {
	        // MODE_APPEND creates the file if absent and adds to its end instead of overwriting
	        // it.
	        FileOutputStream fOut = c.openFileOutput(LOGFILE,
				Context.MODE_APPEND);
	        OutputStreamWriter w = new OutputStreamWriter(fOut);
	
	        Time t = new Time();
	        t.setToNow();
	        // Each call writes one line: day/month/year and 24-hour time, then ": " and the
	        // activity text.
	        w.write(t.format("%d/%m/%Y %H:%M:%S") + ": " + activity + "\n");
	
	        w.flush();
	        w.close();
	    } catch (IOException e) {
	        // Write failures are only printed, and the caller is not told.
	        e.printStackTrace();
	    }
	}
	
	public static synchronized boolean logExists(Context c) {
		File f = new File(c.getFilesDir() + "/" + LOGFILE);
		return f.exists();
	}
	
	/**
	 * Returns the path whether or not the file exists; logExists tells which.
	 */
	public static synchronized File getFile(Context c) {
		File f = new File(c.getFilesDir() + "/" + LOGFILE);
		return f;
	}

}
