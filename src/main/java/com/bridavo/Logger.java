/*
 * Sends tagged messages to logcat and/or a daily log file in the public Downloads directory, as
 * chosen by two flags; with both at their initial false, addLog does nothing.
 */
package com.bridavo;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger
{
	final String LogFile = "FleetTracker";
	boolean writeLog = false;
	boolean writeLogFile = false;
	
	String tag;
	 
	public Logger ( String tagr  )
	{
		tag = tagr;
	}
	
	public void addLog ( String message ) 
	{
		if ( writeLog )
		{
			Log.d ( tag, message );
		}
		// The file name uses the first eight characters of the timestamp (yyyyMMdd), and the
		// stream opens in append mode, so each day gets one growing file whose lines carry the
		// full yyyyMMdd_HHmmss stamp; write errors are dropped silently.
		if ( writeLogFile )
		{
			Log.d ( tag, message );
			try 
			{
				SimpleDateFormat sdf = new SimpleDateFormat ( "yyyyMMdd_HHmmss" );
				String currentDateTime = sdf.format ( new Date() );
				File path = Environment.getExternalStoragePublicDirectory ( Environment.DIRECTORY_DOWNLOADS );
				String logfile = LogFile + currentDateTime.substring ( 0, 8 ) + ".log";
				File myFile = new File ( path, logfile );
				FileOutputStream fOut = new FileOutputStream ( myFile, true );
				OutputStreamWriter myOutWriter = new OutputStreamWriter ( fOut );
				myOutWriter.append ( currentDateTime + " => " + message + "\n" );
				myOutWriter.close ( );
				fOut.close ( );
			}
			catch ( IOException e ){}
		}
	}
}
