/*
 * Saves and loads an ISerializable to one cache file, kept in app-private storage or, when the
 * caller asks for it and the card is available, in a directory on the SD card. Save writes the app
 * version code as a UTF string before the object serializes itself. Load reads that string back,
 * parses it and hands the number to Deserialize along with the stream. OpenWriter and OpenReader
 * pick the location, and on the card both first call sdFileGet, which moves any phone copy over.
 * Writer and Reader hold the stream of the call in progress, so one instance should not run
 * overlapping calls.
 */
package com.handmark.mpp.common;

import android.content.Context;

import com.handmark.mpp.GatewayApp;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.ISerializable;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Tool to operate cache file saving
 */
public class CacheFileTool
{
	protected final static String TAG = "CacheFileTool";

	protected String mFileName = "";
	protected String mSdDir = "";
	protected Context mContext = null;
	private boolean mStoreOnSD = false;
	
	protected DataOutputStream Writer = null;
	protected DataInputStream Reader = null;
	
/**
 * Constructor
 */
	public CacheFileTool(String fileName, Context ctx, boolean store_on_sdcard)
	{
		mFileName = fileName;
		mContext = ctx;
		// The SD card is used only when both the caller and Configuration agree; otherwise the
		// file stays in internal storage even if store_on_sdcard is true.
		mStoreOnSD = store_on_sdcard &&	Configuration.getSDCardStatus();
		
		if(mStoreOnSD)
		{
			// File paths are built as mSdDir + mFileName with no separator added, so this prefix
			// is expected to end with one.
			mSdDir = Configuration.getSDCardRoot() + Configuration.sdlocation();
		}
	}
	
	/**
	 * Deletes the cache directory from the SD card
	 */
	public static void clearSDcard() 
	{
		if(Configuration.getSDCardStatus())
		{
	        File path = new File(Configuration.getSDCardRoot() + Configuration.sdlocation());
	        if (path.exists()) 
	        {
	            deleteDirectory(path);
	        }
		}
	}

	/**
	 * Recursively deletes a directory
	 * @param path file pointer
	 * @return status
	 */
	static boolean deleteDirectory(File path) 
	{
	    // Children are deleted depth-first so each directory is already empty when its own delete
	    // runs; a null from listFiles is treated as having no children.
	    if (path.exists()) 
	    {
	        File[] files = path.listFiles();
	        for(int i = 0; files != null && i<files.length; i++) 
	        {
	           if(files[i].isDirectory()) 
	           {
	               deleteDirectory(files[i]);
	           }
	           else 
	           {
	               files[i].delete();
	           }
	        }
	    }
	    // Only the result of the top-level delete is returned; a child that could not be removed
	    // shows up only as false here.
	    return (path.delete());
	}
	
	
/**
 * Deletes cache file from app cache
 */
	public void DeleteCacheFile()
	{
		if(mStoreOnSD)
		{
			File f = new File(mSdDir + mFileName);
			if(f.exists())
			{
				f.delete();
			}
		}
		else
		{
			mContext.deleteFile(mFileName);
		}
		Diagnostics.d(TAG, "Removed from cache: " + mFileName);
	}
	
/**
 * Saves data into the cache file
 * @param serializable - data to serialize
 * @return true if success
 */
	public boolean Save(ISerializable serializable)
	{
		boolean ok = false;
		
		// Opening the writer replaces any existing file, so if serialization fails after this
		// point the file keeps only what was written so far.
		Writer = OpenWriter();
		if (Writer == null)
		{
			return false;
		}
		try
		{
			String versioncode = Configuration.getVersionCode() + "";
			Diagnostics.d(TAG, "Save " + mFileName + " v" + versioncode);
			// The header must come first because Load reads it before it hands the stream to
			// Deserialize.
			Writer.writeUTF(versioncode);
			ok = serializable.Serialize(Writer);
		}
		catch (Exception e)
		{
			Diagnostics.w(TAG, e);
			if (Diagnostics.getInstance().isEnabled())
			{
				e.printStackTrace();
			}
		}
		try
		{
			Writer.flush();
			Writer.close();
		}
		catch (IOException e)
		{
			Diagnostics.w(TAG, e);
		}
		
		return ok;
	}

	
/**
 * Loads data from the cache file
 * @param serializable - data to deserialize
 * @return true if success
 */
	public boolean Load(ISerializable serializable)
	{
		boolean ok = false;

		Reader = OpenReader();
		if (Reader == null)
		{
			// A missing file or a null context produces no reader, and this counts as a successful
			// load with nothing restored and the object left as it was.
			ok = true;//OK: last cache save is failed, already completing load
		}
		else
		{
			try
			{
				String version = Reader.readUTF();
				Diagnostics.d(TAG, "Load " + mFileName + " v" + version);
				// The header Save wrote, for example the string "42", becomes the number 42 here
				// and is passed to Deserialize.
				int iver = Utils.ParseInteger(version);
				ok = serializable.Deserialize(Reader, iver);
			}
			catch (EOFException e)
			{
				Diagnostics.w(TAG, e);
			}
			catch (IOException e)
			{
				Diagnostics.w(TAG, e);
			}
			catch(OutOfMemoryError e)
			{
				// Running out of memory while deserializing is caught so that Load returns false,
				// after GatewayApp is asked to recover memory.
				GatewayApp.tryMemoryRecovery();
				Diagnostics.w(TAG, e);
			}
			finally
			{
				try
				{
					Reader.close();
				}
				catch (IOException e)
				{
					Diagnostics.w(TAG, e);
				}
			}
		}
		return ok;
	}
	
