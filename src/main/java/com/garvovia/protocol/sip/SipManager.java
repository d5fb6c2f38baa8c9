/*
 * Runs the SIP side of a phone client on a JAIN SIP stack. It opens TCP and UDP listening points
 * on a random free port and sends REGISTER, INVITE, BYE, CANCEL, SUBSCRIBE and NOTIFY requests for
 * the Controller. As the stack's listener, it turns incoming requests, responses and timeouts into
 * Controller events. Outgoing calls run createSession, processResponse, processInviteOK; incoming
 * calls run processInvite, ResponseSender, processAck. 401 and 407 challenges are answered in
 * Java, or handed to the Controller until finishRegister or finishAuthentication resumes. One
 * current dialog, the refer dialog, the stored transactions and the auth headers are shared fields
 * that these paths overwrite.
 */
package com.garvovia.protocol.sip;

import com.garvovia.control.CallAcceptedEvent;
import com.garvovia.control.CallCanceledEvent;
import com.garvovia.control.CallDeclinedEvent;
import com.garvovia.control.CallEstablishedEvent;
import com.garvovia.control.CallFinishedEvent;
import com.garvovia.control.Controller;
import com.garvovia.control.IncomingCallEvent;
import com.garvovia.control.InfoEvent;
import com.garvovia.control.NotificationEvent;
import com.garvovia.control.RegistrationEvent;
import com.garvovia.control.UserBusyEvent;
import com.garvovia.pidf.parser.NoteTag;
import com.garvovia.pidf.parser.PresenceTag;
import com.garvovia.pidf.parser.TupleTag;
import com.garvovia.pidf.parser.XMLpidfParser;
import com.garvovia.presence.Notifier;
import com.garvovia.presence.PresentityManager;
import com.garvovia.presence.Subscriber;

import gov.nist.javax.sip.header.ProxyAuthenticate;
import gov.nist.javax.sip.header.ReferTo;
import gov.nist.javax.sip.header.WWWAuthenticate;
import gov.nist.javax.sip.header.extensions.Replaces;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;
import java.util.TooManyListenersException;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogState;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.InvalidArgumentException;
import javax.sip.ListeningPoint;
import javax.sip.ObjectInUseException;
import javax.sip.PeerUnavailableException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionAlreadyExistsException;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.TransactionUnavailableException;
import javax.sip.TransportNotSupportedException;
import javax.sip.address.Address;
import javax.sip.address.URI;
import javax.sip.header.AcceptHeader;
import javax.sip.header.AcceptLanguageHeader;
import javax.sip.header.AllowHeader;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentLengthHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.EventHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.header.SubscriptionStateHeader;
import javax.sip.header.SupportedHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.UserAgentHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.apache.log4j.Logger;

/**
 * This class is the part of Transport layer. Is used for handling any
 * SIP messages send and received.
 *
 */
public class SipManager implements SipListener {
	
	/**
	 * Class-wide log4j logger. Message dumps and dialog states go to debug; send and parse
	 * failures go to error or fatal.
	 */
	static Logger log = Logger.getLogger(SipManager.class);

	/** SIP factory for creating all SIP messages */
    private SipFactory sipFactory;

    /** SIP stack object for creating SipProviders */
    private SipStack sipStack;

    /** SIP provider object for handling SIP messages */
    public SipProvider sipProvider;

    /** TCP listening point for SIP messages */
    private ListeningPoint tcp;

    /** UDP listening point for SIP messages */
    private ListeningPoint udp;

    /** Utility object used for creating messages */
    private MessageUtilities messageUtils;
    
    /** Presentity manager object.  */
    private PresentityManager presentityManager;

    /** Dialog belonging to the outgoing message, e.g. INVITE, or to the
     *  incoming message e.g. BYE.
     */
    private Dialog dialog;

    /** Object for communicating with the core.  */
    private Controller control;
    
    /** Object for SIP authorization  */
    private AuthUtilities auth;
    
    /** IP or the name of the server taken form caller address */
    private String outBoundProxy;
    
    /**
     * Transaction created when sending register request, stored because of late
     * timeouts. It will be used for differentiation between timeout for
     * registration and timeout for other request (Ringing). There is no
     * dialog associated with this transaction.
     */
    private ClientTransaction registerTransaction;
    /**
     * Transaction created when sending INVITE message. Dialog is also associated
     * with this transaction, but there is need to identify if particular timeout
     * occurred be caused by this transaction, so it is stored.
     */
    private ClientTransaction sentInviteTransaction;
    
    /** Tag of last received response. It is used in ACKs and Bye messages. */
    private String lastTag;
    
    /** Response Sender is used for sending the reponses to incoming requests. */
    private ResponseSender rs;

    /** Response sender and dialog of the call in hand while a new INVITE is decided on. */
    private ResponseSender callRs;
    /**
     * Captured together with callRs at the top of processInvite, before dialog is replaced by the
     * new INVITE's dialog. sendBusyHere writes it back, so the call in hand survives a busy answer
     * to a second call.
     */
    private Dialog callDialog;
    
    /** If set, user authentication is performed in java, otherwise in javascript */  
    private boolean javaAuthenticate;
    
    /** Stored header in case of registration, authentication etc. */
    private Header authHeader;
    /** Register request */
    private Request register;
    /** Call-Id of register request */
    private CallIdHeader registerCallId;
    /** Cseq value used in register request */
    private long registerCseq;
    /** Sequence number (attempts) of register requests */
    private int registerAttempts;
    /** False while a deregistration is waiting for its response */
    private boolean deregistrationFinished;
    /** Lock used to wait for the deregistration to complete */
    private Object registerLock = new Object();
    /** Maximum number of register attempts */
    private final int MAX_REGISTER_ATTEMPTS = 3;
    
    /** Object used in case of proxy authorization  */
    private ProxyAuthorizationHeader proxyAuthHeader;
    /** Request which requires proxy authentication */
    private Request proxyAuthRequest;
    /** Proxy authentication attempts */
    private int proxyAuthAttempts;
    /** Maximum number of proxy authentication attempts */
    private final int MAX_PROXY_AUTH_ATTEMPTS = 3;
    /** Flag is set if proxy authentication is used   */
    private boolean proxyAuthInUse = false;
    /** FROM header in case when proxy authentication is used   */
    private Header proxyFromHeader;
    /** TO header in case when proxy authentication is used  (When server 
     * returns 200 OK this should be set for BYE messages) */
    private Header proxyToHeader;
    /** Object used in case of WWW authorization  */
    private AuthorizationHeader wwwAuthHeader;
    /** Request which requires authentication */
    private Request wwwAuthRequest;
    /** WWW authentication attempts */
    private int wwwAuthAttempts;
    /** Maximum number of WWW authentication attempts */
    private final int MAX_WWW_AUTH_ATTEMPTS = 3;
    /** Flag is set if WWW authentication is used   */
    private boolean wwwAuthInUse = false;
    /** FROM header in case when WWW authentication is used   */
    private Header wwwFromHeader;
    /** TO header in case when WWW authentication is used  (When server 
     * returns 200 OK this should be set for BYE messages) */
    private Header wwwToHeader;
    
    /** Flag is set when 183 Session Progress with SDP is received, so no
     * further CallEstablishedEvent is sent on 200 OK */  
    private boolean sessionProgressReceived = false;
    
    /** Dialog which  was created before REFER arrives */
    private Dialog referDialog;
    
    /**
     * Constructor.
     * @param control Core object.
     * @param server Outbound proxy server.
     */
    public SipManager(Controller control, String server) {
    	// No checked exception leaves the constructor. Each setup failure goes to
    	// control.processException, and only an unsupported transport or an exhausted port range
    	// returns before the providers are made.
    	log.debug("SipManager constructor");
        this.control = control;
        
        this.outBoundProxy = server;
        
        // The gov.nist path name makes the factory load the NIST reference implementation of JAIN
        // SIP.
        sipFactory = SipFactory.getInstance();
        sipFactory.setPathName("gov.nist");
        Properties properties = new Properties();
        properties.setProperty("javax.sip.STACK_NAME", "GarvoViaWebPhone");
        // Automatic dialog support makes the stack create a Dialog for dialog-creating
        // transactions, which createSession and the ResponseSender read back from their
        // transactions.
        properties.setProperty("javax.sip.AUTOMATIC_DIALOG_SUPPORT", "on");
        properties.setProperty("javax.sip.OUTBOUND_PROXY", outBoundProxy + ":5060" + "/UDP");
        
        try {
            sipStack = sipFactory.createSipStack(properties);
        } catch (PeerUnavailableException e) {
        	log.fatal("Problem initializing SIP stack.", e);
        	control.processException(e);
        }
        
        // The wildcard address binds the listening points on all local interfaces.
        String ip = "0.0.0.0";
        
        Random rand = new Random();
        
        // The start port lies in the dynamic range 49152 to 65534, because nextInt(16383) yields 0
        // to 16382.
        int startPort = 49152 + rand.nextInt(16383);
        // At most 100 ports are tried, and the window is clipped at 65535. Because the loop runs
        // while port < endPort, endPort itself is never tried. For example, start 60000 tries
        // 60000 to 60099, and start 65500 gives end 65535 and tries 65500 to 65534.
        int endPort = startPort + 100 > 65535 ? 
        		65535 : startPort + 100;
        
        boolean portAssigned = false;
        
        int port = startPort;
        // chosenPort records the bound port, because port is still incremented after the
        // successful iteration.
        int chosenPort = startPort;
        // The loop stops at the first port on which both listening points could be created.
        while (port < endPort && !portAssigned){
        	
        	DatagramSocket s = null;
            try {
            	// A throwaway DatagramSocket probes whether the UDP port is free before the stack
            	// is asked. It is closed at once so the stack can bind the same port.
            	s = new DatagramSocket(port);
            	s.close();
            }
            catch (SocketException e) {
            	log.warn("Port " + port + " already in use (determined using socket)");
            	port++;
            	// continue skips the stack attempt for a busy port; port has already been
            	// advanced.
            	continue;
            }        	
        	
            try {
				// TCP and UDP share one port number, so the same port serves both transports.
				tcp = sipStack.createListeningPoint(ip, port, "TCP");
				udp = sipStack.createListeningPoint(ip, port, "UDP");
				portAssigned = true;
				chosenPort = port;
			} catch (InvalidArgumentException e) {
				log.warn("Port " + port + " already in use.");
			} catch (TransportNotSupportedException e) {
				// An unsupported transport cannot be cured by trying another port, so setup stops
				// here.
				control.processException(e);
				return;
			}
			
			port++;
        }
        
        // If every port in the window was busy, no listening point exists and no provider is
        // built.
        if (!portAssigned){
        	log.fatal("Could not find free port for SIP services");
        	this.control.processException(new IllegalArgumentException("No port available"));
        	return;
        }
        else{
        	log.debug("using port: " + chosenPort);
        }

        try {
			// A provider is made for each transport and this manager listens on both. The field is
			// overwritten, so sipProvider ends up as the UDP provider, which every outgoing
			// request and MessageUtilities use.
			sipProvider = sipStack.createSipProvider(tcp);
			sipProvider.addSipListener(this);
			sipProvider = sipStack.createSipProvider(udp);
			sipProvider.addSipListener(this);
		} catch (ObjectInUseException e) {
			log.fatal("Can't create SipProvider", e);
			control.processException(e);
		} catch (TooManyListenersException e) {
			log.fatal("Listener already assigned.", e);
			control.processException(e);
		}
		
		try {
			// Must follow provider creation, since it is handed the provider that the field now
			// holds.
			messageUtils = new MessageUtilities(sipFactory, sipProvider);
		} catch (PeerUnavailableException e) {
			log.fatal("Problem initializing SIP stack.", e);
        	control.processException(e);
		}
		
		// Created last because it is handed both this manager and the message utilities built
		// above.
		this.presentityManager = new PresentityManager(this, messageUtils);

        // Reached whenever a free port was found; a logged failure in provider or utility creation
        // does not prevent this event.
        control.processEvent(new InfoEvent("SIP services successfully started."));
    }

    /**
     * Returns the proxy host as given to the constructor, without the port and transport suffix
     * added for the stack.
     */
    public String getOutBoundProxy() {
        return outBoundProxy;
    }

    /**
     * Gets the presentity manager object
     * @return Presentity manager object.
     */
    public PresentityManager getPresentityManager() {
        return presentityManager;
    }

    /**
     * Sends keep alive message to the SIP server and UA can know that the
     * binding is still valid
     */
    public void sendKeepAliveMessage() {
    	
    	// Random CSeq from 0 to 99. Unlike createSession, a draw of 0 is not moved to 1 here.
    	long cseq = (long) (Math.random() * 100.0);

    	Request notify = null;
    	
    	try {
    		// Each keep-alive is a fresh NOTIFY addressed to the registrar, built for UDP from the
    		// Controller's user and host.
    		notify = messageUtils.createNotify(control.getRegistrar(),
    		    	control.getUsername(),
                control.getHost(), "UDP", cseq);

        } catch (ParseException e) {
        	log.error("Error creating NOTIFY message", e);
            control.processException(e);
            return;
        } catch (InvalidArgumentException e) {
        	log.error("Error creating NOTIFY message", e);
			control.processException(e);
			return;
		}
    	
    	try {
    		// Sent in its own client transaction. The answer reaches processResponse, which only
    		// logs a 2xx to NOTIFY.
    		ClientTransaction trans = sipProvider.getNewClientTransaction(notify);
    		trans.sendRequest();
    		
    		log.debug("Keep alive sent");
    		
		} catch (TransactionUnavailableException e) {
			log.error("Error sending notify", e);
			control.processException(e);
		} catch (SipException e) {
			log.error("Sip Exception", e);
			control.processException(e);
		}
    }

    /**
     * Creates the sip URI out of the username (which is in normal email format)
     * and host part from the URL.
     * @return String that represents SIP URI.
     */
    private String createContactURI() {
    	// Requires a username that contains '@'. With none, indexOf returns -1 and substring
    	// throws StringIndexOutOfBoundsException.
    	String username = control.getUsername();
    	String from = username.substring(0, username.indexOf("@"));
    	from += "@" + control.getHost();
    	return from;
    }

