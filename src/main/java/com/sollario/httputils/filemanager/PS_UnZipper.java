/*
 * Extracts every entry of a zip archive into a destination folder on an AsyncTask background
 * thread, reporting progress and outcome through a PS_UnZipListener. unzip joins the folder and
 * file name and starts UnZipTask; doInBackground walks the entries and reports the entry total and
 * running count, while unzipEntry copies each entry in 4096-byte chunks and reports byte progress.
 * Failures go to unZipError and set the shared _errored flag, which stops the entry loop and
 * suppresses finishedSuccessfully in onPostExecute. Each entry name is resolved against the
 * canonical destination folder and rejected if it would land outside it.
 */
package com.sollario.httputils.filemanager;

import android.os.AsyncTask;
import android.util.Log;

import com.sollario.utilities.Consts;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PS_UnZipper {
	
	private static final String TAG = "PS_UnZipper";
	/**
	 * Gates only the error log in doInBackground; the other log calls in this class check
	 * Consts.isDebug instead.
	 */
	protected static boolean isDebug;
    private String mFileName;
    private String mFilePath;
    private String mDestinationPath;
    private PS_UnZipListener _listener;
    /**
     * Set by any failure in the task and read after each entry and in onPostExecute; it is never
     * cleared, so it carries over if unzip is called again on the same instance.
     */
    protected boolean _errored;
    
    
    /**
     * Only stores its arguments; nothing is opened or read until unzip is called.
     */
    public PS_UnZipper(String fileNameIncludingExt, String zipFolder, String destinationFolder, PS_UnZipListener l)
    {
        mFileName       = fileNameIncludingExt;
        mFilePath       = zipFolder;
        mDestinationPath   = destinationFolder;
        _listener       = l;
    }
    
    public void unzip() {
        if (Consts.isDebug) Log.v(TAG, "Unzipping " + this.mFilePath + " ## " + this.mFileName + " to " + this.mDestinationPath);

        // For example, folder "/sdcard/dl" and name "pack.zip" give "/sdcard/dl/pack.zip".
        String filePath = mFilePath + "/" + mFileName;

        if (Consts.isDebug) Log.d(TAG, "File: " + filePath);
        
        UnZipTask unZipTask = new UnZipTask();
        // A new task is built per call because an AsyncTask instance can be executed only once;
        // execute returns at once and results arrive through the listener.
        unZipTask.execute(filePath, mDestinationPath);
        
    }
    
    private class UnZipTask extends AsyncTask<String, Void, Boolean> {

        @SuppressWarnings("rawtypes")
        @Override
        protected Boolean doInBackground(String... params) {
        	
        	// Names the worker thread after the task class plus the archive name, such as
        	// "UnZipTaskpack.zip", so it can be told apart in thread dumps.
        	Thread.currentThread().setName(this.getClass().getSimpleName() + mFileName);

            String filePath 			= params[0];
            String destinationPath 		= params[1];

            File archive = new File(filePath);
            
            try {
                ZipFile zipfile = new ZipFile(archive);
                
                if (_listener != null) {
                	// The total counts directory entries too, so setCurrent reaches it once every
                	// entry has been processed.
                	_listener.setTotal(zipfile.size());
                }
                
                int count = 0;
                for (Enumeration e = zipfile.entries(); e.hasMoreElements();) {
                    ZipEntry entry = (ZipEntry) e.nextElement();
                    unzipEntry(zipfile, entry, destinationPath);
                    count++;
                    
                    if (_listener != null) {
                    	_listener.setCurrent(count);
                    }
                    
                    // Checked after setCurrent, so the entry that failed is still counted before
                    // the loop stops.
                    if (_errored) break;
                }
                
                zipfile.close();
            } catch (Exception e) {
                if (isDebug) Log.e(TAG, "Error while extracting file " + archive, e);
                
                _listener.unZipError(e);
                _errored = true;
                
                // onPostExecute decides by _errored, not by this return value.
                return false;
            }
            
            return true;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread; on failure nothing is sent here because unZipError was
            // already called.
            if (!_errored) _listener.finishedSuccessfully();
        }

		/**
		 * Failures are reported to the listener and recorded in _errored rather than propagated,
		 * so doInBackground's loop continues until it checks the flag.
		 */
		private void unzipEntry(ZipFile zipfile, ZipEntry entry, String outputDir) throws IOException {

            try {
                if (entry.isDirectory()) {
                    createDir(resolveEntry(outputDir, entry.getName()));
                    return;
                }
                
                File outputFile = resolveEntry(outputDir, entry.getName());
                // Needed because an archive may list a file before its folder entry, or have no
                // folder entries at all.
                if (!outputFile.getParentFile().exists()) {
                    createDir(outputFile.getParentFile());
                }
                
                BufferedInputStream inputStream = new BufferedInputStream(zipfile.getInputStream(entry));
                FileOutputStream outputStream = null;
                
                try
				{
                	outputStream = new FileOutputStream(outputFile);

					byte[] buffer = new byte[4096];

					// The maximum is the entry's uncompressed size in bytes, or -1 when the
					// archive does not record it.
					_listener.progressBarMax((int)entry.getSize());
					int len;
					int pos = 0;
					while ((len = inputStream.read(buffer)) != -1) {
						outputStream.write(buffer, 0, len);
						pos += len;
						// The reported value is cumulative, so a 10000-byte entry read in full
						// buffers reports 4096, 8192 and then 10000.
						_listener.progressBarUpdate(pos);
					}
				} 
                catch (Exception e)
				{
					_listener.unZipError(e);
					_errored = true;
				}
				finally
				{
					// the output stream is null if it could not be opened
					if (outputStream != null) outputStream.close();
	                inputStream.close();
				}
            }
            catch (Exception e) {
                _listener.unZipError(e);
                _errored = true;
            }

        }
        
        /**
         * Canonicalizing both paths resolves ".." and links before comparing; with base
         * "/data/out", entry "../x" becomes "/data/x", which lacks the prefix "/data/out/" and
         * throws. Appending the separator keeps a sibling such as "/data/output" from passing the
         * check.
         */
        private File resolveEntry(String outputDir, String entryName) throws IOException {
            File base = new File(outputDir).getCanonicalFile();
            File target = new File(base, entryName).getCanonicalFile();
            String basePath = base.getPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            if (!target.equals(base) && !target.getPath().startsWith(prefix)) {
                throw new IOException("Zip entry is outside of the target directory: " + entryName);
            }
            return target;
        }
        
        /**
         * An existing path returns at once; if mkdirs fails the error is reported, _errored is set
         * and the exception is thrown to the caller.
         */
        private void createDir(File dir) {
            if (dir.exists()) {
                return;
            }
            
            if (!dir.mkdirs()) {
                RuntimeException ex = new RuntimeException("Could not create directory: " + dir);
                
                _errored = true;
                _listener.unZipError(ex);
                throw ex;
            }
        }
        
    }
    
    /**
     * setTotal and setCurrent count archive entries, while progressBarMax and progressBarUpdate
     * count bytes of the current entry; all but finishedSuccessfully are called from the
     * background thread.
     */
    public interface PS_UnZipListener
    {
    	public void setTotal(int total);
    	
    	public void setCurrent(int current);
    	
    	public void progressBarUpdate(int progress);
    	
    	public void progressBarMax(int max);
    	
    	public void unZipError(Exception ex);
    	
    	public void finishedSuccessfully();
    }

	public String getFileName() {
		return mFileName;
	}

	public String getFilePath() {
		return mFilePath;
	}

	public String getDestinationPath() {
		return mDestinationPath;
	}
    
}
