/*
 * A browser applet that acts as a SIP softphone controller: page JavaScript calls its public
 * methods to log in, place, accept, decline or end calls, send DTMF and manage presence, and it
 * passes these on to a SipManager and a MediaManager. Results come back through the processEvent
 * overloads, which update the shared callStatus and registrationStatus codes and report to a page
 * callback as a String array whose first entry names the event. init must run first, because it
 * obtains the page window and tests UDP. readParams or login must run next, because they resolve
 * the callback and create the SIP manager, media manager and timers. After that, two timer threads
 * keep re-registering and sending keep-alives until logout or destroy cancels them.
 */
package com.garvovia.control;

import com.garvovia.presence.PresentityManager;
import com.garvovia.protocol.sip.SipManager;
import com.garvovia.utilities.NetworkUtilities;
import com.sun.mc.softphone.media.MediaManager;
import com.sun.mc.softphone.media.MediaManagerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.sip.ObjectInUseException;
import javax.swing.JApplet;

import netscape.javascript.JSObject;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class Controller extends JApplet {

	private static final long serialVersionUID = 1070770336672032631L;
	
	static Logger log = Logger.getLogger(Controller.class.getName());
	
	/**
	 * Set by the constructor, so the applet object the browser creates is the one getInstance
	 * hands out; getInstance builds a new Controller only when no constructor has run yet.
	 */
	private static Controller instance = null;
	
	private SipManager sipManager;
	/**
	 * mediaManager is taken from MediaManagerFactory in startApp and carries normal calls.
	 * referMediaManager is a second one made with getInstance(false) for transferred calls, and
	 * referredCall decides which of the two the event handlers use.
	 */
	private MediaManager mediaManager, referMediaManager;
	private PresentityManager presentityManager;
	
	//network variables
	private int audioPort;
	private String username;
	private String displayName;
	private String password;
	private String registrar;
	private String outboundProxy;
	/**
	 * window comes from JSObject.getWindow in init. readParams walks from it to callbackObject,
	 * and most handlers call callbackObject without a null check, so readParams must have run
	 * before calls or events arrive.
	 */
	private JSObject window;
	private JSObject callbackObject;
	private String callbackMethod;
	
	private boolean playSounds;
	
	// timers and status
	private int registrationPeriod;
	private Timer registrationTimer;
	/**
	 * Codes as used below: 10 while registration awaits authentication (set in startApp), 20
	 * online, 15 offline, -10 failed or timed out. setResponse uses 10 to choose between finishing
	 * a REGISTER and a proxy challenge.
	 */
	private int registrationStatus;
	/**
	 * 10 is set by an incoming call awaiting the user, 20 by makeCall, and 30 by acceptCall or an
	 * established call; getState turns these codes into text.
	 */
	private int callStatus; // no call = 0, call pending = 10, call in progress = 20, call established = 30
	/**
	 * True from makeCall(to, refer) until the call finishes or the transfer target is busy. While
	 * true, media goes through referMediaManager and Info events are not forwarded to the page.
	 */
	private boolean referredCall;
	
	private boolean UDP_OK;
	private String host;
	
	/**
	 * The incoming call event still being handled; hangUp and the call-finished handler clear it.
	 */
	private IncomingCallEvent incEvt;
	
	/**
	 * Subscription lifetime in seconds; removeSubscription sends 0 instead to end a subscription.
	 */
	private final int DEFAULT_EXPIRES_TIME = 3600;
	
	/**
	 * Seconds between keep-alives, multiplied by 1000 wherever it is handed to a Timer.
	 */
	private final int KEEP_ALIVE_INTERVAL = 30;
	private Timer keepAliveTimer;
	
	
	
	

	
	public Controller(){
		instance = this;
	}

	public static Controller getInstance(){
		if(instance == null){
			log.debug("Creating new instance of Controller");
			instance = new Controller();
		}
		
		return instance;
	}
	
	/**
	 * Applet lifecycle entry. It sets up log4j to write DEBUG output to the console, logs the
	 * manifest attributes, obtains the page window and tests UDP. A failing manifest read is only
	 * logged. When UDP fails the method returns early, and readParams later reports the "UDP"
	 * error.
	 */
	public void init(){
		
		System.setSecurityManager(null);
		
		// set the default locale to english
		Locale.setDefault(Locale.ENGLISH);
		
		Properties props = new Properties();
		props.setProperty( "log4j.rootLogger", "DEBUG, stdout");
		props.setProperty( "log4j.appender.stdout", "org.apache.log4j.ConsoleAppender" );
		props.setProperty( "log4j.appender.stdout.layout", "org.apache.log4j.PatternLayout" );
		props.setProperty( "log4j.appender.stdout.layout.ConversionPattern", "[%d{ABSOLUTE}] %p [%t] %c - %m%n" );
		
		PropertyConfigurator.configure(props);
		
		//reading application parameters from the manifest file
		String pathToManifest = "jar:" + getCodeBase().toString() + "sip_call_signed.jar!/META-INF/MANIFEST.MF";
		try(InputStream manifestStream = new URL(pathToManifest).openStream()){
			Manifest manifest = new Manifest(manifestStream);
			Attributes attributes = manifest.getMainAttributes();
			String impVendor = attributes.getValue("Implementation-Vendor");
			String impTitle = attributes.getValue("Implementation-Title");
			String impVersion = attributes.getValue("Implementation-Version");
			
			log.debug("Application vendor: " + impVendor);
			log.debug("Application name: " + impTitle);
			log.debug("Application version: " + impVersion);
			log.debug("Codebase: " + getCodeBase().toString());
		}catch(IOException ex){
			log.warn("Error while reading manifest file: " + ex.getMessage());
		}
		
		log.debug("Applicaton started.");
		
		// The window is obtained before the UDP test so that readParams can still resolve the
		// callback and report an error when UDP is unavailable.
		window = JSObject.getWindow(this);
		
		UDP_OK = testUDP();
		
		if(UDP_OK){
			// One pixel by one pixel keeps the applet effectively invisible on the page; all
			// interaction goes through JavaScript.
			this.setSize(1, 1);
			callStatus = 0;			
			audioPort = 0;
		}else{
			return;
		}
		
		
	}
	
	public void start(){
		log.debug("Applet started");
	}
	
	public void stop(){
		log.debug("applet stopped");
	}
	
	
	public void destroy(){
		atExit();
	}
	
	/**
	 * Setup entry from the page. Example: uri "\"Desk\" <u@d>" with server "s:5060" gives
	 * displayName "Desk", username "u@d", registrar "d" and outboundProxy "s". It then resolves
	 * the local address and the callback. It starts SIP only if UDP works and the server name
	 * resolves; otherwise it sends an "Error" callback.
	 */
	public void readParams(String server, String uri, String password, int expires, boolean playSounds, String jsobject, String jsmethod){
		
		log.debug("readParams");
		
		// reading the uri
		
		String username;
		int lt_pos = uri.indexOf("<");
		int gt_pos = uri.indexOf(">");
		
		// The uri is split only when both angle brackets are present. Otherwise the whole uri
		// becomes the username and displayName keeps its earlier value, which may be null.
		if(lt_pos != -1 && gt_pos != -1){

			username = uri.substring(lt_pos+1,gt_pos);
			String displayName = uri.substring(0,lt_pos);
			// Removes single and double quotes around the display name, then trims the spaces left
			// before the "<".
			displayName = displayName.replaceAll("['\"]", "");
			displayName = displayName.trim();
			this.displayName = displayName;
		}else{
			username = uri;
		}
		
		// This runs before the port is stripped, so uri "u" with server "s:5060" yields username
		// "u@s:5060" and registrar "s:5060", while outboundProxy becomes "s".
		if(username.indexOf("@") == -1){
			this.username = username+"@"+server;
			registrar = server;
		}else{
			this.username = username;
			registrar = username.substring(username.indexOf("@")+1,username.length());		
		}
		
		log.debug("registrar: " + registrar);
		log.debug("username: " + this.username);
		
		// if IP address is specified server, the port number is truncated
		if(server.indexOf(":") != -1){
			server = server.substring(0,server.indexOf(":"));
		}
		
		outboundProxy = server; //also server
		
		
		log.debug("server: " + outboundProxy);
		
		// setting the provided Authentication credentials and expiration time
		this.password = password;
		registrationPeriod = expires;
		
		// getting the local IP address from the machine
		String addr = "0.0.0.0";
		
		
		try {
			addr = NetworkUtilities.getLocalIPAddress(outboundProxy);
		} catch (UnknownHostException e) {
			
			e.printStackTrace();
		} catch (SocketException e) {
			
			e.printStackTrace();
		}

		host = addr;
		
		
		// navigating the hierarchy of objects to get to the desired target callback JsObject
		log.debug(jsobject);
		// The dotted path is resolved one member at a time from the window, so "a.b.c" gives
		// window.a, then .b, then .c.
		String[] hierarchy = jsobject.split("\\.");
		JSObject obj = (JSObject)window.getMember(hierarchy[0]);
		for(int i = 1; i < hierarchy.length; i++){
			obj = (JSObject)obj.getMember(hierarchy[i]);
		}
		callbackObject = obj;
		callbackMethod = jsmethod;
		
		log.debug("callback object: " + callbackObject);
		log.debug("callback method: " + callbackMethod);
		

		this.playSounds = playSounds;
		
		if(UDP_OK){
			boolean serverOK = testServer(outboundProxy);
			if(serverOK){
				startApp(outboundProxy);
			}else{
				callbackObject.call(callbackMethod, new String[]{"Error", "server"});
			}
		}else{
			callbackObject.call(callbackMethod, new String[]{"Error", "UDP"});
		}
		
		
	}
	
	/**
	 * Creates the SipManager only if none exists; logout sets it to null, so a later login builds
	 * a fresh one. It marks presence closed/offline, replaces both timers and marks registration
	 * as pending. The registration task is scheduled with no delay, so it runs on the timer thread
	 * as soon as it is queued.
	 */
	private void startApp(String server){
		if (this.sipManager == null) {
			this.sipManager = new SipManager(this, server);
		}

		this.presentityManager = sipManager.getPresentityManager();
		this.presentityManager.setLocalUser(this.username);
		this.presentityManager.setStatus("closed");
		this.presentityManager.setSubStatus("offline");
		this.presentityManager.setLocalIP(this.host);
		
		
		
		// a repeated login replaces the timers of the last one
		if(registrationTimer != null){
			registrationTimer.cancel();
			keepAliveTimer.cancel();
		}
		
		// setting up the registration timer
		registrationTimer = new Timer();
		setupRegistrationTimer();
		
		// setting up the keep alive timer
		keepAliveTimer = new Timer();
		setupKeepAliveTimer();
		
		
		// While the status is 10, setResponse finishes the REGISTER and getState reports "auth".
		registrationStatus = 10; //auth pending
		
		this.mediaManager = MediaManagerFactory.getInstance();
	}
	
	
	/** Authenticates a user with javascript */
	public void authenticate(String authenticateHeader, String method, String requestURI){
		log.debug("SIP header content: " + authenticateHeader);
		log.debug("Method: " + method);
		log.debug("Request URI: " + requestURI);
		callbackObject.call(callbackMethod, new String[]{"Authenticate",authenticateHeader, method, requestURI});
		
	}
	
	/** Set the response value and call method shich finishes the authentication */
	public void setResponse(String response){
		log.debug("Controller:: setResponse()");
		log.debug("Response from WM: " + response);
		String str = "response=\"";
		int start = response.indexOf(str)+str.length();
		response = response.substring(start, start+32);
		log.debug("response to set: " + response);
		if (registrationStatus == 10) {
				log.debug("finishing registration");
				sipManager.finishRegister(response);
		} else {
				log.debug("finishing proxy authentication");
				sipManager.finishAuthentication(response);
		}		
	}
	
	
	/** makes a call (no refer) */
	public void makeCall(String to, boolean videoOut, boolean videoIn){

		referredCall = false;
		String from = getUsername();    
		

		log.debug("makeCall:\nto:"+to+"\nfrom: "+from+"\nvideo: "+videoOut);

		callStatus = 20;
		
		audioPort = 49230;
		
		try {
			
			mediaManager.initialize(host, audioPort, null, null, false);
		} catch (IOException ex) {
			log.fatal("Cannot initialize MediaManager", ex);
		}

		/** data to be used in the creation of SDP body*/
		String sdp = null;
		try {
			sdp = mediaManager.generateSdp(to);
		} catch (IOException ex) {
			log.fatal("Could not generate SDP body", ex);
		}
		
		sipManager.createSession(to, sdp);
		
		
	}
	
	/** makes a call with refer */
	public void makeCall(String to, boolean refer){
		
		referredCall = true;
		String from = getUsername();    
		

		log.debug("makeCall:\nto:"+to+"\nfrom: "+from);
		
		callbackObject.call(callbackMethod, new String[]{"Info","Trasnfering to " + to});

		callStatus = 20;
		
		audioPort = 49230;
		
		referMediaManager = MediaManagerFactory.getInstance(false);
		
		try {
			
			referMediaManager.initialize(host, audioPort, null, null, false);
		} catch (IOException ex) {
			log.fatal("Cannot initialize MediaManager", ex);
		}

		/** data to be used in the creation of SDP body*/
		String sdp = null;
		try {
			sdp = referMediaManager.generateSdp(to);
		} catch (IOException ex) {
			log.fatal("Could not generate SDP body", ex);
		}
		
		sipManager.createSession(to, sdp);
		
		
	}
	
	/** hang up the current call */
	public void hangUp(){
		
		log.debug("Controller:: hangUp()");
		
		if(callStatus == 20 && playSounds){
			mediaManager.stopPlayingFile();
		}
		
		if(callStatus == 30 || callStatus == 20){
			callStatus = 0;
			log.debug("Call status updated to NO_CALL");
			sipManager.closeSession();
		}
		
		incEvt = null;
	}
	
	
	/** accepts an incoming call */
	public void acceptCall(boolean transmitVideo, boolean receiveVideo){
		log.debug("Controller:: acceptCall()");
		if(callStatus == 10){
			log.debug("call accepted");

			callStatus = 30;

			/** data to be used in the creation of SDP body*/
			String sdp = null;
			try {
				sdp = mediaManager.generateSdp(true);
			} catch (IOException ex) {
				log.fatal("Could not generate SDP body", ex);
			}
			log.debug("sdp generated: "+'\n'+sdp);
			
			try {
				mediaManager.start();
			} catch (IOException ex) {
				log.fatal("Media manager could not start", ex);
			}
			
		
			CallAcceptedEvent evt = new CallAcceptedEvent("User accepted the call.",this);
			evt.setSdpInfo(sdp);
			sipManager.processEvent(evt);
			
		}
	}
	
	/** decline an incoming call */
	public void declineCall(){
		log.debug("Controller:: declineCall()");
		if(callStatus == 10){
			log.debug("call declined");
			callStatus = 0;
			mediaManager.stopPlayingFile();
			sipManager.processEvent(new UserBusyEvent("User is busy.",this));
		}
		
		
	}
	
	/** sends dtmf signal */
	public void sendDTMF(String key){
		log.debug("sending dtmf key: "+key);

	    mediaManager.startDtmf(key);

		try {
			Thread.sleep(350);
		} catch (InterruptedException ex) {
			log.error("Sleeping interrupted", ex);
		}

	    mediaManager.stopDtmf();
	}
	
	/** logout the user */
	public void logout(){
		log.debug("Controller:: logout()");
		presentityManager.setStatus("closed");
		presentityManager.setSubStatus("offline");
		
		
		keepAliveTimer.cancel();
		registrationTimer.cancel();		

		this.sipManager.removeBinding();
		
		if(callbackObject != null){
			callbackObject.call(callbackMethod, new String[]{"RegistrationEvent", "", "offline"});
		}
		
		log.debug("User " + username + " was logged out");
		
		try {
			this.sipManager.cleanUp();
		} catch (ObjectInUseException ex) {
			log.error("Can't stop SIP services");
		}
		
		sipManager = null;
		
		log.debug("SIP services stopped");
		
	}
	
	/** login the user(registration) */
	public void login(int expires, String server, String uri, String password){
		
		log.debug("Controller:: login");
		
		// server is null only when registering with javascript, in other case it is a real address
		boolean serverOK = true;
		if(server != null){
			
			if(uri.indexOf("@") == -1){
				this.username = uri+"@"+server;
				registrar = server;
			}else{
				this.username = uri;
				registrar = uri.substring(uri.indexOf("@")+1,uri.length());		
			}
			
			log.debug("registrar: " + registrar);
			log.debug("username: " + this.username);
			
			// if IP address is specified server, the port number is truncated
			if(server.indexOf(":") != -1){
				server = server.substring(0,server.indexOf(":"));
			}
			
			outboundProxy = server; //also server
			
			
			log.debug("server: " + outboundProxy);
					
								
					
			
			serverOK = testServer(outboundProxy);
			
			this.password = password;
			
		}
		

		log.debug("expires: " + expires);
		registrationPeriod = expires;
		
		if(serverOK){
			startApp(outboundProxy);
		}else{
			callbackObject.call(callbackMethod, new String[]{"Error", "server"});
		}
		
		
	}
	
	/** subscribes for a presence service */
	public void sendSubscribe(String address){
		log.debug("Controller:: subscribe("+address+")");
		sipManager.sendSubscribe(address, DEFAULT_EXPIRES_TIME);
	}
	
	/** removes a presence subscription */
	public void removeSubscription(String address){
		log.debug("Controller:: removeSubscription("+address+")");
		
		if(presentityManager.isNotifier(address)){
			sipManager.sendSubscribe(address, 0);
		}
		
	}
	
	/** sends a new status immemediatelly */
	public void statusChange(String newStatus){
		log.debug("Controller:: changeStatus("+newStatus+")");
		presentityManager.changeStatus("open", newStatus);
	}
	
	/** return status of the UA */
	public String getState(){
		String result;
		if(registrationStatus == 10){
			result = "auth";
		}else if(callStatus == 10){
			result = "Call pending";
		}else if(callStatus == 20){
			result = "Call in progress";
		}else if(callStatus == 30){
			result = "Calling";
		}else{
			result = presentityManager.getSubStatus();
		}
		return result;
	}
	
	/**
	 * Binds and at once closes a UDP socket on each port from 5060 to 5080 inclusive, 21 ports in
	 * all, stopping at the first success. For example, if 5060 is taken and 5061 is free, it
	 * returns true after two tries. It returns false only if every bind throws.
	 */
	public boolean testUDP(){
		boolean result = false;
		int initialPort = 5060;
		int maxPort = 5080;

		for(int i = initialPort; i <= maxPort; i++){
			try{
				new DatagramSocket(i).close();
				result = true;
				UDP_OK = true;
				log.debug("UDP transport ok");
				break;
			}catch(SocketException ex){
				;
			}
		}
		
		return result;
	}
	
	/**
	 * Checks only that the name resolves (an IP literal is just parsed); no packet is sent to the
	 * server.
	 */
	public boolean testServer(String server){
		boolean result = false;
		try{
			InetAddress.getByName(server);
			log.debug("Server " + server + " is reachable");
			result = true;
		}catch(UnknownHostException ex){
			result = false;
			log.error("Server " + server + " is unreachable");
		}
		
		return result;
	}

	public void setRegistrationPeriod(int registrationPeriod) {
		this.registrationPeriod = registrationPeriod;
	}
	
	public int getRegistrationStatus() {
		return registrationStatus;
	}

	public void setRegistrationStatus(int registrationStatus) {
		this.registrationStatus = registrationStatus;
	}
	
	/** Processing event: IncomingCallEvent */
	public void processEvent(IncomingCallEvent evt){
		log.debug("incoming call event");
		
		String flag = evt.getFlag();
		
		boolean reinvite = false;
		boolean replaces = false;
		boolean normal = true;
		
		log.debug("flag is set to "+flag);
		
		if(flag != null){
			reinvite =  evt.getFlag().equalsIgnoreCase("reinvite");
			replaces = evt.getFlag().equalsIgnoreCase("replaces");
			normal = !(reinvite || replaces);
		}
		
		log.debug("normal is "+normal);
		

		if(normal && callStatus != 0){
			sipManager.sendBusyHere();
		}else{
			
			audioPort = 49230;
			
			try {
				
				mediaManager.initialize(host, audioPort, null, null, false);
			} catch (IOException ex) {
				log.fatal("Cannot initialize MediaManager", ex);
				return;
			}
			
			try{
				if(evt.getSdpInfo() != null){
					mediaManager.setRemoteSdpData(evt.getSdpInfo());
					log.debug("sdp set");
				}
			}catch(ParseException ex){
				log.error("No media formats in common, ending call", ex);
				callStatus = 0;
				sipManager.processEvent(new CallDeclinedEvent("media",this));
				callbackObject.call(callbackMethod, new String[]{"CallFinished","format"});
				
				return;
				
			}
			
			//plays the ring tone if enabled
			if(playSounds && normal){
				try {
					
					mediaManager.startPlayingFile("ring_tone.au");
					
				} catch (IOException ex) {
					log.fatal("Cannot play ring tone", ex);
				}
			}
			
			incEvt = evt;
			
			
				
			// Status 10 is set before the replaces branch because acceptCall acts only on a
			// pending call; a re-INVITE keeps the current status.
			if(!reinvite){
				callStatus = 10;
			}
			
			
				
				// A re-INVITE only refreshes media and a replacing call is accepted at once, so
				// neither one is announced to the page.
				if(reinvite){
					return;
				}else if(replaces){
					acceptCall(false, false);
					return;
				}
				
				
				
				String video = "false";
				// Video is reported as "true" when the offer has a nonzero remote video port.
				if(incEvt.getRemoteVideoPort() != 0){
					video = "true";
				}
				callbackObject.call(callbackMethod, new String[]{"IncomingCall", evt.getFrom(),video});
				
			
			
			
		}
		
	}
	
	/** Processing event: CallEstablishedEvent */
	public void processEvent(CallEstablishedEvent evt){
		log.debug("call established event");
		callStatus = 30;
		
		if(playSounds){
			mediaManager.stopPlayingFile();
			log.debug("ring tone stopped");
		}
		String initialized = "false";
		if(evt.getInitializedBy().equals(getUsername())){
			initialized = "true";
		}
		
		if(referredCall){
			initialized = "false";
		}
		
		callbackObject.call(callbackMethod, new String[]{"CallEstablished",evt.getFrom(), initialized});
		
		
		if(evt.getSdpInfo() != null){

			MediaManager mManager;
			if(referredCall){
				mManager = referMediaManager;
				try {
					
					mediaManager.stop();
					
				} catch (IOException e) {
					
					e.printStackTrace();
				}
				
			}else{
				mManager = mediaManager;
			}
			
			try {
				// applies the remote SDP data received with the established call
				mManager.setRemoteSdpData(evt.getSdpInfo());
				log.debug("sdp set");
			} catch (ParseException ex) {
				log.error("No media formats in common, ending call", ex);							
				hangUp();
				return;
			}
			
			try {
				mManager.start();
				log.debug("Media manager started");
			} catch (IOException ex) {
				log.fatal("Could not start media manager", ex);
			}
			
		}
		
		log.debug("call started");
		
		
		
	}
	
	/** Processing event: UserBusyEvent */
	public void processEvent(UserBusyEvent evt){
		log.debug("User busy event");
		if(referredCall){
			callbackObject.call(callbackMethod, new String[]{"Info", "Transfer to " + evt.getAddress() + " failed"});
			try {
				
				referMediaManager.stop();
				referMediaManager = null;
				
			} catch (IOException e) {
				
				e.printStackTrace();
			}
			referredCall = false;			
		}
		else{
			callStatus = 0;
			if(!evt.getAddress().equalsIgnoreCase(getUsername()) && playSounds){
				try {
					
					mediaManager.startPlayingFile("busy.au");
					
				} catch (IOException ex) {
					log.fatal("cannot play busy tone", ex);
				}
			}
			callbackObject.call(callbackMethod, new String[]{"UserBusy", evt.getAddress()});
		}
	}
	
	/** Processing event: CallFinishedEvent */
	public void processEvent(CallFinishedEvent evt){
		log.debug("Call finished event");
		try {
			if(referredCall){
				referMediaManager.stop();
				referMediaManager = null;
			}else{
				mediaManager.stop();
			}
		} catch (IOException ex) {
			log.fatal("Could not stop media manager", ex);
		}
		
		log.debug("Packets received: " + mediaManager.getPacketsReceived());
		log.debug("Packets sent: " + mediaManager.getPacketsSent());
		
		callStatus = 0;
		log.debug("Call status updated to NO_CALL");
		
		incEvt = null;
		referredCall = false;
		
		callbackObject.call(callbackMethod, new String[]{"CallFinished", evt.getInfoMessage()});
	}
	
	/** Processing event: CallCanceledEvent */
	public void processEvent(CallCanceledEvent evt){
		callStatus = 0;
		if(playSounds){
			mediaManager.stopPlayingFile();
		}
		
		callbackObject.call(callbackMethod, new String[]{"CallCanceled", evt.getInfoMessage()});
		
	}
	
	/** Processing event: NotificationEvent */
	public void processEvent(NotificationEvent evt){
		callbackObject.call(callbackMethod, new String[]{"Notification",evt.getAddress(),evt.getStatus()});
		
	}
	
	/** Processing event: RegistrationEvent */
	public void processEvent(RegistrationEvent evt){
		
		if(callbackObject != null){
			String state = null;
			
			if(evt.getState().equalsIgnoreCase("online")){
				state = "ok";
				registrationStatus = 20;
				presentityManager.setStatus("open");
				presentityManager.setSubStatus("online");
				if(evt.getExpires() != -1){
					registrationPeriod = evt.getExpires();
					log.debug("Registration period set to "+evt.getExpires()+" seconds");
				}
				
			}
			
			if(evt.getState().equalsIgnoreCase("failed") || evt.getState().equalsIgnoreCase("timeout")){
				state = "failed";
				registrationStatus = -10;
				presentityManager.setStatus("closed");
				presentityManager.setSubStatus("offline");
				registrationTimer.cancel();
				keepAliveTimer.cancel();
			}
			
			if(evt.getState().equalsIgnoreCase("offline")){
				state = "offline";
				registrationStatus = 15;
				presentityManager.setStatus("closed");
				presentityManager.setSubStatus("offline");
			}
			log.debug("resulting state of registration is "+state);
			
			try {
				Thread.sleep(500);
			} catch (InterruptedException ex) {
				log.error("Waiting has been interrupted", ex);
			}
			
			callbackObject.call(callbackMethod, new String[]{"RegistrationEvent", evt.getRegistrar(), evt.getState()});
			
		}
		
		
	}
	
	/** Processing event: TimeoutEvent */
	public void processEvent(TimeoutEvent evt){
		
		if(callbackObject != null){
			if(evt.getRequest().equals("INVITE")){
				callStatus = 0;
				callbackObject.call(callbackMethod, new String[]{"CallFinished", evt.getInfoMessage()});
			}
		}
		
	}

	/** Processing event: InfoEvent */
	public void processEvent(InfoEvent evt){
		
		if(evt.getInfoMessage().equalsIgnoreCase("ringing") && playSounds){
			try {
				mediaManager.startPlayingFile("ring_tone.au");
			} catch (IOException ex) {
				log.fatal("Cannot play ring tone", ex);
			}
		}
		
		if(callbackObject != null && !referredCall){
			callbackObject.call(callbackMethod, new String[]{"Info", evt.getInfoMessage()});
		}
		
	}
	
	/** Processing event: Exception */
	public void processException(Exception e){
		log.fatal(e.getMessage());
		hangUp();
		callbackObject.call(callbackMethod, new String[]{"Exception", e.getMessage()});
	}
	
	/** Returns the username */
	public String getUsername(){
		return this.username;
	}
	
	/** Returns the displayName */
	public String getDisplayName(){
		return displayName;
	}
	
	/** Returns authentication password */
	public String getPassword(){
		return password;
	}
	
	/** Returns registrar address */
	public String getRegistrar(){
		return registrar;
	}
	
	/** Returns the registration period in seconds */
	public int getRegistrationPeriod(){
		return this.registrationPeriod;
	}
	
	public String getHost(){
		return this.host;
	}
	
	/**
	 * Uses the stored credentials when a password is set; otherwise it starts the JavaScript
	 * authentication path. It then re-arms itself after 90% of the period in effect at run time:
	 * registrationPeriod*900 ms, so 3600 gives 3,240,000 ms (54 minutes). The product is int
	 * arithmetic, so the period must stay at or below 2,386,092 seconds.
	 */
	class RegistrationTimerTask extends TimerTask{
		
		public void run(){
			if(password != null){
				log.debug("password has been set, performing normal registration");
				sipManager.register();
			}else{
				log.debug("password hasn't been set, performing authentication via javascript");
				sipManager.initRegister();				
			}
			
			registrationTimer.schedule(new RegistrationTimerTask(), new Date(System.currentTimeMillis()+registrationPeriod*900));
		}
		
	}
	
	/**
	 * Delay 0 makes the first registration happen right after login.
	 */
	private void setupRegistrationTimer(){
		log.debug("setting up registration timer");
		registrationTimer.schedule(new RegistrationTimerTask(), 0);
		log.debug("registration timer set up and scheduled");
	}
	
	/**
	 * Each run sends one keep-alive and schedules the next one 30 s later, so the gap is measured
	 * from the end of each send.
	 */
	class KeepAliveTimerTask extends TimerTask{
		
		public void run(){
			
			log.debug("Sending keep alive message to server");
			sipManager.sendKeepAliveMessage();
			keepAliveTimer.schedule(new KeepAliveTimerTask(), new Date(System.currentTimeMillis()+KEEP_ALIVE_INTERVAL*1000));	
		
		}
		
	}
	
	/**
	 * The first keep-alive goes out 30,000 ms after login, not immediately.
	 */
	private void setupKeepAliveTimer(){
		log.debug("setting up keep alive timer");
		keepAliveTimer.schedule(new KeepAliveTimerTask(), KEEP_ALIVE_INTERVAL*1000);
		log.debug("keep alive timer set up and scheduled");
	}
	
	/**
	 * Called from destroy. If cleanUp throws ObjectInUseException, the return in the catch block
	 * still lets the finally block run, so sounds, timers, media and presence are torn down in
	 * every case; only sipManager stays set. Stored playback is stopped only when playSounds is
	 * on.
	 */
	private void atExit(){
		
		log.debug("Beginning cleaning...");
		
		//cleaning tasks
		try {
			if(sipManager != null){
				log.debug("removing SIP manager");
				this.sipManager.cleanUp();
				sipManager = null;
			}
		} catch (ObjectInUseException ex) {
			return;
		}finally{
				
				if(playSounds && mediaManager != null){
					mediaManager.stopPlayingAllFiles();
				}
			
				if(registrationTimer != null){
					registrationTimer.cancel();
					registrationTimer = null;
					log.debug("registration timer stopped.");
				}
				
				if(keepAliveTimer != null){
					keepAliveTimer.cancel();
					keepAliveTimer = null;
					log.debug("keep alive timer stopped");
				}
				
		
				if(mediaManager != null){
					log.debug("removing media manager");
					try {
						mediaManager.stop();
					} catch (IOException ex) {
						log.fatal("Could not stop media manager", ex);
					}
					mediaManager = null;
				}
				
				if(presentityManager != null){
					presentityManager.destroy();
					presentityManager = null;
				}
							
				log.debug("Application terminated correctly.");
		}

	}

}