    /** Clears the tag and the authentication headers of the last call, for a new call. */
    private void clearCallHeaders() {
    	// lastTag and the auth To/From headers belong to one call. Left in place, closeSession
    	// would copy a previous call's headers into the next BYE.
    	lastTag = null;
    	proxyAuthInUse = false;
    	proxyFromHeader = null;
    	proxyToHeader = null;
    	
    	wwwAuthInUse = false;
    	wwwFromHeader = null;
    	wwwToHeader = null;
    }
    
    /**
     * Creates the new dialog and sends the INVITE message.
     *
     * @param to String - recipient of the call
     * @param sdpBody - Session description protocol
     */
    public void createSession(
            final String to, String sdpBody) {
    	
    	// Resets per-call state, builds an INVITE with an SDP body and sends it in a new client
    	// transaction. That transaction's dialog becomes the current dialog.
    	log.debug("creating session");
    	
    	Request invite = null;
    	long cseq;
    	
    	/* Creating a random number inside the range 0 - 99. */
    	cseq = (long) (Math.random() * 100.0);
    	
    	// A draw of 0 becomes 1, so the INVITE CSeq always lies in 1 to 99.
    	if (cseq == 0){
    		cseq = 1;
    	}
    	
    	// Both challenge counters restart, so each new call gets its own attempts in
    	// wwwAuthenticate and proxyAuthenticate.
    	proxyAuthAttempts = 0;
    	wwwAuthAttempts = 0;
    	clearCallHeaders();
    	
    	// Cleared so that processInviteOK fires CallEstablishedEvent unless a 183 for this call
    	// already carried SDP.
    	sessionProgressReceived = false;
    	
    	/*
    	 * Create the Invite request. Different parameters are set through
    	 * calling the createRequest (from sip stack).
    	 */
    	
		try {
			// The target, the user's address and display name and the local host shape the INVITE;
			// the transport is UDP.
			invite = this.messageUtils.createRequest(
			        to, control.getUsername(), control.getDisplayName(), Request.INVITE,
			        null, cseq, control.getHost(), "UDP");
			
			String from = this.createContactURI();
    		ContactHeader contactHeader = messageUtils.createContactHeader(from, "UDP");
			invite.addHeader(contactHeader);
			
            // Supported: replaces tells the peer that this client accepts INVITEs with a Replaces
            // header, which processInvite checks against the current dialog.
            SupportedHeader supported = MessageUtilities.headerFactory.createSupportedHeader(
            		"replaces");
            invite.addHeader(supported);
			
        	ContentTypeHeader contentTypeHeader =
        		MessageUtilities.headerFactory.createContentTypeHeader("application",
        				"sdp");
        	// The SDP string is encoded with the platform default charset.
        	byte[] content = sdpBody.getBytes();
        	invite.setContent(content, contentTypeHeader);
            
            log.debug(invite.toString());
            
        } catch (ParseException e) {
            log.fatal("Error creating SIP message", e);
            control.processException(e);
            return;
        } catch (InvalidArgumentException e) {
        	log.fatal("Error creating SIP message", e);
			control.processException(e);
			return;
		}
		
	        try {
	        	
	        	// Stored so that processTimeout can recognise an INVITE timeout, and sendCancel
	        	// and processInvite can cancel this INVITE.
	        	sentInviteTransaction = sipProvider.getNewClientTransaction(invite);
	        	sentInviteTransaction.sendRequest();
	        	log.debug("Message sent");
				// With automatic dialog support the new transaction carries the call's dialog,
				// which closeSession later uses to send BYE or CANCEL.
				dialog = sentInviteTransaction.getDialog();
				log.debug("Dialog state:" + this.dialog.getState());
				
			} catch (TransactionUnavailableException e) {
				log.fatal("error", e);
				control.processException(e);
			} catch (SipException e) {
				log.fatal("Cannot create dialog.", e);
				control.processException(e);
			}
			
        // Sent whether or not the INVITE went out; any send error has already been reported.
        control.processEvent(new InfoEvent("Waiting for reply"));
    }

    /**
     * Closes an established call.
     */
    public void closeSession() {
    	// Ends the current call. A confirmed dialog gets BYE, an early one gets CANCEL, and any
    	// other state sends nothing. Every path ends in the finally block.
    	log.debug("Closing session");
    	try{
    	// A null dialog throws NullPointerException here. The outer catch turns it into a debug
    	// line, so hanging up with no call in hand still fires CallFinishedEvent.
    	log.debug("Dialog state: " + dialog.getState());
    	
    	
    	if (this.dialog.getState().equals(DialogState.CONFIRMED)){
    		log.debug("Closing confirmed dialog");
    		String from = createContactURI();
            Request bye;
			try {
				// The dialog builds the BYE with its own Call-ID, next CSeq, route set and tags.
				bye = this.dialog.createRequest(Request.BYE);
			
            // When the INVITE was re-sent with proxy credentials, the To and From saved from its
            // 200 OK by processInviteOK are copied in, together with a fresh Contact.
            if (this.proxyAuthInUse) {
            	log.debug("Setting To: " + this.proxyToHeader);
            	log.debug("Setting From: " + this.proxyFromHeader);
                bye.setHeader(this.proxyToHeader);
                bye.setHeader(this.proxyFromHeader);
                
                bye.setHeader(this.messageUtils.createContactHeader(from, "UDP"));
            }
            
            // Same copy for a WWW-authenticated INVITE. If both flags are set, the WWW headers are
            // applied last and win.
            if (this.wwwAuthInUse) {
            	log.debug("Setting To: " + this.wwwToHeader);
            	log.debug("Setting From: " + this.wwwFromHeader);
                bye.setHeader(this.wwwToHeader);
                bye.setHeader(this.wwwFromHeader);
                
                bye.setHeader(this.messageUtils.createContactHeader(from, "UDP"));
            }
            
            /** Max forwards header */
            MaxForwardsHeader mf =
                MessageUtilities.headerFactory.createMaxForwardsHeader(70);
            // 70 is the usual Max-Forwards start value for a new request.
            bye.addHeader(mf);
            ViaHeader via = (ViaHeader) bye.getHeader("Via");
            via.setHost(control.getHost());
            /** Seems to be needed. */
            if (this.lastTag != null) {
                // lastTag holds the To tag from the 200 OK to our INVITE. For an incoming call,
                // clearCallHeaders has set it to null, and the dialog's own tag is kept.
                ToHeader to = (ToHeader) bye.getHeader("To");
                to.setTag(this.lastTag);
            }
            
            log.debug(bye);
            // Sent through the dialog rather than straight on the transaction, so the dialog
            // tracks the request.
            ClientTransaction ct = sipProvider.getNewClientTransaction(bye);
			dialog.sendRequest(ct);
			log.debug("BYE request sent");
			
			}catch(Exception e){
				log.error("Error closing session", e);
				control.processException(e);
			}
    	}else if (this.dialog.getState().equals(DialogState.EARLY)){
    		try{
    			// An unanswered outgoing call is withdrawn with CANCEL on sentInviteTransaction
    			// instead of BYE.
    			sendCancel();
    			
    		}catch(Exception e){
    			log.error("Error sending cancel", e);
    			control.processException(e);
    		}
    	}
    }
    catch (NullPointerException e){
    	log.debug("Dialog is null");
    }
    finally{
    	// The finally block runs on every path, including the null-dialog case. The core therefore
    	// always learns that the call ended, and the next call starts with no dialog, INVITE
    	// transaction or pending transfer.
    	this.sentInviteTransaction = null;
    	this.dialog = null;
    	this.referDialog = null;
    	log.debug("sending CallFinishedEvent");
    	control.processEvent(new CallFinishedEvent("hangup", this));
    }
    
        
    }
    
    /**
	 * Sends SUBSCRIBE request.
	 *
	 * @param address
	 *            Address to subscribe to
	 * @param expires
	 *            Expiration of the subscription
	 */
    public void sendSubscribe(String address, int expires) {

    	// Starts a new subscription with an out-of-dialog SUBSCRIBE; the expires value is handed
    	// to createSubscribe.
    	log.debug("SipManager:: sendSubscribe(" + address + ", " + expires + ")");

    	// Random CSeq from 0 to 9999.
    	long cseq = (long) (Math.random() * 10000.0);
    	Request subscribe = null;
    	try {
    		subscribe = messageUtils.createSubscribe(address,
        						control.getUsername(),
    	                        control.getDisplayName(),
    	                        cseq, control.getHost(), 
        		"UDP", expires);
        } catch (ParseException e) {
            log.error("Error creating SUBSCRIBE message", e);
            control.processException(e);
            return;
        } catch (InvalidArgumentException e) {
            log.error("Error creating SUBSCRIBE message", e);
			control.processException(e);
			return;
		}

        ClientTransaction subscribeTransaction = null;
        try {
            // A SUBSCRIBE that is sent but never answered later times out, and processTimeout then
            // reports the target offline. Failures here are only logged, not passed to the
            // Controller.
            subscribeTransaction =  sipProvider.getNewClientTransaction(subscribe);
            log.debug("sending subscribe:\n" + subscribe);
	        subscribeTransaction.sendRequest();
        } catch (TransactionUnavailableException ex) {
	        log.error("Failed to create subscribeTransaction.\n"
	                + "This is most probably a network connection error. ", ex);
        } catch (SipException ex) {
	        log.error("An error occurred while sending subscribe request ", ex);
        }
    }

    /**
	 * Sends SUBSCRIBE request.
	 *
	 * @param subscribeDialog
	 *            Subscribe dialog
	 */
    public void sendSubscribe(Dialog subscribeDialog) {

    	log.debug("SipManager:: sendSubscribe(" + subscribeDialog.toString() + ")");

    	// A refresh inside an existing subscription starts from the dialog's local sequence
    	// number.
    	long cseq = subscribeDialog.getLocalSeqNumber();
    	Request subscribe = null;
    	try {
    		subscribe = messageUtils.createSubscribe(subscribeDialog,
        						cseq, control.getHost(), "UDP");
        } catch (ParseException e) {
            log.error("Error creating SUBSCRIBE message", e);
            control.processException(e);
        } catch (InvalidArgumentException e) {
            log.error("Error creating SUBSCRIBE message", e);
			control.processException(e);
		}

        ClientTransaction subscribeTransaction = null;
        try {
            subscribeTransaction =  sipProvider.getNewClientTransaction(subscribe);
            log.debug("sending subscribe:\n" + subscribe);
	        // Sending through the dialog keeps the subscription's route set and tags.
	        subscribeDialog.sendRequest(subscribeTransaction);
        } catch (TransactionUnavailableException ex) {
	        log.error("Failed to create subscribeTransaction.\n"
	                + "This is most probably a network connection error. ", ex);
        } catch (SipException ex) {
	        log.error("An error occurred while sending subscribe request ", ex);
        }
    }

    /**
     * Sends the register request from the Java side.
     */
    public void register() {
    	
    	// Java-side registration. javaAuthenticate makes registerAuthenticate answer a 401 or 407
    	// challenge with AuthUtilities, without a round trip to the Controller.
    	log.debug("Registering");
    	
    	this.javaAuthenticate = true;
    	// Counts the REGISTERs of this round; registerAuthenticate retries only while the count is
    	// below MAX_REGISTER_ATTEMPTS.
    	this.registerAttempts = 1;
    	// True means no deregistration is pending, so a 401 or 407 to this REGISTER is
    	// authenticated rather than ending a wait.
    	this.deregistrationFinished = true;
    	
    	auth = AuthUtilities.getInstance();

    	String registrar = control.getRegistrar();
    	
    	// The Call-ID and base CSeq are made once and reused by every later REGISTER, refresh and
    	// deregistration of the binding.
    	if (this.registerCallId == null){
    		this.registerCallId = sipProvider.getNewCallId();
    		log.debug("Created new register Call-ID: " + this.registerCallId.toString());
    		
    		// The base CSeq is 1 to 9999, with 0 moved to 1. Each REGISTER pre-increments it, so a
    		// draw of 41 sends CSeq 42 first.
    		int cs = (int) (Math.random() * 10000.0);
    		if (cs == 0){
    			cs = 1;
    		}
    		this.registerCseq  = cs;
    		log.debug("Created new sequence number: " + this.registerCseq);
    	}
    	
    	String from = createContactURI();

        try {
            // The username serves as both To and From user, and the Controller's registration
            // period sets the requested expiry.
            Request register = messageUtils.createRegister(
                    registrar, control.getUsername(),
                    control.getUsername(), ++this.registerCseq, this.registerCallId,                   
                    control.getHost(),
                    "UDP", control.getRegistrationPeriod());
            ContactHeader ch = messageUtils.createContactHeader(from, "UDP");
            register.setHeader(ch);
            
            log.debug(register.toString());
            // Stored so processTimeout can match a REGISTER timeout by transaction.
            registerTransaction = sipProvider.getNewClientTransaction(register);
            registerTransaction.sendRequest();
            log.debug("Register sent");
            
        } catch (ParseException e) {
        	log.error("Error creating REGISTER message", e);
            control.processException(e);
        } catch (SipException e) {
			log.error("Sip Exception", e);
			control.processException(e);
		} catch (InvalidArgumentException e) {
			log.error("Invalid argument", e);
			control.processException(e);
		}
        // Fired after every attempt, even when building or sending failed.
        control.processEvent(new InfoEvent("Registering..."));
    }
    
    /**
     * Initializes register process. Non blocking.
     */
    public void initRegister() {
    	// Same as register, except javaAuthenticate is false. A challenge is then passed to the
    	// Controller, and the registration completes only when finishRegister is called with the
    	// computed digest.
    	log.debug("Initialiying register process");
    	
    	this.javaAuthenticate = false;
    	this.registerAttempts = 1;
    	this.deregistrationFinished = true;
    	
    	String registrar = control.getRegistrar();
    	
    	if (this.registerCallId == null){
    		this.registerCallId = sipProvider.getNewCallId();
    		log.debug("Created new register Call-ID: " + this.registerCallId.toString());
    		
    		// Same base CSeq rule as in register: 1 to 9999, pre-incremented before each send.
    		int cs = (int) (Math.random() * 10000.0);
    		if (cs == 0){
    			cs = 1;
    		}
    		this.registerCseq  = cs;
    		log.debug("Created new sequence number: " + this.registerCseq);
    	}
    	
    	String from = createContactURI();

        try {
            Request register = messageUtils.createRegister(
                    registrar, control.getUsername(),
                    control.getUsername(), ++this.registerCseq, this.registerCallId,                   
                    control.getHost(),
                    "UDP", control.getRegistrationPeriod());
            ContactHeader ch = messageUtils.createContactHeader(from, "UDP");
            register.setHeader(ch);
            
            log.debug(register.toString());
            // Kept for timeout matching, as in register.
            registerTransaction = sipProvider.getNewClientTransaction(register);
            registerTransaction.sendRequest();
            log.debug("Register sent");
            
        } catch (ParseException e) {
        	log.error("Error creating REGISTER message", e);
            control.processException(e);
        } catch (SipException e) {
			log.error("Sip Exception", e);
			control.processException(e);
		} catch (InvalidArgumentException e) {
			log.error("Invalid argument", e);
			control.processException(e);
		}
        control.processEvent(new InfoEvent("Registering..."));
    }
    
