/*
 * Performs a blocking HTTP GET and returns the body with its line breaks dropped, since readLine
 * strips each terminator; a body of "a\nb" comes back as "ab".
 */
package com.bridavo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class Http
{

	Logger log;

	public Http ( )
	{
		log = new Logger ( "Http" );
	}

	public String get ( String url ) throws IOException
	{
		HttpURLConnection connection = ( HttpURLConnection ) new URL ( url ).openConnection ( );
		try {
			StringBuilder text = new StringBuilder();
			BufferedReader br = new BufferedReader ( new InputStreamReader ( connection.getInputStream ( ) ) );
			String line;
			while ((line = br.readLine()) != null) {
				text.append(line);
			}
			br.close();
			log.addLog ( "Get " + url + " -> " + text );
			return text.toString ( );
		} finally {
			// Runs on success and on a failed read alike, so no connection is left open.
			connection.disconnect ( );
		}
	}

}
