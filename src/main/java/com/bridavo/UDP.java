package com.bridavo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Classe per la spedizione dei dati via UDP
 *
 */
public class UDP {
	
	String outputIP;
	int outPort;
	Logger log;
	
	DatagramSocket socket;
	InetAddress serverAddress;
	
	/**
	 * Leaves socket and serverAddress null.
	 */
	public UDP(){
		
	}
	
	/**
	 * Costruttore per la classe di spedizione via UDP
	 */
	public UDP(String IP, int Port){
		outputIP = IP;
		outPort = Port;
		
		//Creo il logger per UDP
		log = new Logger("UDP");
			
		//Cerco di istanziare l'indirizzo del server
		try {
			//Indirizzo del server
			serverAddress = InetAddress.getByName(outputIP);
			
            socket = new DatagramSocket();
            //Se non è abilitato, abilito il broadcast
            if (!socket.getBroadcast())
            	socket.setBroadcast(true);
        } catch (UnknownHostException e) {
        	// On failure the object is still built, with socket or serverAddress left null.
        	log.addLog("Error: " + e.getMessage());
        } 
        catch (SocketException e) {
        	log.addLog("Error: " + e.getMessage());
		} 
        catch (IOException e) {
        	// UnknownHostException and SocketException extend IOException, so they must be caught
        	// before it.
        	log.addLog("Error: " + e.getMessage());
		}
	}
	
	
	/**
	 * Spedisco i dati in UDP all'indirizzo e alla porta impostati nel costruttore
	 * udpOutputData: dati da inviare in UDP
	 */
	public void sendTo(String udpOutputData){
		// Where no constructor made the socket, the three-argument form resolves the address
		// and opens a socket itself.
		if (socket == null) {
			sendTo(outputIP, outPort, udpOutputData);
			return;
		}
		//Creo il logger per UDP
		Logger log = new Logger("UDP");
		
		//dati in uscita
		final byte buf[] = udpOutputData.getBytes();
		
		//Utilizza un Thread per fare l'invio UDP
		Thread t = new Thread(new Runnable(){
			// Uses the shared socket and serverAddress fields that the two-argument
			// constructor set.
			public void run() {
	                // Each call sends on its own thread, so sendTo returns before the packet
	                // leaves, the order between calls isn't guaranteed, and failures are only
	                // logged.
	                try {
	                	 /*
	                	  * Creo un pacchetto di dimensioni buf.length, lo carico con i dati da trasferire
	                	  * e come indirizzo di destinazione serverAddress:outPort
	                	 */
	                    DatagramPacket packet = new DatagramPacket(buf, buf.length, serverAddress, outPort);
	                    
	                    //Send the packet via the UDP Protocol
	                    socket.send(packet);
	                  
	                    log.addLog(outputIP + ":" + outPort + " -> " + udpOutputData);
	                }
	                catch (UnknownHostException e) {
	                	log.addLog("Error: " + e.getMessage());
					} catch (SocketException e) {
						log.addLog("Error: " + e.getMessage());
					} catch (IOException e) {
						log.addLog("Error: " + e.getMessage());
					}			
			}			
		});
		
		//Faccio partire il thread
		t.start();
	}
	
	/*
	 * Invio UDP dei dati 
	 * udpOutputData: dati da inviare
	 * IP: indirizzo IP di destinazione
	 * Port: indirizzo porta di destinazione
	 */
	public void sendTo(String IP, int Port, String udpOutputData){
		//Creo il logger per UDP
		Logger log = new Logger("UDP");
		
		//dati in uscita
		final byte buf[] = udpOutputData.getBytes();
		// These final copies shadow the fields, so this overload sends to the given address and
		// port, not the constructor's.
		final String outputIP = IP;
		final int outPort = Port;
		
		//Utilizza un Thread per fare l'invio UDP
		Thread t = new Thread(new Runnable(){
			public void run() {
	                DatagramSocket socket = null;
	                try {
	                	// The name is resolved inside the thread, so a slow lookup doesn't block
	                	// the caller.
	                	InetAddress serverAddress = InetAddress.getByName(outputIP);
	                	// A fresh socket is made for each call, so this overload works even after
	                	// the no-argument constructor.
	                	socket = new DatagramSocket();
	                	//Se non è abilitato, abilito il broadcast
	                	if (!socket.getBroadcast())
	                		socket.setBroadcast(true);
	                	 /*
	                	  * Creo un pacchetto di dimensioni buf.length, lo carico con i dati da trasferire
	                	  * e come indirizzo di destinazione serverAddress:outPort
	                	 */
	                    DatagramPacket packet = new DatagramPacket(buf, buf.length, serverAddress, outPort);
	                    
	                    //Send the packet via the UDP Protocol
	                    socket.send(packet);
	                    log.addLog(outputIP + ":" + outPort + " -> " + udpOutputData);
	                }
	                catch (UnknownHostException e) {
	                	log.addLog("Error: " + e.getMessage());
					} catch (SocketException e) {
						log.addLog("Error: " + e.getMessage());
					} catch (IOException e) {
						log.addLog("Error: " + e.getMessage());
					} finally {
						if (socket != null)
							socket.close();
					}
			}			
		});
		
		//Faccio partire il thread
		t.start();
	}
}
