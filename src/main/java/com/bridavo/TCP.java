/*
 * Sends one string to a host and port over a new TCP connection, on a fresh thread for each call,
 * so sendTo returns at once and the caller gets no result; errors are only logged.
 */
package com.bridavo;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class TCP
{

	public void sendTo ( String IP, int Port, String tcpOutputData ) 
	{
		Logger log = new Logger ( "TCP" );
	    final String outputIP = IP;
	    final int outPort = Port;
		new Thread(new Runnable() {
			   public void run() 
			   {
				   // try-with-resources closes the socket even when the write fails; flush pushes
				   // the buffered text out before closing.
				   try ( Socket s = new Socket ( outputIP, outPort ) ) {
					   BufferedWriter out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream()));
					   out.write ( tcpOutputData );
					   out.flush();
					   out.close();
					   log.addLog ( outputIP + ":" + outPort + " -> " + tcpOutputData ); 
					} catch (UnknownHostException e) {
						log.addLog ( "Error: " + e.getMessage() );
					} catch (SocketException e) {
						log.addLog ( "Error: " + e.getMessage() );
					} catch (IOException e) {
				   		log.addLog ( "Error: " + e.getMessage() );
					}
			   }
		 }).start();
	}
	
}