    /**
     * Finishes register process. Non blocking.
     * 
     * @param response
     *            Result of authentication in Javascript.
     */
    public void finishRegister(String response) {
    	
    	// Second half of a script-side registration. registerAuthenticate must have run first,
    	// leaving the challenge header in authHeader and the unsent REGISTER in register.
    	log.debug("Finishing the registration process");
    	
    	try {
        	// authHeader is an Authorization or a Proxy-Authorization header, depending on which
        	// challenge arrived; the digest from the script goes into its response field.
        	if (authHeader instanceof AuthorizationHeader) {
        		AuthorizationHeader wwwAuthHeader = (AuthorizationHeader) authHeader;
        		wwwAuthHeader.setResponse(response);
        	}
        	else if (authHeader instanceof ProxyAuthorizationHeader) {
        		ProxyAuthorizationHeader proxyAuthHeader = (ProxyAuthorizationHeader) authHeader;
        		proxyAuthHeader.setResponse(response);
        	}

            register.addHeader(authHeader);
  
            log.debug(register.toString());	
            // A new client transaction is needed because the challenged one has completed. It is
            // not kept in registerTransaction, so processTimeout reports its timeout as a generic
            // request timeout.
            ClientTransaction ct = sipProvider.getNewClientTransaction(register);
            ct.sendRequest();
            log.debug("register request sent");
        } catch (ParseException e) {
        	log.error("Error while creating register request", e);
			control.processException(e);
        } catch (SipException e) {
        	log.error("Can't send register request", e);
			control.processException(e);
		}
    }

    /**
     * Deregisters the user by creating a register message with zero expiration
     *
     */
    public void removeBinding() {
    	
    	// Sends REGISTER with expiry 0 on the stored Call-ID and the next CSeq, then blocks the
    	// caller until a response or a timeout calls endDeregistrationWait.
    	log.debug("Deregister from server");
    	
    	String registrar = control.getRegistrar();   	
    	
    	// Resets the round's count, though a challenge during deregistration ends the wait instead
    	// of retrying.
    	this.registerAttempts = 1;
    	
    	String from = createContactURI();
    	
        try {
            Request register = messageUtils.createRegister(
                    registrar, control.getUsername(),
                    control.getUsername(), ++this.registerCseq, this.registerCallId,                   
                    control.getHost(),
                    "UDP", 0);
            ContactHeader ch = messageUtils.createContactHeader(from, "UDP");
            register.setHeader(ch);
            
            log.debug(register.toString());
            registerTransaction = sipProvider.getNewClientTransaction(register);
            // Cleared just before sending, so the response handlers see a deregistration in
            // progress. processResponse releases the wait on a 2xx with expiry 0, on 401 or 407,
            // and on any status of 300 or more; processTimeout releases it on a REGISTER timeout.
            this.deregistrationFinished = false;
            registerTransaction.sendRequest();
            log.debug("Register sent");
            
        } catch (ParseException e) {
        	log.error("Error creating REGISTER message", e);
            control.processException(e);
        } catch (SipException e) {
			log.error("Sip Exception", e);
			control.processException(e);
			// A failed send gets no response, so the flag is set back and the wait below ends at
			// once.
			this.deregistrationFinished = true;
		} catch (InvalidArgumentException e) {
			log.error("Invalid argument", e);
			control.processException(e);
		}
		
		log.debug("waiting for deregistration to complete");
		
		// The loop rechecks the flag after each wake-up. notifyAll in endDeregistrationWait is
		// issued under the same lock.
		synchronized (this.registerLock) {
			while (this.deregistrationFinished == false) {
				try {
					registerLock.wait();
				} catch (InterruptedException e) {
					// An interrupt is logged and the wait resumes, so the method returns only once
					// the flag is true.
					log.error("Error while waiting");
				}
			}
		}
		
		log.debug("deregistration has been completed");
    }

    /** Marks the deregistration finished and wakes removeBinding, which waits for it. */
    private void endDeregistrationWait() {
    	// Called from stack callbacks. The flag is written before the lock is taken, and the
    	// waiting loop rechecks it after being notified.
    	this.deregistrationFinished = true;
    	synchronized (this.registerLock) {
    		this.registerLock.notifyAll();
    	}
    }

    /**
     * Sets digest authentication and sends the request again
     *
     * @param response
     *            String that represents the digest of
     *            (HA1:nonce:HA2) part.
     */
    public void finishAuthentication(String response) {
    	// Second half of a script-side call authentication. wwwAuthenticate or proxyAuthenticate
    	// has stored the challenged request and a header without a response; this method adds the
    	// digest and sends the request.
    	log.debug("Finishing authentication");
    	// Both branches run if both flags are set, each with the same digest string.
    	if (this.proxyAuthInUse){
    		try {
                this.proxyAuthHeader.setResponse(response);
                this.proxyAuthRequest.addHeader(this.proxyAuthHeader);
                log.debug(this.proxyAuthRequest.toString());              
                ClientTransaction ct = sipProvider.getNewClientTransaction(this.proxyAuthRequest);
                // For a re-sent INVITE, the new transaction and its dialog replace the current
                // ones, so CANCEL, timeouts and the 200 OK handling follow the authenticated
                // INVITE.
                if (proxyAuthRequest.getMethod().equals(Request.INVITE)) {
                    dialog = ct.getDialog();
                    this.sentInviteTransaction = ct;
                }
                ct.sendRequest();
                log.debug("Proxy Authorized request sent");
            }
            catch (ParseException e) {
                log.error("Error while creating authorized request", e);
                control.processException(e);
            }
            catch (SipException e) {
                log.error("Can't send authorized request", e);
                control.processException(e);
            }
    	}
    	if (this.wwwAuthInUse){
    		try {
                this.wwwAuthHeader.setResponse(response);
                this.wwwAuthRequest.addHeader(this.wwwAuthHeader);
                log.debug(this.wwwAuthRequest.toString());              
                ClientTransaction ct = sipProvider.getNewClientTransaction(this.wwwAuthRequest);
                if (wwwAuthRequest.getMethod().equals(Request.INVITE)) {
                    dialog = ct.getDialog();
                    sentInviteTransaction = ct;
                }
                ct.sendRequest();
                log.debug("WWW authenticated request sent");
            }
    		catch (ParseException e) {
                log.error("Error while creating WWW authenticated request", e);
                control.processException(e);
            }
            catch (SipException e) {
                log.error("Can't send WWW authenticated request", e);
                control.processException(e);
            } finally {
    			// The WWW request and header are dropped after one use. proxyAuthHeader is kept,
    			// because processInviteOK copies it into the ACK.
    			wwwAuthHeader = null;
            	wwwAuthRequest = null;
            }
    	}
    }
    /**
     * Disposes listening point and stops the stack.
     *
     * @throws ObjectInUseException
     */
    public void cleanUp() throws ObjectInUseException {
    	// Removes both listening points, then stops the stack. A NullPointerException, for example
    	// when the stack was never created, is logged instead of thrown.
    	try {
    		sipStack.deleteListeningPoint(tcp);
    		sipStack.deleteListeningPoint(udp);
    		sipStack.stop();
		} catch (NullPointerException e) {
			log.error("Listening point was null");
		}
    }

    /**
     * Dispatches by method. A request with any other method has no handler and gets no response
     * from this class.
     */
    public void processRequest(RequestEvent evt) {
    	
    	Request request = evt.getRequest();
        String method = request.getMethod();
        // Can be null for a request that arrived outside an existing transaction.
        // processSubscribe, processOptions, processRefer and the ResponseSender create one in that
        // case.
        ServerTransaction st = evt.getServerTransaction();

        if (method.equals(Request.INVITE)) {
        	processInvite(evt, st);
        }
        else if (method.equals(Request.ACK)) {
        	processAck(evt, st);
        }
        else if (method.equals(Request.BYE)) {
        	processBye(evt, st);
        }
        else if (method.equals(Request.CANCEL)) {
        	processCancel(evt, st);
        }
        else if (method.equals(Request.SUBSCRIBE)) {
        	processSubscribe(evt, st);
        }
        else if (method.equals(Request.NOTIFY)) {
        	processNotify(evt, st);
        }
        else if (method.equals(Request.OPTIONS)) {
        	processOptions(evt, st);
        } else if (method.equals(Request.REFER)) {
        	processRefer(evt, st);
        }
    }

    public void processResponse(ResponseEvent evt) {

    	// Dispatches first by status class and then by the CSeq method. Only the REGISTER check at
    	// the end applies across classes.
    	Response response = evt.getResponse();
        ClientTransaction ct = evt.getClientTransaction();
        CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
        
        log.debug("Response received");
        log.debug(response.toString());
        int status = response.getStatusCode();
    
        // Only 180 and 183 are acted on; other provisional codes are logged above and otherwise
        // ignored.
        if ((status >= 100) && (status < 200)) { //Provisional responses
	        if (status == Response.RINGING) {
	        	control.processEvent(new InfoEvent("Ringing"));
	       	}
	        else if (status == Response.SESSION_PROGRESS){
	        	this.processSessionProgress(evt);
	        }
        }
    
        if ((status >= 200) && (status < 300)) {  // Success responses
        	// INVITE has its own if, outside the else-if chain below; no branch of that chain
        	// matches INVITE.
        	if (cseq.getMethod().equals(Request.INVITE)) {
            	this.processInviteOK(evt);
            }
            if (cseq.getMethod().equals(Request.BYE)) {
            	log.debug("Successfull response to a BYE request");
            }
            else if (cseq.getMethod().equals(Request.REGISTER)) {
            	this.processRegisterOK(evt);
            }
            else if (cseq.getMethod().equals(Request.SUBSCRIBE)) {
            	
            	log.debug("Succesfull response to subscribe message");
            	/*
            	 * this way we accept both 202 and 200 responses
            	 */
            	if (status == Response.ACCEPTED || status == Response.OK) {
            		// 202 is the usual answer to SUBSCRIBE and 200 also occurs; other 2xx codes
            		// are only logged.
            		processSubscribeOK(evt);
            	}
            }
            else if (cseq.getMethod().equals(Request.NOTIFY)){
            	log.debug("Successful response to NOTIFY request");
            }
        }
        
        if ((status >= 400) && (status < 500)) { // Client failure responses
        	log.debug("Client error");
        	if (status == Response.UNAUTHORIZED) {
            	log.debug("401 unauthorized");
    			/** Register authentication. */
            	if (cseq.getMethod().equals(Request.REGISTER)) {
            		/** In case that a deregister transaction was triggered we
            		 * should notify all who waits and not send any other
            		 * register request.
            		 */
    				if (this.deregistrationFinished == false) {
    					// A 401 to the deregistering REGISTER ends the wait rather than
    					// authenticating, so removeBinding returns without a retry.
    					endDeregistrationWait();
    				} else {
    					control.setRegistrationStatus(10);
    					// The original request URI is reused as the digest URI of the new
    					// REGISTER.
    					registerAuthenticate(response, ct.getRequest().getRequestURI());
    				}
    			}
            	/** Call authentication */
            	else {
            		// The original request's body, Content-Type and Content-Length are copied, so
            		// an authenticated INVITE carries the same SDP.
            		byte[] content = 
            			evt.getClientTransaction().getRequest().getRawContent();
            		ContentTypeHeader cth =
            			(ContentTypeHeader)
            					evt.getClientTransaction().getRequest().getHeader("Content-Type");
            		ContentLengthHeader ctl =
            			(ContentLengthHeader)
            					evt.getClientTransaction().getRequest().getHeader("Content-Length");
            		// The local and remote parties come from the event's dialog, so this branch
            		// needs a response that belongs to a dialog.
            		this.wwwAuthenticate(response, evt.getDialog().getLocalParty(), 
            				evt.getDialog().getRemoteParty(),
            				evt.getClientTransaction().getRequest().getRequestURI(),
            				cth, ctl,
            				content);
            	}
        	} else if (status == Response.NOT_FOUND) {
        		log.debug("404 not found");
        		Address address =
                    ((ToHeader) response.getHeader(ToHeader.NAME)).getAddress();
                // A 404 to any request, for example a SUBSCRIBE to an unknown user, marks the To
                // address as offline.
                String sender = messageUtils.extractAddress(address);
                control.processEvent(new NotificationEvent(sender, "offline", this));
        	} else if (status == Response.PROXY_AUTHENTICATION_REQUIRED) {
        		log.debug("407 proxy authentication required");
            	/** Register authentication */
            	if (cseq.getMethod().equals(Request.REGISTER)) {
            		/** In case that a deregister transaction was triggered we
            		 * should notify all who waits and not send any other
            		 * register request.
            		 */
    				if (this.deregistrationFinished == false) {
    					endDeregistrationWait();
    				} else {
    					control.setRegistrationStatus(10);
    					registerAuthenticate(response, ct.getRequest().getRequestURI());
    				}
    			}
            	/** Call authentication */
            	else {
            		log.debug(evt.getClientTransaction().getRequest().getRequestURI());
            		byte[] content = 
            			evt.getClientTransaction().getRequest().getRawContent();
            		ContentTypeHeader cth =
                		(ContentTypeHeader)
                				evt.getClientTransaction().getRequest().getHeader("Content-Type");
	        		ContentLengthHeader ctl =
	        			(ContentLengthHeader)
	        					evt.getClientTransaction().getRequest().getHeader("Content-Length");
            		// Same copy of the original request as for 401, handed to proxyAuthenticate.
            		this.proxyAuthenticate(response, evt.getDialog().getLocalParty(), 
            				evt.getDialog().getRemoteParty(),
            				evt.getClientTransaction().getRequest().getRequestURI(),
            				cth, ctl,
            				content);
            	}
            } else if (status == Response.UNSUPPORTED_MEDIA_TYPE){
            	log.debug("415 Unsupported Media Type because of media formats");
            	// A 415 ends the call with reason 'format'. The dialog is dropped, so a later
            	// closeSession only fires its event.
            	this.dialog = null;
            	control.processEvent(new CallFinishedEvent("format", this));
            } else if (status == Response.TEMPORARILY_UNAVAILABLE) {
            	/* 480 */
            	  this.processCallDeclined(response);

			} else if (status == Response.BUSY_HERE) {

				/* 486 */
				this.processCallDeclined(response);

			} else if (status == Response.NOT_ACCEPTABLE_HERE) {
	        	/* 488 */
            	log.debug("488 Not Acceptable Here because of media formats");
            	this.dialog = null;
            	control.processEvent(new CallFinishedEvent("format", this));
			}else if (status == Response.REQUEST_TERMINATED) {
				/* 487 */
            	log.debug("Invite transaction has been terminated");
			} else if (cseq.getMethod().equals(Request.REGISTER)) {
            	// Any 4xx to REGISTER not matched above reports failure with status and reason;
            	// for example, 403 Forbidden gives 'Registration failed: 403 Forbidden'.
            	RegistrationEvent ev = new RegistrationEvent(
            			"Registration failed: " +
            			status + " " + 
            			response.getReasonPhrase(), 
            			control.getRegistrar(), 
            			"failed");
            	control.processEvent(ev);
            }
        }
        
        // Statuses 500 to 606, global failures included, raise only a generic error; call state is
        // not changed here.
        if ((status >= 500) && (status < 607)) { // Server failure responses
        	control.processEvent(new InfoEvent("Error"));
        }
        
        /** A failed deregistration ends the wait too. */
        if ((status >= 300) && cseq.getMethod().equals(Request.REGISTER)) {
        	// Runs after the branches above. A 403 to REGISTER, for example, first reports failure
        	// and then releases removeBinding; 3xx and 6xx answers to REGISTER release it too.
        	endDeregistrationWait();
        }
    }