	/**
	 * Copies file with NIO
	 * @param deviceFile internal file which needs to be moved to SD
	 * @param sdFile sd file which is saved
	 * @throws IOException
	 */
	protected void copyCacheFileNIO(String deviceFile, File sdFile) throws IOException
	{
		FileChannel srcChannel = null;
		FileChannel dstChannel = null;
		try
		{
			FileInputStream fis = mContext.openFileInput(deviceFile);
			srcChannel = fis.getChannel();
			dstChannel = new FileOutputStream(sdFile).getChannel();
			dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
		}
		finally
		{
			if(null != srcChannel)
			{
				srcChannel.close();
			}
			if(null != dstChannel)
			{
				dstChannel.close();
			}
		}
	}

	/**
	 * @return true if file exists in SD card
	 */
	public boolean sdFileExists()
	{
		File sdFile = new File(mSdDir + mFileName);
		return sdFile.exists();
	}
	
	/**
	 * (If file exists on phone) moves internal file to external file
	 * @return the SD card file
	 */
	protected File sdFileGet()
	{
		// If a copy exists in internal storage, it is copied onto the card and then deleted from
		// the phone. The returned File may not exist when neither copy did.
		File PhoneFile = mContext.getFileStreamPath(mFileName);
		File sdFile = new File(mSdDir + mFileName);
		File sdDir = new File(mSdDir);

		try
		{
			if(!sdDir.exists())
			{
				sdDir.mkdirs();
			}

			if(PhoneFile.exists())
			{
				// delete cache file from SD card if the one on the phone is newer
				if(sdFile.exists() && (PhoneFile.lastModified() > sdFile.lastModified()))
				{
					sdFile.delete();
				}

				// copy cache file from phone to SD card
				sdFile.createNewFile();

				// The phone file is deleted only after the copy completes; if the copy throws, the
				// phone file is kept and the IOException is only logged.
				copyCacheFileNIO(mFileName, sdFile);
				
				// remove old file from phone
				mContext.deleteFile(mFileName);
			}
		}
		catch (IOException e)
		{
			Diagnostics.w(TAG, e);
		}

		return sdFile;
	}
	
	/**
	 * Opens DataInputStream to read cache file: on SD card or on phone
	 * @return DataInputStream object
	 */
	protected DataInputStream OpenReader() 
	{
		DataInputStream rdr = null;

        try
        {
        	if (mContext != null) 
            {
        		if(mStoreOnSD)
        		{
        			// Reading from the card also triggers the move from the phone; if no file
        			// exists afterwards, rdr stays null.
        			File sdFile = sdFileGet();

	        		if(sdFile.exists())
	    	        {
	        			rdr = new DataInputStream(new FileInputStream(sdFile));
	    	        }
        		}
        		else
       			{
	       			// When no cache file exists yet, openFileInput throws FileNotFoundException,
	       			// which the catch below ignores, so null is returned.
	       			FileInputStream stm = mContext.openFileInput(mFileName);
	       			rdr = new DataInputStream(stm);
       			}
            }
        } 
        catch (FileNotFoundException e)
        {
        	// no cache file yet
       	} 
        catch (Exception e)
        {
        	Diagnostics.e(TAG, e);
        }
		return rdr;
	}

	/**
	 * Opens writer on SD card or regular file on the phone
	 * @return DataOutputStream object
	 */
	protected DataOutputStream OpenWriter() 
	{
		DataOutputStream wrx = null;
		try
		{
			if (mContext != null)
			{
				if(mStoreOnSD)
				{
					File sdFile = sdFileGet();
					wrx = new DataOutputStream(new FileOutputStream(sdFile));
				}
				else
				{
					FileOutputStream stm = mContext.openFileOutput(mFileName, Context.MODE_PRIVATE);
					wrx = new DataOutputStream(stm);
				}
			}
		}
		catch (FileNotFoundException e)
		{
			Diagnostics.w(TAG, e);
		}
		catch (Exception e)
		{
			Diagnostics.e(TAG, e);
		}
		return wrx;
	}
}
