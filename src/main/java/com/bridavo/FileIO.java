/*
 * Wraps one file in the app's private internal storage, named at construction, with a whole-file
 * read and a whole-file overwrite. Each call opens and closes its own stream, so no handle is kept
 * between calls, and failures are logged and reported through the return value instead of thrown.
 */
package com.bridavo;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileIO
{

	String fileName;
	Context context;
	Logger log;

	public FileIO ( Context contextsrc, String filename )
	{
		fileName = filename;
		context = contextsrc;
		log = new Logger ( "FileIO" );
		log.addLog ( "Create " + fileName );
	}
	
	/**
	 * Joins all lines with no separator, so line breaks are lost; returns null when the file can't
	 * be opened or read, for example before anything was written.
	 */
	public String readFile ( )
	{
		String response = null;
		try {
            StringBuilder text = new StringBuilder();
            FileInputStream fis = context.openFileInput ( fileName );
            BufferedReader br = new BufferedReader ( new InputStreamReader(new BufferedInputStream(fis)));
            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
            }
            br.close();
            response = text.toString ( );
            log.addLog ( "Read " + response );
		} catch ( IOException e ) {
			e.printStackTrace();
			log.addLog ( "Error " + e.getMessage() );
		}
		return response;
	}
	
	/**
	 * Returns true only after the bytes are written and the stream closed; any exception,
	 * including a null data argument, yields false.
	 */
	public boolean writeToFile ( String data ) 
	{
		boolean isWriten = false;
		try {
			FileOutputStream outputStream;
			// MODE_PRIVATE replaces earlier content rather than appending to it.
			outputStream = context.openFileOutput ( fileName, Context.MODE_PRIVATE );
			outputStream.write ( data.getBytes() );
			log.addLog ( "Write " + data );
			outputStream.close();
			isWriten = true;
		} catch ( Exception e ) {
			e.printStackTrace();
			log.addLog ( "Error " + e.getMessage() );
		}
		return isWriten;
	}

}