    public void processDialogTerminated(DialogTerminatedEvent evt) {
    	log.debug("Dialog terminated.");
    }

    public void processIOException(IOExceptionEvent evt) {
    	log.error("IOEXception");
    	log.error(evt.toString());
    }

    public void processTimeout(TimeoutEvent evt) {
    	
    	log.debug("process timeout");
    	// A server-side timeout ends the call only for INVITE or BYE; timeouts of other server
    	// transactions are ignored.
    	if (evt.isServerTransaction()) {
    		log.debug("server transaction");
    		log.debug(evt.toString());
    		/** One of the 200 OK timer expired  */
    		if (evt.getServerTransaction().getRequest().
    				getMethod().equals(Request.INVITE)) {
    			log.debug("200 OK after INVITE timed out");
    			this.dialog = null;
    			control.processEvent(new CallFinishedEvent("timeout", this));
    		} else if (evt.getServerTransaction().getRequest().
    				getMethod().equals(Request.BYE)) {
    			log.debug("200 OK after BYE timed out");
    			this.dialog = null;
    			control.processEvent(new CallFinishedEvent("timeout", this));
    		}
    		/** otherwise other non INVITE transactions */
    	} else {
    		// The To address is read up front for the SUBSCRIBE branch.
    		Request request = evt.getClientTransaction().getRequest();
    		Address address = ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress();
            String toString = this.messageUtils.extractAddress(address);
            /** Register timeout  */
            if (evt.getClientTransaction().equals(this.registerTransaction)) {
            	// Matches only the transaction stored by register, initRegister or removeBinding.
            	// Authenticated retries are sent in unstored transactions and fall to the generic
            	// branch.
            	log.debug("register timeout");
            	RegistrationEvent ev = new RegistrationEvent(
            			"Registration on server failed.", 
            			control.getRegistrar(), 
            			"timeout");
            	control.processEvent(ev);
            	// Also releases removeBinding, since a timed-out deregistration will never get a
            	// response.
            	endDeregistrationWait();
            }
            /** Invite request timeout  */
            else if (evt.getClientTransaction().equals(this.sentInviteTransaction)) {
            	// After a challenge, the authenticated INVITE's transaction replaces this field,
            	// so a timeout of the retry is caught here too.
            	log.debug("Invite request timeout");
            	this.dialog = null;
            	control.processEvent(new com.garvovia.control.TimeoutEvent("Invite timeout", "INVITE", this));
            }
            /** Subscribe failed */
            else if (request.getMethod().equalsIgnoreCase(Request.SUBSCRIBE)) {
            	// An unanswered SUBSCRIBE is read as the target being offline.
            	control.processEvent(new NotificationEvent(toString, "offline", this));
            }
            /** Other request timeout  */
            else {
            	control.processEvent(new InfoEvent("Request timeout"));
            	log.debug("Request timeout");
            }
    	}
    }

    public void processTransactionTerminated(TransactionTerminatedEvent evt) {
    	log.debug("Transaction terminated");
    }
    
    /**
     * Takes response generated by WebPhone and sends it out.
     * 
     * @param evt
     *            CallAcceptedEvent
     */
    public void processEvent(CallAcceptedEvent evt) {
            // rs must be the ResponseSender made by processInvite for the pending INVITE. The
            // answer SDP becomes the 200 OK body, and sendSuccessResponse then sets the current
            // dialog.
            this.rs.setContent(evt.getSdpInfo().getBytes());
            this.rs.sendSuccessResponse();
    }

    /**
     * Sends response generated by WebPhone.
     * 
     * @param evt
     *            CallDeclinedEvent
     */
    public void processEvent(CallDeclinedEvent evt) {
    		// The 488 below is sent whatever the info message says.
    		if (evt.getInfoMessage().equalsIgnoreCase("media")) {
    			
    		}
    		this.rs.sendNotAcceptableHere();
    }

    /**
     * Sends response generated by WebPhone.
     *
     * @param evt
     *            UserBusyEvent
     */
    public void processEvent(UserBusyEvent evt) {
            // Unlike sendBusyHere, this does not restore callRs and callDialog.
            this.rs.sendBusyHereResponse();
            UserBusyEvent e = new UserBusyEvent("User is busy", this);
            /** In this case, i.e. server is incoming user is
             * OUR user.
             */
            e.setAddress(control.getUsername());
            control.processEvent(e);
    }
    
    private void processInviteOK(ResponseEvent evt){
    	// Handles a 2xx to INVITE. It sends the ACK and records the To tag, plus the To and From
    	// after authentication. It reports the call unless a 183 already did, and it completes a
    	// pending transfer.
    	Response response = evt.getResponse();
    	CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);

        // The response's dialog becomes current, replacing the one stored when the INVITE was
        // sent.
        this.dialog = evt.getDialog();

        try {
            // The ACK takes the CSeq number of the acknowledged INVITE, which the 200 OK echoes.
            Request ackRequest = this.dialog.createAck(cseq.getSeqNumber());

            UserAgentHeader uaHeader = messageUtils.
            	createUserAgentHeader("GarvoVia WebPhone");
            ackRequest.addHeader(uaHeader);
            
            String from = createContactURI();
            ContactHeader contactHeader = messageUtils.createContactHeader(from, "UDP");
            ackRequest.setHeader(contactHeader);
            
            // The To tag identifies the callee's side of the dialog; closeSession writes it into
            // the BYE.
            this.lastTag = ((ToHeader) response.getHeader("To")).getTag();
            log.debug("tag from 200 OK is: " + this.lastTag);
            if (proxyAuthInUse) {
                // Saved for closeSession's BYE; the proxy credentials are also repeated in the
                // ACK.
                this.proxyToHeader = response.getHeader(ToHeader.NAME);
                this.proxyFromHeader = response.getHeader(FromHeader.NAME);
                log.debug("Setting To: " + this.proxyToHeader);
                log.debug("Setting From: " + this.proxyFromHeader);
                ackRequest.setHeader(this.proxyToHeader);
                ackRequest.setHeader(this.proxyFromHeader);
                ackRequest.setHeader(this.proxyAuthHeader); 
            }
            if (wwwAuthInUse) {
                this.wwwToHeader = response.getHeader(ToHeader.NAME);
                this.wwwFromHeader = response.getHeader(FromHeader.NAME);
                log.debug("Setting To: " + this.wwwToHeader);
                log.debug("Setting From: " + this.wwwFromHeader);
                ackRequest.setHeader(this.wwwToHeader);
                ackRequest.setHeader(this.wwwFromHeader);
            }
           
            // Same Via host substitution as in closeSession.
            ViaHeader via = (ViaHeader) ackRequest.getHeader("Via");
            via.setHost(control.getHost());
            
            log.debug(ackRequest.toString());
            dialog.sendAck(ackRequest);
            log.debug("ACK sent");

        } catch (SipException e) {
            log.error("Error sending ACK", e);
            control.processException(e);
        } catch (InvalidArgumentException e) {
			log.error("Error sending ACK", e);
			control.processException(e);
		} catch (ParseException e) {
			log.error("Error creating ACK", e);
			control.processException(e);
		}
        /* If SDP already arrived in 183 Session Progress, the
         * CallEstablishedEvent has already been sent. */
        if (!this.sessionProgressReceived){
	        // Reached only when no 183 with SDP was seen for this call, since
	        // processSessionProgress sets sessionProgressReceived.
	        Address address = ((ToHeader) response.getHeader(ToHeader.NAME)).getAddress();
	        String fromString = messageUtils.extractAddress(address);
	        // A display name turns bob@host into 'Bob <bob@host>'.
	        if (address.getDisplayName() != null) {
	        	fromString = address.getDisplayName() + " <" + fromString + ">";
	        }
	
	        // Only the raw SDP string is passed on; the media address, ports and formats stay null
	        // or 0.
	        byte[] sdp = response.getRawContent();
	        String mediaFromIp = null;
            int audioFromPort = 0;
            String audioFormat = null;
	        int videoFromPort = 0;
	        String videoFormat = null;
	         
	        CallEstablishedEvent callEvent = new CallEstablishedEvent(fromString, mediaFromIp,
	            audioFromPort, audioFormat, videoFromPort, videoFormat, new String(sdp), this);
	        // Marks our user as the caller. processAck marks the remote party instead for incoming
	        // calls.
	        callEvent.setInitializedBy(control.getUsername());
	        control.processEvent(callEvent);
        }

