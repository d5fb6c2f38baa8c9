package com.garvovia.utilities;

import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

import org.apache.log4j.Logger;

/** Network helpers of the applet. */
public class NetworkUtilities {

	static Logger log = Logger.getLogger(NetworkUtilities.class);

	/**
	This method tries to discover the IP address by creating a socket and  
	connecting it on an arbitrary port.  If that yields the wildcard address
	it falls back to InetAddress.getLocalHost() and then to the first
	non-loopback IPv4 address of the network interfaces.
	
	@return address the local address of the host 
*/ 
	
	public static String getLocalIPAddress(String destination) throws UnknownHostException, SocketException
	{ 
	
		InetAddress address = null; 
		InetAddress dest = null;
	
		DatagramSocket sock = null; 
	
		
		dest = InetAddress.getByName(destination); 	
	
		sock = new DatagramSocket(); 
	
		// connecting does not send any data, it only selects the local address
	
		sock.connect(dest, 12345); 
	
		address = sock.getLocalAddress(); 
	
		sock.disconnect(); 
	
		log.debug("The discovered local IP address is " + address.getHostAddress() +" using the socket to discover it"); 
	
		// getLocalAddress may return the wildcard address
		if (address.isAnyLocalAddress()) 
		{ 
			try 
			{ 
				address = InetAddress.getLocalHost(); 
			} 
		
			catch (UnknownHostException e) 
			{ 
				log.error("Cannot resolve IP address", e); 
			} 
		
			log.debug("The updated local IP address is " + address.getHostAddress()+" using getLocalHost() to discover it"); 
		
			Enumeration<NetworkInterface> interfaces = null; 
			try { 
				interfaces = NetworkInterface.getNetworkInterfaces(); 
			} catch (SocketException e) { 
				log.error("Can't read Network Interfaces", e); 
			} 
		
			boolean found = false; 
		
			while (interfaces.hasMoreElements() && !found){ 
				NetworkInterface netIf = interfaces.nextElement(); 
				log.debug("Display name: " + netIf.getDisplayName()); 
				log.debug("Addresses of this interface are:"); 
				Enumeration<InetAddress> addresses = netIf.getInetAddresses(); 
				while(addresses.hasMoreElements()){ 
					InetAddress candidate = addresses.nextElement(); 
					log.debug(candidate.getHostAddress()); 					
					if(!candidate.isLoopbackAddress() && !(candidate instanceof Inet6Address)){ 
						address = candidate; 
						found = true; 
						break; 
					} 
				} 
			} 
		
			log.debug("Selected address is " + address.getHostAddress()); 
		} 
	
			return address.getHostAddress(); 
	
	}
}