        // A set referDialog means this call was made for a REFER. Success is reported over that
        // dialog, and the transferring call is ended with BYE.
        if (this.referDialog != null) {
        	// The NOTIFY body is the status line of the new call's answer, sent with state
        	// terminated.
        	sendNotify("terminated", "SIP/2.0 200 OK");
        	log.debug("sending BYE to initial INVITE");
        	try {
				// The BYE is built on the original dialog, not on the new call's dialog.
				Request bye = this.referDialog.createRequest(Request.BYE);
			/** Max forwards header */
	            MaxForwardsHeader mf =
	                MessageUtilities.headerFactory.createMaxForwardsHeader(70);
	            bye.addHeader(mf);
	            ViaHeader via = (ViaHeader) bye.getHeader("Via");
	            via.setHost(control.getHost());
	            log.debug(bye);
	            ClientTransaction ct = sipProvider.getNewClientTransaction(bye);
				this.referDialog.sendRequest(ct);
				log.debug("BYE request sent");
			} catch (SipException e) {
				log.error("Error sending BYE message", e);
				control.processException(e);
			} catch (InvalidArgumentException e) {
				log.error("Error creating BYE message", e);
				control.processException(e);
			} catch (ParseException e) {
				log.error("Error creating BYE message", e);
				control.processException(e);
			}
        }
    }
    
    private void processCallDeclined(Response response) {
    	// Used for 480 and 486. The core gets a busy event naming the callee from the To header,
    	// and the dialog is dropped.
    	Address addr =
    		((ToHeader) response.getHeader(ToHeader.NAME)).getAddress();
    	String fromString = messageUtils.extractAddress(addr);
    	UserBusyEvent e = new UserBusyEvent("User is busy", this);
        e.setAddress(fromString);
        control.processEvent(e);
        this.dialog = null;
        if (this.referDialog != null) {
        	/** Report the failed transfer and return to the original call */
        	String body = response.getSIPVersion() + " " + response.getStatusCode() + " " + response.getReasonPhrase();
        	sendNotify("terminated", body);
        	this.dialog = this.referDialog;
        }
    }
    
    private void processSessionProgress(ResponseEvent evt){
    	// A 183 with a body counts as early media. The call is reported as established now, and
    	// the flag stops processInviteOK from reporting it again; a 183 without a body changes
    	// nothing.
    	Response response = evt.getResponse();
    	Address addr =
    		((ToHeader) response.getHeader(ToHeader.NAME)).getAddress();
    	String fromString = messageUtils.extractAddress(addr);
    	if (response.getRawContent() != null){
    		this.sessionProgressReceived  = true;
    		byte[] sdp = response.getRawContent();
	        String mediaFromIp = null;
        	int audioFromPort = 0;
        	String audioFormat = null;
	        int videoFromPort = 0;
	        String videoFormat = null;
	        
			CallEstablishedEvent callEvent = new CallEstablishedEvent(fromString, mediaFromIp,
	            audioFromPort, audioFormat, videoFromPort, videoFormat, new String(sdp), this);
	        callEvent.setInitializedBy(control.getUsername());
	        control.processEvent(callEvent);
    	}
    }
        
    private void processRegisterOK(ResponseEvent evt) {
    	log.debug("Successful response to REGISTER request");
        // The granted expiry comes from the Expires header, else from the Contact's expires
        // parameter, else it stays 0.
        Response response = evt.getResponse();
        /** First try Expires header */
        ExpiresHeader expHeader = (ExpiresHeader) response.getHeader(ExpiresHeader.NAME);
        int expires = 0;
        if (expHeader != null) {
        	expires = expHeader.getExpires();
        } else {
			/** Expires header does not exists: try Expires
			 * parameter in Contact header.
			 */
        	ContactHeader ch =
        		(ContactHeader) response.getHeader(ContactHeader.NAME);
        	if (ch != null) {
        		expires = ch.getExpires();
        	}
        }
        RegistrationEvent e;
        // Expiry 0 means the binding is gone, as in the answer to removeBinding, which is released
        // here. Any other value reports online with that expiry.
        if (expires == 0) {
			e = new RegistrationEvent(
					"You have been successfully logged out", control.getRegistrar(), "offline");
			endDeregistrationWait();
		} else {
			e = new RegistrationEvent(
	                "You have been successfully registered", control.getRegistrar(), "online");
	        e.setExpires(expires);
		}
        control.processEvent(e);
    }

    /**
     * Successful response to subscribe request.
     * @param evt Response event.
     */
    private void processSubscribeOK(ResponseEvent evt) {
    	// A 200 or 202 to our SUBSCRIBE creates a Notifier for the target and hands it to the
    	// PresentityManager.
    	log.debug("Succesfull response to subscribe message");
    	Response response = evt.getResponse();
		
    	log.debug("subscription has been accepted");
    	Address address = ((ToHeader) response.getHeader(ToHeader.NAME)).getAddress();
        String sender = messageUtils.extractAddress(address);
        /* The notifier is refreshed at 70% of the expiration time */
        ExpiresHeader expHeader = (ExpiresHeader) response.getHeader(ExpiresHeader.NAME);
        // Requires an Expires header in the response.
        int expires = expHeader.getExpires();
        // The refresh time is 70% of the granted expiry, in milliseconds for the Notifier; for
        // example, 100 s gives 70 s, that is 70000 ms.
        int time = (int) (0.7 * expires);
        // Expiry 0 means the subscription ended, so no notifier is created.
        if (expires != 0) {
        	Notifier notifier = new Notifier(sender, time *1000);
        	notifier.setDialog(evt.getDialog());
        	
        	log.debug("created new notifier " + notifier.toString());
        	
        	this.presentityManager.addNotifier(notifier);
        }
    }

    private void processInvite(RequestEvent evt, ServerTransaction st) {
    	log.debug("Received an invite");
    	// reinvite and replaces choose the flag sent to the core. normal stays true only for a
    	// fresh INVITE and decides whether 180 is sent.
    	boolean reinvite = false, replaces = false, normal = true;
    	
    	Request request = evt.getRequest();
    	
    	log.debug("received invite transaction is " + evt.getServerTransaction());
    	log.debug(request.toString());
    	
        // The sender and dialog of the call in hand are saved before both are replaced, so
        // sendBusyHere can put them back if the new INVITE is turned away.
        this.callRs = this.rs;
        this.callDialog = this.dialog;
        // Every INVITE gets its own ResponseSender; later answers from the core go to it through
        // rs.
        this.rs = new ResponseSender(request, st);
        
        Dialog newDialog = evt.getDialog();
    	
        log.debug("old dialog " + this.dialog);
        log.debug("new dialog " + newDialog);
        log.debug("new dialog state is " + (newDialog != null ? newDialog.getState() : "null"));
        /** An existing dialog means this may be a re-INVITE or an INVITE
         * with Replaces.
         */
        if (this.dialog != null) {
        	/** Compare Call-IDs. */
        	String newCallID = ((CallIdHeader) request.getHeader(
                CallIdHeader.NAME)).getCallId();
        	String oldCallID = this.dialog.getCallId().getCallId();
        	/** Compare tags in From headers */
        	String oldTag = this.dialog.getRemoteTag();
        	String newTag = ((FromHeader)request.getHeader("From")).getTag();
        	/** This is re-Invite */
        	if (newCallID.equals(oldCallID) && newTag.equals(oldTag)) {
        		log.debug("this is a re-INVITE");
        		reinvite = true;
        		normal = false;
        	}
        	/** Replaces  */
        	Replaces repl = (Replaces) request.getHeader(Replaces.NAME);
        	if (repl != null) {
        		// All three Replaces values must match the current dialog seen from the peer's
        		// side: its from-tag must be our remote tag and its to-tag our local tag.
        		String callId = repl.getCallId();
        		String toTag = repl.getToTag();
        		String fromTag = repl.getFromTag();
        		/** If anything does not check return 481 */
        		if (!fromTag.equals(this.dialog.getRemoteTag()) ||
        				!toTag.equals(this.dialog.getLocalTag()) ||
        				!callId.equals(oldCallID)) {
        			/** 481 here  */
        			rs.sendTransactionDoesNotExistResponse();
        			// After the 481 for a Replaces that names an unknown dialog, nothing else
        			// changes and the core is not told.
        			return;
        		}
        		log.debug("received correct Replaces");
        		replaces = true;
        		normal = false;
        		// Replaces is honoured only while our own INVITE is pending, since that INVITE is
        		// cancelled next; without it the request is refused with 481.
        		if (this.sentInviteTransaction == null) {
        			/** send 481 here  */
        			rs.sendTransactionDoesNotExistResponse();
        			return;
        		}
        		/** first send CANCEL to CONSULTATION invite */
        		this.sendCancel();
        	}
        }
        
        // The new INVITE's dialog becomes current in every case that gets this far, re-INVITEs
        // included.
        this.dialog = evt.getDialog();
        log.debug("dialog updated");
    	/** 180 response. */
    	if (normal) {
    		// sendProvisionalResponse stores its To tag in the ResponseSender, so
    		// sendSuccessResponse makes no second tag; re-INVITE and Replaces skip the 180.
    		this.rs.sendProvisionalResponse();
    	}

        
    	Address address = ((FromHeader)
    			request.getHeader(FromHeader.NAME)).getAddress();
        String fromString = messageUtils.extractAddress(address);
        if (address.getDisplayName() != null) {
        	fromString = address.getDisplayName() + " <" + fromString + ">";
        }

        byte[] receivedSdp = request.getRawContent();
        /** Adjust flag if necessary */
        String flag = null;
        // The flag stays null for a normal call; otherwise it is 'reinvite' or 'replaces'.
        if (reinvite) {
        	flag = "reinvite";
        } else if (replaces) {
        	flag = "replaces";
        }
        log.debug("flag is " + flag);
        
        String mediaFromIp = null;
        int audioFromPort = 0;
        String audioFormat = null;
        int videoFromPort = 0;
        String videoFormat = null;
        // The SDP is passed as a string, or as null when the INVITE has no body; the media fields
        // stay empty.
        IncomingCallEvent callEvent = new IncomingCallEvent(fromString, mediaFromIp,
            audioFromPort, audioFormat, videoFromPort, videoFormat, receivedSdp == null ? null : new String(receivedSdp), flag, this);
        this.control.processEvent(callEvent);
        /** A new call starts clear, unless it was answered busy. */
        if (!reinvite && this.rs != this.callRs) {
        	// Skipped when the core answered busy during processEvent, because sendBusyHere has
        	// then set rs back to callRs. The call in hand keeps its tag and auth headers, as a
        	// re-INVITE does too.
        	clearCallHeaders();
        }
    }

    /**
     * Answers the INVITE that has just arrived 486 Busy Here. The call in
     * hand keeps its response sender, dialog, tag and auth headers.
     */
    public void sendBusyHere() {
    	// Must run while rs is still the new INVITE's sender, that is, before another INVITE
    	// arrives.
    	this.rs.sendBusyHereResponse();
    	this.rs = this.callRs;
    	this.dialog = this.callDialog;
    }

    /**
     * Class that is used for sending the response to the incoming request.
     */
    class ResponseSender {
        
    	/** Request - branch id is used  */
    	private Request request;
    	
    	/** Server transaction inside which responses should be send */
    	private ServerTransaction serverTransaction;
    
    	/** Content of the response to be send */
        private byte[] content;
        
        /** Contact header, same for all responses */
        private ContactHeader contactHeader;
        
        /** Response */
        private Response response;
        
        /** Tag of last response */
        private String tag;
        
        /**
         * @param r
         *            Request - branch id is used
         * @param st
         *            Server transaction or null
         */
        ResponseSender(Request r, ServerTransaction st) {
        	// The request is kept so that every response of this transaction is built from it.
        	this.request = r;
        	
        	// One Contact with our user at the local host is shared by all responses except 488,
        	// which builds its own.
        	String from = createContactURI();
        	try {
        		contactHeader = messageUtils.createContactHeader(from, "UDP");
            } catch (ParseException e1) {
            	log.error("Error creating contact header", e1);
                control.processException(e1);
            }
            // An INVITE that arrived outside a server transaction gets one here.
            if (st == null) {
            	log.debug("Server transaction is null, creating new server transaction");
	            try {
					st = sipProvider.getNewServerTransaction(request);
				} catch (TransactionAlreadyExistsException e) {
					log.error("Error creating server transaction", e);
					control.processException(e);
				} catch (TransactionUnavailableException e) {
					log.error("Error creating server transaction", e);
					control.processException(e);
				}
            }
            this.serverTransaction = st;
        }
        
        /**
    	 * Sets the outgoing content.
    	 *
    	 * @param content Content.
    	 */
    	void setContent(byte[] content) {
    		this.content = content;
    	}
        
        /**
         * Sends the provisional response (180 Ringing) back.
         */
        void sendProvisionalResponse() {
        	try {
        		// Builds 180 Ringing from the INVITE and gives its To header a new tag, which is
        		// kept in tag.
        		response = MessageUtilities.messageFactory.
                	createResponse(Response.RINGING, request);

                this.tag = messageUtils.createTag();

                ToHeader toHeader = (ToHeader) response.
                	getHeader(ToHeader.NAME);
                toHeader.setTag(tag);
                response.addHeader(contactHeader);

                // The Allow list names exactly the eight methods that processRequest dispatches.
                AllowHeader allowHeader = MessageUtilities.headerFactory.createAllowHeader("ACK, BYE, CANCEL, INVITE, SUBSCRIBE, NOTIFY, OPTIONS, REFER");
                response.addHeader(allowHeader);
                serverTransaction.sendResponse(response);
    
        		log.debug("180 Ringing sent");
            } catch (ParseException e) {
        		log.error("Error creating response 180", e);
                control.processException(e);
            } catch (SipException e) {
            	log.error("Error sending response 180", e);
            	control.processException(e);
	        }  catch (InvalidArgumentException e) {
				log.error("Error creating response 180", e);
				control.processException(e);
			}
            // The transaction's dialog becomes the manager's current dialog, even when sending
            // failed.
            SipManager.this.dialog = serverTransaction.getDialog();
        }
    
        /**
         * Sends the 200 OK response. The same tag as in the
         * provisional response is used.
         */
        void sendSuccessResponse() {
            try {
	            response = MessageUtilities.messageFactory.createResponse(Response.OK, request);
	            log.debug("response created");
	            // A tag is created only when no 180 went out first, as for a re-INVITE or Replaces
	            // answered directly.
	            if (tag == null) {
	            	tag = messageUtils.createTag();
	                ToHeader toHeader = (ToHeader) response.
	        			getHeader(ToHeader.NAME);
	                toHeader.setTag(tag);
	                log.debug("tag set");
	            }
	            response.addHeader(contactHeader);
	            ContentTypeHeader contentTypeHeader = MessageUtilities.headerFactory.createContentTypeHeader("application", "sdp");
	            // content must have been set by setContent; the body is labelled as SDP.
	            response.setContent(content, contentTypeHeader);
	            
	    		AllowHeader allowHeader = MessageUtilities.headerFactory.createAllowHeader("ACK, BYE, CANCEL, INVITE, SUBSCRIBE, NOTIFY, OPTIONS, REFER");
	            response.addHeader(allowHeader);
	            
	            serverTransaction.sendResponse(response);
	
	            log.debug("Response 200 OK was sent.");
            } catch (ParseException e) {
            	log.error("error creating 200 OK", e);
            	control.processException(e);
            } catch (TransactionUnavailableException e) {
				log.error("error sending 200 OK", e);
				control.processException(e);
			} catch (InvalidArgumentException e) {
				log.error("error creating 200 OK", e);
				control.processException(e);
			} catch (SipException e) {
				log.error("error sending 200 OK", e);
				control.processException(e);
			}
			SipManager.this.dialog = serverTransaction.getDialog();
            log.debug("Dialog updated");
        }
        
        /**
         * Decline response.
         */
        void sendDeclineResponse() {
            try {
	            // 603 Decline with Contact but no Allow header.
	            response = MessageUtilities.messageFactory.createResponse(Response.DECLINE, request);
	            response.addHeader(contactHeader);
	            serverTransaction.sendResponse(response);
	
	            log.debug("603 Decline was sent");
            } catch (ParseException e) {
            	log.error("error creating 603 Decline", e);
            	control.processException(e);
            } catch (SipException e) {
            	log.error("error sending 603 Decline", e);
            	control.processException(e);
			} catch (InvalidArgumentException e) {
				log.error("error creating 603 Decline", e);
				control.processException(e);
			}
			SipManager.this.dialog = serverTransaction.getDialog();
        }

        /**
         * Busy here response.
         */
        void sendBusyHereResponse() {
            try {
            	// 486 Busy Here with Contact and Allow, used by sendBusyHere and by the
            	// UserBusyEvent handler.
            	response = MessageUtilities.messageFactory.createResponse(Response.BUSY_HERE, request);
	            response.addHeader(contactHeader);
	            AllowHeader allowHeader = MessageUtilities.headerFactory.createAllowHeader("ACK, BYE, CANCEL, INVITE, SUBSCRIBE, NOTIFY, OPTIONS, REFER");
	            response.addHeader(allowHeader);
	            serverTransaction.sendResponse(response);
	            log.debug("486 Busy Here was sent");
            } catch (ParseException e) {
            	log.error("error creating 486 Busy Here", e);
            	control.processException(e);
            } catch (SipException e) {
            	log.error("error sending 486 Busy Here", e);
            	control.processException(e);
			} catch (InvalidArgumentException e) {
				log.error("error creating 486 Busy Here", e);
				control.processException(e);
			}
			SipManager.this.dialog = serverTransaction.getDialog();
        }
        
        /**
         * Not acceptable here response.
         */
        void sendNotAcceptableHere() {
        	// Unlike the other responses, 488 rebuilds the Contact and replaces the shared one.
        	String from = createContactURI();
        	try {
            response = MessageUtilities.messageFactory.createResponse(Response.NOT_ACCEPTABLE_HERE, request);
            	contactHeader = messageUtils.createContactHeader(from, "UDP");
	            response.addHeader(contactHeader);
	            log.debug("488 response created");
        	} catch (ParseException e) {
        		log.error("error creating 488 Not Acceptable Here", e);
        		control.processException(e);
        	}

            try {
				serverTransaction.sendResponse(response);
	            log.debug("488 Not Acceptable Here was sent");
            } catch (SipException e) {
            	log.error("error sending 488 Not Acceptable Here", e);
            	control.processException(e);
			} catch (InvalidArgumentException e) {
				log.error("error sending 488 Not Acceptable Here", e);
				control.processException(e);
			}
			SipManager.this.dialog = serverTransaction.getDialog();
        }
        
        /**
         * Request terminated response.
         */
        void sendRequestTerminatedResponse() {
            try {
            	// 487 ends the INVITE after a CANCEL; processCancel sends it while the dialog is
            	// still early.
            	response = MessageUtilities.messageFactory.createResponse(Response.REQUEST_TERMINATED, request);
	            response.addHeader(contactHeader);
	            AllowHeader allowHeader = MessageUtilities.headerFactory.createAllowHeader("ACK, BYE, CANCEL, INVITE, SUBSCRIBE, NOTIFY, OPTIONS, REFER");
	            response.addHeader(allowHeader);
	            log.debug(response.toString());
	            serverTransaction.sendResponse(response);
	            log.debug("487 Request terminated response sent");
            } catch (ParseException e) {
            	log.error("error creating 486 Busy Here", e);
            	control.processException(e);
            } catch (SipException e) {
            	log.error("error sending 486 Busy Here", e);
            	control.processException(e);
			} catch (InvalidArgumentException e) {
				log.error("error creating 486 Busy Here", e);
				control.processException(e);
			}
			SipManager.this.dialog = serverTransaction.getDialog();
        }

        /**
         * Send 481 transaction does not exist
         */
        void sendTransactionDoesNotExistResponse() {
            try {
            	// 481 is sent by processInvite for a Replaces that names no dialog of ours.
            	response = MessageUtilities.messageFactory.createResponse(Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, request);
	            response.addHeader(contactHeader);
	            AllowHeader allowHeader = MessageUtilities.headerFactory.createAllowHeader("ACK, BYE, CANCEL, INVITE, SUBSCRIBE, NOTIFY, OPTIONS, REFER");
	            response.addHeader(allowHeader);
	            log.debug(response.toString());
	            serverTransaction.sendResponse(response);
	            log.debug("481 Request terminated response sent");
            } catch (ParseException e) {
            	log.error("error creating 486 Busy Here", e);
            	control.processException(e);
            } catch (SipException e) {
            	log.error("error sending 486 Busy Here", e);
            	control.processException(e);
			} catch (InvalidArgumentException e) {
				log.error("error creating 486 Busy Here", e);
				control.processException(e);
			}
			SipManager.this.dialog = serverTransaction.getDialog();
        }
    }
    
    /**
     * <p>Handles the incoming BYE request. Sends 200 OK and, unless the BYE
     * ends the dialog replaced by a REFER, sends the CallFinishedEvent to
     * the core.
     *
     * @param evt request event - BYE.
     * @param st Server transaction - handler for this request.
     */
    private void processBye(RequestEvent evt, ServerTransaction st) {
    	log.debug("Bye received,");
        Request request = evt.getRequest();
        Dialog newDialog = evt.getDialog();
        log.debug("Dialog State = " + newDialog.getState());
        
    	try {
            Response response =
                MessageUtilities.messageFactory.createResponse(Response.OK, request);
            // The BYE is answered 200 OK before any state changes.
            st.sendResponse(response);
            log.debug("200 OK sent.");
            log.debug("Dialog State = " + newDialog.getState());
        } catch (ParseException e) {
        	log.error("Error creating 200 OK", e);
            control.processException(e);
        } catch (SipException e) {
            log.error("Error sending 200 OK", e);
            control.processException(e);
        } catch (InvalidArgumentException e) {
			log.error("Error sending 200 OK", e);
			control.processException(e);
		}
		// A BYE on the transferring call's dialog only clears referDialog. The transferred call
		// stays current, and no CallFinishedEvent is sent.
		if (newDialog.equals(this.referDialog)) {
			/** The original call of a REFER has ended. */
			log.debug("Ending the refered call");
			referDialog = null;
		}
		else {
			/** Otherwise end. */
			this.referDialog = null;
	        // Otherwise the current call ended: all call state is dropped and the core is told.
	        this.dialog = null;
			this.sentInviteTransaction = null;
	        control.processEvent(new CallFinishedEvent("hangup", this));
		}
    }
    
    /**
     * Sends the CallEstablishedEvent to the core.
     *
     * @param evt Request event - ACK.
     * @param st Server transaction - handler for this ACK.
     */
    private void processAck(RequestEvent evt, ServerTransaction st) {        
        Request request = evt.getRequest();
        log.debug("Received an ACK");
        // The ACK confirms our 200 OK, and the server transaction's dialog becomes current.
        this.dialog = st.getDialog();
        log.debug("Dialog state: " + this.dialog.getState());
        
        Address address = ((FromHeader)
                request.getHeader(FromHeader.NAME)).getAddress();
        String fromString = messageUtils.extractAddress(address);
        if (address.getDisplayName() != null) {
        	fromString = address.getDisplayName() + " <" + fromString + ">";
        }
        
        CallEstablishedEvent callEvent = new CallEstablishedEvent(fromString, null,
            0, null, 0, null, null, this);
        // Here the caller is the remote party, the opposite of processInviteOK. No SDP is passed,
        // since it came with the INVITE.
        callEvent.setInitializedBy(fromString);
        control.processEvent(callEvent);

    }

    /**
     * <p>Handles the incoming CANCEL request. Notifies the core, sends 200 OK
     * for this request and, if the dialog is still early, sends 487 (Request
     * Terminated) for the INVITE.
     * @param evt Request event - CANCEL.
     * @param st Server transaction of the CANCEL.
     */
    private void processCancel(RequestEvent evt, ServerTransaction st) {
    	log.debug("Received cancel");
    	Request request = evt.getRequest();
        try {
        	// The core is told first, then the CANCEL itself gets 200 OK; failures here are only
        	// logged.
        	control.processEvent(new CallCanceledEvent("Call was canceled.", this));

			Response response =
				MessageUtilities.messageFactory.createResponse(Response.OK, request);
			
			log.debug("200 OK response sent");
			log.debug(response.toString());
            st.sendResponse(response);

            log.debug("dialog " + (this.dialog != null ? " state is " + this.dialog.getState() : "is null"));
            
            // Only an unanswered INVITE, seen as an early dialog, still needs a final 487; a
            // confirmed call is left as it is.
            if (this.dialog != null && this.dialog.getState() == DialogState.EARLY) {
            	rs.sendRequestTerminatedResponse();
            	this.dialog = null;
            }
		} catch (ParseException e) {
			log.error("Parse Exception", e);
		} catch (SipException e) {
			log.error("Sip Exception", e);
		} catch (InvalidArgumentException e) {
			log.error("Invalid argument Exception", e);
		}
    }

    /**
     * <p>Parses the notification message. Sends 200 OK, then either removes
     * the notifier when the subscription is terminated, or parses the PIDF
     * body and sends the presence state to the core.
     *
     * @param evt The request event.
     * @param st The server transaction.
     */
    private void processNotify(RequestEvent evt, ServerTransaction st) {
        Request notify = evt.getRequest();

        log.debug(notify.toString());

        Address address =
            ((FromHeader) notify.getHeader(FromHeader.NAME)).getAddress();
        // The sender is taken from From, for the terminated case; the presence entity for the
        // event comes from the PIDF body.
        String sender = messageUtils.extractAddress(address);
        
        try {
            Response ok = MessageUtilities.messageFactory.
            	                 createResponse(Response.OK, notify);
            ToHeader toHeader = (ToHeader) notify.getHeader(ToHeader.NAME);
            if (toHeader.getTag() == null) {
            	toHeader.setTag(messageUtils.createTag());
            }
            // The 200 OK goes out before the body is looked at.
            st.sendResponse(ok);
		} catch (SipException se) {
			log.error("Error sending 200 Ok", se);
			control.processException(se);
		} catch (ParseException pe) {
			log.error("Error creating 200 OK", pe);
			control.processException(pe);
		} catch (InvalidArgumentException e) {
			log.error("Error creating 200 OK", e);
			control.processException(e);
		}

        SubscriptionStateHeader subscriptionStateHeader =
            (SubscriptionStateHeader) notify.
            getHeader(SubscriptionStateHeader.NAME);
        // A Subscription-State header is required. 'terminated' removes this sender's notifier and
        // reports the reason code.
        if (subscriptionStateHeader.getState().equalsIgnoreCase("terminated")) {
        	presentityManager.removeNotifier(sender);
        	
        	control.processEvent(new InfoEvent("Subscription by user " + sender +
        			" has been terminated. Reason: " +
        			subscriptionStateHeader.getReasonCode()));
        } else {
	        ContentTypeHeader contentTypeHeader =
	            (ContentTypeHeader) notify.getHeader(ContentTypeHeader.NAME);
	        // A NOTIFY with no Content-Type, or with a subtype other than pidf+xml, is
	        // acknowledged but produces no event.
	        if (contentTypeHeader != null) {
		        String xmlType = contentTypeHeader.getContentSubType();
		
		        if (xmlType.equals("pidf+xml")) {           
		            /** If content is PIDF, parse it */
		           
		           String pidfContent = new String(notify.getRawContent());
		           
		           XMLpidfParser pidfParser = new XMLpidfParser();
		           pidfParser.parsePidfString(pidfContent);
		           
		           log.debug("Content parsed");
		           
		          PresenceTag presenceTag = pidfParser.getPresenceTag();
		
		          LinkedList<TupleTag> tupleTags = presenceTag.getTupleTags();
		
		          // Only the first tuple is read.
		          TupleTag tupleTag = tupleTags.getFirst();
		          
		          String notifyString =
		              tupleTag.getStatusTag().getBasicTag().getContent();
		          
		          // For 'open', the state shown is a note: the status note, else the tuple's first
		          // note, else 'online'. Any other basic value, such as 'closed', is passed as it
		          // stands.
		          if (notifyString.equals("open")) {
		          	if (tupleTag.getStatusTag().getNoteTag() != null) {
		          		notifyString = 
		          			tupleTag.getStatusTag().getNoteTag().getContent();
		          	} else {
		          		LinkedList<NoteTag> noteTags = tupleTag.getNoteTags();
				          if (noteTags.isEmpty()) {
				          	notifyString = "online";
					        } else {
					        	notifyString = noteTags.getFirst().getContent();
					        }
				          }
		          }
		         
		          // The entity of the presence element names the presentity, not the From address.
		          control.processEvent(new NotificationEvent(
		                  presenceTag.getEntity(), notifyString, this));
		        }
	        }
    	}
    }

	/**
	 * Processes Subscribe requests, add subscriber to the current dialog or
	 * creates a new one.
	 *
	 * @param evt
	 *            The request event.
	 * @param st
	 *            The server transaction.
	 */
	private void processSubscribe(RequestEvent evt, ServerTransaction st) {

		Request subscribe = evt.getRequest();

		log.debug(subscribe.toString());

		// A SUBSCRIBE outside a transaction gets a new server transaction, whose dialog is used
		// below.
		if (st == null) {
			try {
				st = sipProvider.getNewServerTransaction(subscribe);
			} catch (TransactionAlreadyExistsException e) {
				log.error("Transaction already exists", e);
				control.processException(e);
			} catch (TransactionUnavailableException e) {
				log.error("Transaction unavailable", e);
				control.processException(e);
			}
		}

		Dialog subscribeDialog = st.getDialog();

		EventHeader eventHeader = (EventHeader) subscribe
				.getHeader(EventHeader.NAME);
		// Only the presence event package is served; other packages get 489.
		if (eventHeader.getEventType().equalsIgnoreCase("presence")) {

			ExpiresHeader expires = (ExpiresHeader) subscribe
					.getHeader(ExpiresHeader.NAME);
			// With no Expires header the subscription lasts 3600 s, the same value echoed in the
			// 200 OK below.
			int exp = expires != null ? expires.getExpires() : 3600;

			/** Create a new subscriber. */
			Address address = ((FromHeader) subscribe
					.getHeader(FromHeader.NAME)).getAddress();
			String sender = messageUtils.extractAddress(address);
			Subscriber subscriber = new Subscriber(sender);

			log.debug("created new subsciber: " + sender);

			try {
				// Keeps the subscription dialog alive if a BYE arrives on it.
				subscribeDialog.terminateOnBye(false);
			} catch (SipException e1) {
				log.error("Sip exception", e1);
				control.processException(e1);
			}
			subscriber.setDialog(subscribeDialog);

			// An expiry of 0 is an unsubscribe: the subscriber is not stored, and it gets one
			// terminated NOTIFY below.
			if (exp != 0) {

				this.presentityManager.addSubscriber(subscriber);
			}

			Response response = null;
			try {
				response = MessageUtilities.messageFactory.createResponse(Response.OK,
						subscribe);
				// This Contact uses the full username, not the URI from createContactURI.
				ContactHeader contactHeader = messageUtils.createContactHeader(
						control.getUsername(), "udp");
				response.addHeader(contactHeader);
				ExpiresHeader expiresHeader = (ExpiresHeader) subscribe
						.getHeader(ExpiresHeader.NAME);
				if (expiresHeader == null) {
					expiresHeader = MessageUtilities.headerFactory
							.createExpiresHeader(3600);
				}
				response.addHeader(expiresHeader);
				st.sendResponse(response);

				log.debug("Response 200 OK was sent.");

			} catch (ParseException e) {
				log.error("error creating 200 OK", e);
				control.processException(e);
			} catch (TransactionUnavailableException e) {
				log.error("error sending 200 OK", e);
				control.processException(e);
			} catch (InvalidArgumentException e) {
				log.error("error creating 200 OK", e);
				control.processException(e);
			} catch (SipException e) {
				log.error("error sending 200 OK", e);
				control.processException(e);
			}
			
			/**
			 * Send the initial NOTIFY to the subscriber.
			 */
			if (exp == 0) {
				// Unsubscribe: a final terminated NOTIFY is sent, then the subscriber is removed
				// by sender.
				presentityManager.sendNotifyToSubscriber(subscriber, "terminated");
				presentityManager.removeSubscriber(sender);
			} else {
				// New or refreshed subscription: an active NOTIFY is sent at once.
				presentityManager.sendNotifyToSubscriber(subscriber, "active");
			}
			
		}

		else {
			/** Other types of subscribe */

			Response response = null;
			try {
				// 489 Bad Event, with the reason phrase set explicitly.
				response = MessageUtilities.messageFactory.createResponse(Response.BAD_EVENT,
						subscribe);
				response.setReasonPhrase("Bad Event");
				st.sendResponse(response);
			} catch (ParseException e) {
				log.error("error creating 489 Bad Event", e);
				control.processException(e);
			} catch (SipException e) {
				log.error("error sending 489 Bad Event", e);
				control.processException(e);
			} catch (InvalidArgumentException e) {
				log.error("error creating 489 Bad Event", e);
				control.processException(e);
			}

		}
	}

    /**
     * Responds on the incoming OPTIONS request. This is used for checking which
     * methods, etc we support.
     *
     * @param evt OPTIONS request event.
     * @param st Transaction or null.
     */
    private void processOptions(RequestEvent evt, ServerTransaction st) {
    	
    	// Answers OPTIONS with capabilities: the same Allow list as the other responses, SDP as
    	// the accepted body, English as the language, and a User-Agent.
    	log.debug("OPTIONS request received");
    	Request request = evt.getRequest();
    	log.debug(request.toString());
    	
    	String from = createContactURI();
    	
    	try {
			Response response = MessageUtilities.messageFactory.createResponse(Response.OK, request);
			
            ToHeader toHeader = (ToHeader) response.getHeader(ToHeader.NAME);
            // The 200 OK gets a fresh To tag.
            toHeader.setTag(messageUtils.createTag());
            
          	ContactHeader ch = messageUtils.createContactHeader(from, "UDP");
          	response.addHeader(ch);
          	
          	AllowHeader allowHeader = MessageUtilities.headerFactory.createAllowHeader("ACK, BYE, CANCEL, INVITE, SUBSCRIBE, NOTIFY, OPTIONS, REFER");
            response.addHeader(allowHeader);
            
            AcceptHeader acceptHeader = MessageUtilities.headerFactory.createAcceptHeader("application", "sdp");
            response.setHeader(acceptHeader);
            
            AcceptLanguageHeader alh = MessageUtilities.headerFactory.createAcceptLanguageHeader(Locale.ENGLISH);
            response.setHeader(alh);
            
            UserAgentHeader uaHeader = messageUtils.
        	createUserAgentHeader("GarvoVia WebPhone");
            response.addHeader(uaHeader);
            
            log.debug(response.toString());
            
            // The server transaction is created here, if absent, only after the response is ready.
            if (st == null) {
            	log.debug("Server transaction is null, creating new server transaction");
	            try {
					st = sipProvider.getNewServerTransaction(request);
				} catch (TransactionAlreadyExistsException e) {
					log.error("Error creating server transaction", e);
					control.processException(e);
				} catch (TransactionUnavailableException e) {
					log.error("Error creating server transaction", e);
					control.processException(e);
				}
			}

            st.sendResponse(response);
            
            log.debug("200 OK response to OPTIONS sent");
            
		} catch (ParseException e) {
			log.error("Error while creating 200 OK response to OPTIONS request", e);
			control.processException(e);
		} catch (SipException e) {
			log.error("Error while sending 200 OK response to OPTIONS request", e);
			control.processException(e);
		} catch (InvalidArgumentException e) {
			log.error("Error while creating 200 OK response to OPTIONS request", e);
			control.processException(e);
		}
    }
    
    private void processRefer(RequestEvent evt, ServerTransaction st) {
    	Request refer = evt.getRequest();

    	// The REFER's dialog is stored as referDialog. processInviteOK, processCallDeclined and
    	// processBye later use it to finish or abandon the transfer.
    	this.referDialog = evt.getDialog();
    	
    	log.debug("received a REFER request");
    	log.debug(refer.toString());
    	log.debug("remote cseq is " + this.referDialog.getRemoteSeqNumber());
    	log.debug("local cseq is " + this.referDialog.getLocalSeqNumber());
    	
    	if (st == null) {
			try {
				st = sipProvider.getNewServerTransaction(refer);
			} catch (TransactionAlreadyExistsException e) {
				log.error("Transaction already exists", e);
				control.processException(e);
			} catch (TransactionUnavailableException e) {
				log.error("Transaction unavailable", e);
				control.processException(e);
			}
		}

		Response response = null;
		try {
			response = MessageUtilities.messageFactory.createResponse(Response.ACCEPTED,
					refer);
			ContactHeader contactHeader = messageUtils.createContactHeader(
					control.getUsername(), "udp");
			response.addHeader(contactHeader);
			// 202 Accepted goes first, then an active NOTIFY with '100 Trying' tells the
			// transferor that the new call is starting.
			st.sendResponse(response);
			log.debug("Response 202 Accepted was sent.");
		} catch (ParseException e) {
			log.error("error creating 202 Accepted", e);
			control.processException(e);
		} catch (TransactionUnavailableException e) {
			log.error("error sending 202 Accepted", e);
			control.processException(e);
		} catch (InvalidArgumentException e) {
			log.error("error creating 202 Accepted", e);
			control.processException(e);
		} catch (SipException e) {
			log.error("error sending 202 Accepted", e);
			control.processException(e);
		}
		
		/** and now send notify */
		sendNotify("active", "SIP/2.0 100 Trying");
		
		/** Determine the correct URI to call */
        
        ReferTo rt = (ReferTo) refer.getHeader("Refer-To");
        
        /** create the new call */
    	control.makeCall(messageUtils.extractAddress(rt.getAddress()), true);
		
    }

    /**
     * <p>Creates a new REGISTER request. The request should be sent only when
     * we got the 401 Unauthorized or 407 response as a result of the previous
     * REGISTER, and we have the data for setting the Authorization header.<br>
     * If the Expires header in the response has value 0, this was a
     * deregistration and the new request keeps expiration 0. Otherwise the
     * period that user choosed in options is used.
     *
     * @param response Response message.
     * @param requestURI Request URI of the original request.
     */
    private void registerAuthenticate(Response response, URI requestURI) {
    	
    	// registerAttempts is post-incremented in the check against MAX_REGISTER_ATTEMPTS (3), so
    	// attempts 1 and 2 pass and the third challenge reports failure. A round therefore has at
    	// most two authenticated retries.
    	log.debug("register attempts: " + this.registerAttempts);
    	
    	if (this.registerAttempts++ < this.MAX_REGISTER_ATTEMPTS) {
	    	CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
	    	
	    	// A challenge for another method is only logged.
	    	if (cseq.getMethod().equals(Request.REGISTER)) {
		    	// A challenge carrying Expires 0 answers a deregistration, so the retry keeps 0;
		    	// otherwise the configured period is requested.
		    	int newExpires = control.getRegistrationPeriod();
		    	
		    	ExpiresHeader expHeader =
		    		(ExpiresHeader) response.getHeader(ExpiresHeader.NAME);
		    	
		    	//expHeader can be null!!
		    	if (expHeader != null){
		    		if (expHeader.getExpires() == 0) {
		    			newExpires = 0;
		    		}
		    	}
		
		    	String from = createContactURI();
		    	
		        try {
		            // The retry reuses the Call-ID and takes the next CSeq; for example, a first
		            // REGISTER with CSeq 42 is retried with 43. It is stored in the register field
		            // for finishRegister.
		            register = messageUtils.createRegister(
		                    control.getRegistrar(), control.getUsername(),
		                    control.getUsername(), ++this.registerCseq, this.registerCallId,                   
		                    control.getHost(),
		                    "UDP", newExpires);
		            ContactHeader ch = messageUtils.createContactHeader(from, "UDP");
		            register.setHeader(ch);
		        } catch (ParseException e) {
		        	log.error("Error creating REGISTER message", e);
		            control.processException(e);
		        } catch (InvalidArgumentException e) {
					log.error("Invalid argument", e);
					control.processException(e);
				}

	        	String schema = null, nonce = null, realm = null;
		    	String qop = null, opaque = null;
	        	// WWW-Authenticate wins when both challenges are present; Proxy-Authenticate is
	        	// read only without it.
	        	boolean wwwAuth = true, proxyAuth = false;
	        	
	        	if (response.getHeader("WWW-Authenticate") != null) {
	        		schema =
		    			((WWWAuthenticate) response.
		    				getHeader("WWW-Authenticate")).
		    			getScheme();
		    		nonce =
		    			((WWWAuthenticate) response.
		    				getHeader("WWW-Authenticate")).getNonce();
		    		realm =
		    			((WWWAuthenticate) response.
		    				getHeader("WWW-Authenticate")).getRealm();
		    		qop =
		    			((WWWAuthenticate) response.
		    				getHeader("WWW-Authenticate")).getQop();
		    		opaque =
		    			((WWWAuthenticate) response.
		    				getHeader("WWW-Authenticate")).getOpaque();
	        	} else {
	        		wwwAuth = false;
	        		if (response.getHeader("Proxy-Authenticate") != null) {
	        			proxyAuth = true;
	        		}
	        	}
	        	
	        	if (proxyAuth) {
		    		schema =
		    			((ProxyAuthenticate) response.
		    				getHeader("Proxy-Authenticate")).
		    			getScheme();
		    		nonce =
		    			((ProxyAuthenticate) response.
		    				getHeader("Proxy-Authenticate")).getNonce();
		    		realm =
		    			((ProxyAuthenticate) response.
		    				getHeader("Proxy-Authenticate")).getRealm();
		    		qop =
		    			((ProxyAuthenticate) response.
		    				getHeader("Proxy-Authenticate")).getQop();
		    		opaque =
		    			((ProxyAuthenticate) response.
		    				getHeader("Proxy-Authenticate")).getOpaque();
	        	}
		    	
		    	String username = control.getUsername();
		    	// The digest username is the part before '@'.
		    	username = username.substring(0, username.indexOf("@"));
		
		    	try {
		    		if (wwwAuth) {
						this.authHeader =
								MessageUtilities.headerFactory.createAuthorizationHeader(schema);
						AuthorizationHeader wwwAuthHeader = (AuthorizationHeader) this.authHeader;
			    		wwwAuthHeader.setUsername(username);
			    		wwwAuthHeader.setRealm(realm);
			    		wwwAuthHeader.setNonce(nonce);
			    		wwwAuthHeader.setURI(requestURI);
			    		if (opaque != null) {
			    			wwwAuthHeader.setOpaque(opaque);
			    		}
		    		}
		    		if (proxyAuth) {
		    			this.authHeader =
								MessageUtilities.headerFactory.createProxyAuthorizationHeader(schema);
	            		log.debug("Proxy-Authorization field created");
	    				ProxyAuthorizationHeader proxyAuthHeader = (ProxyAuthorizationHeader) this.authHeader;
	            		proxyAuthHeader.setUsername(username);
	            		proxyAuthHeader.setRealm(realm);
	            		proxyAuthHeader.setNonce(nonce);
	            		proxyAuthHeader.setURI(requestURI);
	            		if (opaque != null) {
	            			proxyAuthHeader.setOpaque(opaque);
	            		}
		    		}
		    		// Java path: the MD5 digest is computed at once from realm, user part,
		    		// password, request URI, nonce and method, and the REGISTER is sent.
		    		if (this.javaAuthenticate) {
		    			log.debug("performing authentication in java");
		    			auth.initialize(realm, username, 
    	                		control.getPassword(),
    	                		requestURI.toString(), nonce,
    	                		cseq.getMethod(), "MD5");
                    
                     	String resp = auth.generateResponse();
                     	if (this.authHeader instanceof AuthorizationHeader) {
                     		AuthorizationHeader wwwAuthHeader = (AuthorizationHeader) this.authHeader;
                     		wwwAuthHeader.setResponse(resp);
                     	}
                     	else if (this.authHeader instanceof ProxyAuthorizationHeader) {
                     		ProxyAuthorizationHeader proxyAuthHeader = (ProxyAuthorizationHeader) this.authHeader;
                     		proxyAuthHeader.setResponse(resp);
                     	}
                     		
                     	this.register.addHeader(this.authHeader);
                     	// This retry's transaction is not stored in registerTransaction.
                     	ClientTransaction ct = sipProvider.getNewClientTransaction(register);
			            ct.sendRequest();	            
			            log.debug(register.toString());
		    		} else {
		    			// Script path: qop is added to the header when the challenge offers it,
		    			// and the REGISTER waits for finishRegister.
		    			if (this.authHeader instanceof AuthorizationHeader) {
                     		AuthorizationHeader wwwAuthHeader = (AuthorizationHeader) this.authHeader;
                     		if (qop != null) {
                     			wwwAuthHeader.setQop(qop);
                     		}
		    			}
                     	else if (this.authHeader instanceof ProxyAuthorizationHeader) {
                     		ProxyAuthorizationHeader proxyAuthHeader = (ProxyAuthorizationHeader) this.authHeader;
                     		if (qop != null) {
                     			proxyAuthHeader.setQop(qop);
                     		}
                     	}
                     	log.debug("performing authentication in javascript");
                     	String authenticateHeader = null;
                     	String headerName = null;
                     	if (wwwAuth) {
                     		authenticateHeader = response.getHeader(
                     				"WWW-Authenticate").toString();
                     		headerName = "WWW-Authenticate";
                     	}
                     	if (proxyAuth) {
                     		authenticateHeader = response.getHeader(
                     				"Proxy-Authenticate").toString();
                     		headerName = "Proxy-Authenticate";
                     	}
		    			log.debug(authenticateHeader);
                     	
		    			// Strips the header name, colon and space; for example, 'WWW-Authenticate:
		    			// Digest realm=...' becomes 'Digest realm=...'.
		    			authenticateHeader = authenticateHeader.substring(
		    					authenticateHeader.indexOf(headerName) +
		    					headerName.length()+2, authenticateHeader.length());
		    			
                    	// Null method and URI are passed here, while the call paths pass both.
                    	control.authenticate(authenticateHeader, null, null);
		    		}
		
				} catch (ParseException e) {
					log.error("Error creating REGISTER message", e);
		            control.processException(e);
				} catch (SipException e) {
					log.error("Sip Exception", e);
					control.processException(e);
				} 
	    	} else {
	    		log.debug(
	    				"Required registration after sending something else than register");
	    	}
    	}
    	else {
    		/** To much failures, fire an event  */
    		RegistrationEvent ev = new RegistrationEvent(
        			"Registration failed. ", 
        			control.getRegistrar(), 
        			"failed");
        	// Third challenge in a round: the core gets a failed registration and nothing more is
        	// sent.
        	control.processEvent(ev);
        }
    }

    /**
     * Creates a new request with WWW authorization. The request should be sent
     * only when we got the 401 Unauthorized response as a result of the
     * previous request, and we have the data for setting the Authorization header.
     *
     * @param response Response message.
     */
    private void wwwAuthenticate(Response response, Address from, Address to,
			URI requestURI, ContentTypeHeader contType, ContentLengthHeader contLen,
			byte[] content) {
    	// Set before the attempt check, so closeSession and processInviteOK use the WWW headers
    	// even when this call then fails.
    	this.wwwAuthInUse = true;
    	
    	log.debug("www authentication attempts: " + this.wwwAuthAttempts);
    	
    	// Pre-increment: attempts 1 and 2 go on, and the third 401 of a call ends it with reason
    	// 'auth'. createSession resets the count to 0.
    	if (++this.wwwAuthAttempts  < this.MAX_WWW_AUTH_ATTEMPTS) {
	    	CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
	    	String fromString = messageUtils.extractAddress(from);
	    	String toString = messageUtils.extractAddress(to);
	    	long seqNum = cseq.getSeqNumber();
	    	
	    	try {
				// Rebuilds the request from the dialog's parties, with the challenged Call-ID and
				// a CSeq one higher; for example, 7 becomes 8.
				this.wwwAuthRequest = this.messageUtils.createRequest(toString,
								fromString,
								cseq.getMethod(),
								((CallIdHeader)response.getHeader(CallIdHeader.NAME)),
								++seqNum, control.getHost(),
								"UDP");
				// A body, such as an INVITE's SDP, is copied with its original Content-Type and
				// Content-Length.
				if (content != null) {
	    			this.wwwAuthRequest.addHeader(contLen);
		            this.wwwAuthRequest.setContent(content, contType);
		            log.debug("content set");
		    	}
			} catch (ParseException e) {
				log.error("Error creating WWW authenticated message", e);
	            control.processException(e);
			} catch (InvalidArgumentException e) {
				log.error("Invalid argument", e);
	            control.processException(e);
			}
			
			String fromURI = createContactURI();

        try {
                ContactHeader cont = messageUtils.createContactHeader(fromURI, "UDP");
                this.wwwAuthRequest.addHeader(cont);
                log.debug("Contact field set");
        } catch (ParseException e) {
            log.error("Error creating authorized request", e);
            control.processException(e);
        }
			
        String schema = ((WWWAuthenticate) response.
        		getHeader("WWW-Authenticate")).
        		getScheme();
        String nonce = ((WWWAuthenticate) response.
        		getHeader("WWW-Authenticate")).getNonce();
        String realm = ((WWWAuthenticate) response.
        		getHeader("WWW-Authenticate")).getRealm();
        String qop = ((WWWAuthenticate) response.
        		getHeader("WWW-Authenticate")).getQop();
        String opaque = ((WWWAuthenticate) response.
        		getHeader("WWW-Authenticate")).getOpaque();
        String algorithm = ((WWWAuthenticate) response.
        		getHeader("WWW-Authenticate")).getAlgorithm();
        String username = control.getUsername();
        username = username.substring(0, username.indexOf("@"));

        try {
            this.wwwAuthHeader = MessageUtilities.headerFactory.createAuthorizationHeader(schema);
            log.debug("WWW-Authenticate field created");
            this.wwwAuthHeader.setUsername(username);
            this.wwwAuthHeader.setRealm(realm);
            this.wwwAuthHeader.setNonce(nonce);
            this.wwwAuthHeader.setURI(requestURI);
            if (opaque != null) {
            	this.wwwAuthHeader.setOpaque(opaque);
            }
            log.debug("credentials set");
            	// Java path: the MD5 digest is computed and the request sent now, then the header
            	// and request fields are cleared.
            	if (this.javaAuthenticate) {
            		log.debug("performing authentication in java");
            		if (this.auth == null) {
            			this.auth = AuthUtilities.getInstance();
            		}
            		
            		this.auth.initialize(realm, username,
                				control.getPassword(),
                				requestURI.toString(), nonce,
                				cseq.getMethod(), "MD5");
                    	String resp = auth.generateResponse();
                    	this.wwwAuthHeader.setResponse(resp);
                    	
                    	this.wwwAuthHeader.setAlgorithm("MD5");
                    	
                    	this.wwwAuthRequest.addHeader(this.wwwAuthHeader);
                    	
                    	ClientTransaction ct = sipProvider.getNewClientTransaction(this.wwwAuthRequest);
                    	
                        // A re-sent INVITE's transaction and dialog become current, so timeouts,
                        // CANCEL and the 200 OK refer to it.
                        if (cseq.getMethod().equals(Request.INVITE)) {
                            this.sentInviteTransaction = ct;
                            this.dialog = this.sentInviteTransaction.getDialog();
                        }
                        
                        ct.sendRequest();
                        
                        log.debug(this.wwwAuthRequest.toString());
                    	log.debug("Authorized request sent");
                    	this.wwwAuthHeader = null;
                    	this.wwwAuthRequest = null;
            	}
            	else {
                    // Script path: qop and algorithm from the challenge are copied into the
                    // header, and the request waits in wwwAuthRequest for finishAuthentication.
                    if (qop != null) {
                    	this.wwwAuthHeader.setQop(qop);
                    }
                    if (algorithm != null) {
                    	this.wwwAuthHeader.setAlgorithm(algorithm);
                    }
                    log.debug("performing authentication in javascript");
                    String authenticateHeader = response.getHeader(
                    		"WWW-Authenticate").toString();
	    			log.debug(authenticateHeader);
                    String headerName = "WWW-Authenticate";
	    			authenticateHeader = authenticateHeader.substring(
	    					authenticateHeader.indexOf(headerName) +
	    					headerName.length()+2, authenticateHeader.length());
                    
	    			// The stripped challenge goes to the core together with the method and URI
	    			// that the digest must cover.
	    			control.authenticate(authenticateHeader, cseq.getMethod(),requestURI.toString());
                }
            } catch (ParseException e) {
                log.error("Error creating www authenticated request", e);
                control.processException(e);
            } catch (SipException e) {
    			log.error("Sip Exception", e);
    			control.processException(e);
    		}
		} else {
    		log.error("Cannot perform www authentication. Call failed");
    		this.dialog = null;
    		control.processEvent(new CallFinishedEvent("auth", this));
    	}
    }

    /**
     * <p>Creates a new request with proxy authorization. The request should be
     * sent only when we got the 407 Proxy Authentication Required response as a
     * result of the previous request, and we have the data for setting the
     * Proxy-Authorization header.
     *
     * @param response Response message.
     */
    private void proxyAuthenticate(Response response, Address from, Address to,
    			URI requestURI, ContentTypeHeader contType, ContentLengthHeader contLen,
    			byte[] content) {
    	// Same flow as wwwAuthenticate, but for a 407, with its own counter, flag and fields.
    	this.proxyAuthInUse = true;
    	
    	log.debug("proxy authentication attempts: " + this.proxyAuthAttempts);
    	
    	if (++this.proxyAuthAttempts  < this.MAX_PROXY_AUTH_ATTEMPTS) {
	    	CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
	    	String fromString = messageUtils.extractAddress(from);
	    	String toString = messageUtils.extractAddress(to);
	    	long seqNum = cseq.getSeqNumber();
	    	
	    	try {
				this.proxyAuthRequest = this.messageUtils.createRequest(toString,
								fromString,
								cseq.getMethod(),
								((CallIdHeader)response.getHeader(CallIdHeader.NAME)),
								++seqNum, control.getHost(),
								"UDP");
				// The From tag of the challenge, which echoes our original request, is copied so
				// the retry keeps the same From tag.
				FromHeader f = (FromHeader)
					this.proxyAuthRequest.getHeader(FromHeader.NAME);
				f.setTag(((FromHeader)response.getHeader(
						FromHeader.NAME)).getTag());
				
				if (content != null) {
	    			this.proxyAuthRequest.addHeader(contLen);
		            this.proxyAuthRequest.setContent(content, contType);
		    	}
			} catch (ParseException e) {
				log.error("Error creating authorized message", e);
	            control.processException(e);
			} catch (InvalidArgumentException e) {
				log.error("Invalid argument", e);
	            control.processException(e);
			}
			
	    	String fromURI = createContactURI();
	
	        try {
	                ContactHeader cont = messageUtils.createContactHeader(fromURI, "UDP");
	                this.proxyAuthRequest.addHeader(cont);
	        } catch (ParseException e) {
	            log.error("Error creating authorized request", e);
	            control.processException(e);
	        }
				
			String schema =
				((ProxyAuthenticate) response.
					getHeader("Proxy-Authenticate")).
					getScheme();
			String nonce = ((ProxyAuthenticate) response.
				getHeader("Proxy-Authenticate")).	getNonce();
			String realm = ((ProxyAuthenticate) response.
				getHeader("Proxy-Authenticate")).	getRealm();
			String qop = ((ProxyAuthenticate) response.
				getHeader("Proxy-Authenticate")).	getQop();
			String opaque = ((ProxyAuthenticate) response.
				getHeader("Proxy-Authenticate")).	getOpaque();
			String algorithm = ((ProxyAuthenticate) response.
				getHeader("Proxy-Authenticate")).	getAlgorithm();
			
	        String username = control.getUsername();
	        username = username.substring(0, username.indexOf("@"));
	
	        try {
	            this.proxyAuthHeader = MessageUtilities.headerFactory.createProxyAuthorizationHeader(schema);
	            log.debug("Proxy-Authorization field created");
	            this.proxyAuthHeader.setUsername(username);
	            this.proxyAuthHeader.setRealm(realm);
	            this.proxyAuthHeader.setNonce(nonce);
	            this.proxyAuthHeader.setURI(requestURI);
	            if (opaque != null) {
	            	this.proxyAuthHeader.setOpaque(opaque);
	            }
	            log.debug("credentials set");
	            	if (this.javaAuthenticate) {
	            		log.debug("performing authentication in java");
	            		if (this.auth == null) {
	            			this.auth = AuthUtilities.getInstance();
	            		}
	            		
	            		this.auth.initialize(realm, username,
	                				control.getPassword(),
	                				requestURI.toString(), nonce,
	                				cseq.getMethod(), "MD5");
	                    	String resp = auth.generateResponse();
	                    	this.proxyAuthHeader.setResponse(resp);
	                    	
	                    	this.proxyAuthHeader.setAlgorithm("MD5");
	                    	
	                    	// Unlike the WWW path, proxyAuthHeader stays set after sending,
	                    	// because processInviteOK adds it to the ACK.
	                    	this.proxyAuthRequest.addHeader(this.proxyAuthHeader);
	                    	
	                    	ClientTransaction ct = sipProvider.getNewClientTransaction(this.proxyAuthRequest);
	                    	
	                        if (cseq.getMethod().equals(Request.INVITE)) {
	                            this.sentInviteTransaction = ct;
	                            this.dialog = this.sentInviteTransaction.getDialog();
	                        }
	                        
	                        ct.sendRequest();
	                        
	                        log.debug(this.proxyAuthRequest.toString());
	                    	log.debug("Authorized request sent");
	            	}
	            	else {
	                    if (qop != null) {
	                    	this.proxyAuthHeader.setQop(qop);
	                    }
	                    if (algorithm != null) {
	                    	this.proxyAuthHeader.setAlgorithm(algorithm);
	                    }
	                    log.debug("performing authentication in javascript");
	                    String authenticateHeader = response.getHeader(
	                    		"Proxy-Authenticate").toString();
		    			log.debug(authenticateHeader);
	                    String headerName = "Proxy-Authenticate";
		    			authenticateHeader = authenticateHeader.substring(
		    					authenticateHeader.indexOf(headerName) +
		    					headerName.length()+2, authenticateHeader.length());
	                    
		    			control.authenticate(authenticateHeader, cseq.getMethod(),requestURI.toString());
	                }
	            } catch (ParseException e) {
	                log.error("Error creating authorized request", e);
	                control.processException(e);
	            } catch (SipException e) {
	    			log.error("Sip Exception", e);
	    			control.processException(e);
	    		}
			} else {
	    		log.error("Cannot perform proxy authentication. Call failed");
	    		this.dialog = null;
	    		control.processEvent(new CallFinishedEvent("auth", this));
	    	}
    	}

    /**
     * send cancel
     */
    private void sendCancel(){
    	try{
    	// Requires sentInviteTransaction to be set. The CANCEL is built from it and sent in its
    	// own client transaction, and send failures are only logged.
    	Request cancel = sentInviteTransaction.createCancel();
    	log.debug("CANCEL created");
    	log.debug(cancel.toString());
    	
    	ClientTransaction cancelTid =
    		sipProvider.getNewClientTransaction(cancel);
    	
    	log.debug("new client transation created");
    	cancelTid.sendRequest();
    	log.debug("CANCEL request sent");
    	
    	}catch(SipException e){
    		log.error("Error while sending Cancel", e);
    	}
	}
    
    /** Sends NOTIFY in the refer dialog
     * @param subState terminated or active
     * @param body Status line of the referred call
     * */
    private void sendNotify(String subState, String body) {
    	
    	
    	Request notify = null;
    	try {
    		// Builds a NOTIFY with event 'refer', the given Subscription-State and the status line
    		// as body, in referDialog.
    		notify = messageUtils.createNotify(control.getHost(), 
    				"UDP", "refer",
    				subState, body, this.referDialog);
    		log.debug(notify.toString());
        } catch (ParseException e) {
        	log.error("Error creating NOTIFY message", e);
            control.processException(e);
        } catch (InvalidArgumentException e) {
        	log.error("Error creating NOTIFY message", e);
			control.processException(e);
		}
    	
    	try {
    		ClientTransaction trans = 
    			sipProvider.getNewClientTransaction(notify);
    		// Sent through referDialog so its CSeq and tags follow that dialog; failures are only
    		// logged.
    		this.referDialog.sendRequest(trans);
    		log.debug("Notify sent");
		} catch (TransactionUnavailableException e) {
			log.fatal("NOTIFY not sent", e);
		} catch (SipException e) {
			log.fatal("NOTIFY not sent", e);
		}
    }
}
