/*
 * Small stand-in for the outside media engine (no registry serves it),
 * written from the applet's calls in Controller. It offers and answers
 * audio SDP (PCMU, PCMA, telephone-event) and runs an RTP stream of
 * silence with RFC 4733 DTMF events; the speaker only logs.
 */
package com.sun.mc.softphone.media;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

import javax.sdp.Attribute;
import javax.sdp.Connection;
import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SdpFactory;
import javax.sdp.SessionDescription;

import org.apache.log4j.Logger;

/**
 * Audio media of one call: SDP offer/answer and an RTP stream.
 */
public class MediaManager {

	static Logger log = Logger.getLogger(MediaManager.class);

	/** our audio formats, in order of preference */
	private static final int[] FORMATS = {0, 8};
	/** our telephone-event payload type */
	private static final int TELEPHONE_EVENT = 101;
	private static final String KEYS = "0123456789*#ABCD";

	private String host;
	private int port;

	// remote data, set by setRemoteSdpData
	private String remoteHost;
	private int remotePort;
	private int payloadType = -1;
	private int dtmfPayloadType = -1;

	private DatagramSocket socket;
	private Thread sender, receiver;
	private volatile boolean running = false;
	private volatile int packetsSent, packetsReceived;
	/** event code of the key being pressed, -1 for none */
	private volatile int dtmfKey = -1;

	MediaManager() {}

	/** stores the local host and audio port and forgets the previous call's remote data */
	public void initialize(String host, int port, String videoHost, Integer videoPort, boolean video) throws IOException {
		this.host = host;
		this.port = port;
		remoteHost = null;
		remotePort = 0;
		payloadType = -1;
		dtmfPayloadType = -1;
	}

	/** returns the SDP offer for a call to the given address */
	public String generateSdp(String to) throws IOException {
		return buildSdp(FORMATS, true);
	}

	/** returns the SDP answer to the remote data; the full offer when none was set */
	public String generateSdp(boolean answer) throws IOException {
		if (payloadType < 0) {
			return generateSdp((String) null);
		}
		return buildSdp(new int[] {payloadType}, dtmfPayloadType >= 0);
	}

	private String buildSdp(int[] formats, boolean dtmf) throws IOException {
		try {
			SdpFactory factory = SdpFactory.getInstance();
			SessionDescription sd = factory.createSessionDescription();
			long id = System.currentTimeMillis() / 1000;
			sd.setOrigin(factory.createOrigin("-", id, id, "IN", "IP4", host));
			sd.setSessionName(factory.createSessionName("call"));
			sd.setConnection(factory.createConnection("IN", "IP4", host));
			sd.setTimeDescriptions(new Vector<Object>(Arrays.asList(factory.createTimeDescription())));

			int[] all = dtmf ? Arrays.copyOf(formats, formats.length + 1) : formats;
			Vector<Object> attributes = new Vector<Object>();
			for (int format : formats) {
				attributes.add(factory.createAttribute("rtpmap", format + (format == 0 ? " PCMU/8000" : " PCMA/8000")));
			}
			if (dtmf) {
				all[formats.length] = TELEPHONE_EVENT;
				attributes.add(factory.createAttribute("rtpmap", TELEPHONE_EVENT + " telephone-event/8000"));
				attributes.add(factory.createAttribute("fmtp", TELEPHONE_EVENT + " 0-15"));
			}
			MediaDescription md = factory.createMediaDescription("audio", port, 1, "RTP/AVP", all);
			md.setAttributes(attributes);
			sd.setMediaDescriptions(new Vector<Object>(Arrays.asList(md)));
			return sd.toString();
		} catch (SdpException ex) {
			throw new IOException("Cannot build SDP: " + ex.getMessage(), ex);
		}
	}

	/** reads the peer's audio address, port and formats and chooses the format to send */
	public void setRemoteSdpData(String sdp) throws ParseException {
		try {
			SessionDescription sd = SdpFactory.getInstance().createSessionDescription(sdp);
			Vector<?> media = sd.getMediaDescriptions(false);
			if (media != null) {
				for (Object o : media) {
					MediaDescription md = (MediaDescription) o;
					if (!"audio".equals(md.getMedia().getMediaType())) {
						continue;
					}
					Connection c = md.getConnection() != null ? md.getConnection() : sd.getConnection();
					if (c == null) {
						throw new ParseException("No connection address for audio", 0);
					}
					Vector<?> formats = md.getMedia().getMediaFormats(false);
					int chosen = -1;
					for (int i = 0; i < FORMATS.length && chosen < 0; i++) {
						if (formats != null && formats.contains(String.valueOf(FORMATS[i]))) {
							chosen = FORMATS[i];
						}
					}
					if (chosen < 0) {
						throw new ParseException("No audio format in common: " + formats, 0);
					}
					int dtmf = formats.contains(String.valueOf(TELEPHONE_EVENT)) ? TELEPHONE_EVENT : -1;
					Vector<?> attributes = md.getAttributes(false);
					if (attributes != null) {
						for (Object a : attributes) {
							Attribute attribute = (Attribute) a;
							String value = attribute.getValue();
							if ("rtpmap".equals(attribute.getName()) && value != null
									&& value.toLowerCase().contains("telephone-event")) {
								String number = value.trim().split("\\s+")[0];
								if (formats.contains(number)) {
									dtmf = Integer.parseInt(number);
								}
							}
						}
					}
					remoteHost = c.getAddress();
					remotePort = md.getMedia().getMediaPort();
					payloadType = chosen;
					dtmfPayloadType = dtmf;
					log.debug("remote audio " + remoteHost + ":" + remotePort + " payload " + chosen + " telephone-event " + dtmf);
					return;
				}
			}
			throw new ParseException("No audio media in SDP", 0);
		} catch (SdpException | NumberFormatException ex) {
			throw new ParseException("Cannot parse SDP: " + ex.getMessage(), 0);
		}
	}

	/** binds the audio port and starts sending and receiving RTP */
	public synchronized void start() throws IOException {
		stop();
		if (payloadType < 0) {
			throw new IOException("No remote SDP data set");
		}
		final InetSocketAddress to = new InetSocketAddress(remoteHost, remotePort);
		if (to.isUnresolved()) {
			throw new IOException("Unknown remote host " + remoteHost);
		}
		socket = new DatagramSocket(port);
		packetsSent = 0;
		packetsReceived = 0;
		dtmfKey = -1;
		running = true;
		final DatagramSocket s = socket;
		sender = new Thread(() -> send(s, to), "rtp-sender");
		receiver = new Thread(() -> receive(s), "rtp-receiver");
		sender.setDaemon(true);
		receiver.setDaemon(true);
		sender.start();
		receiver.start();
		log.debug("media started on port " + port + " to " + to + " payload " + payloadType);
	}

	/** stops sending and receiving and closes the socket */
	public synchronized void stop() throws IOException {
		if (socket == null) {
			return;
		}
		running = false;
		socket.close();
		sender.interrupt();
		try {
			sender.join(1000);
			receiver.join(1000);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
		socket = null;
		log.debug("media stopped, sent " + packetsSent + " received " + packetsReceived);
	}

	/** sends one packet every 20 ms: silence, or telephone-events while a key is pressed */
	private void send(DatagramSocket s, InetSocketAddress to) {
		Random random = new Random();
		int ssrc = random.nextInt();
		int seq = random.nextInt(0x10000);
		int timestamp = random.nextInt();
		byte[] silence = new byte[160];
		Arrays.fill(silence, (byte) (payloadType == 0 ? 0xFF : 0xD5));
		int event = -1, eventTimestamp = 0, duration = 0, endsLeft = 0;
		boolean first = false;
		try {
			while (running) {
				if (event < 0 && dtmfKey >= 0) {
					event = dtmfKey;
					eventTimestamp = timestamp;
					duration = 0;
					endsLeft = 3;
					first = true;
				}
				byte[] packet;
				if (event >= 0) {
					boolean end = dtmfKey != event || endsLeft < 3;
					if (!end) {
						duration = Math.min(duration + 160, 0xFFFF);
					}
					byte[] payload = {(byte) event, (byte) ((end ? 0x80 : 0) | 10), (byte) (duration >> 8), (byte) duration};
					packet = rtp(first, dtmfPayloadType, seq, eventTimestamp, ssrc, payload);
					first = false;
					if (end && --endsLeft == 0) {
						event = -1;
					}
				} else {
					packet = rtp(false, payloadType, seq, timestamp, ssrc, silence);
				}
				s.send(new DatagramPacket(packet, packet.length, to));
				packetsSent++;
				seq = (seq + 1) & 0xFFFF;
				timestamp += 160;
				Thread.sleep(20);
			}
		} catch (InterruptedException ex) {
			// stopped
		} catch (IOException ex) {
			if (running) {
				log.error("Cannot send RTP", ex);
			}
		}
	}

	private static byte[] rtp(boolean marker, int pt, int seq, int timestamp, int ssrc, byte[] payload) {
		byte[] p = new byte[12 + payload.length];
		p[0] = (byte) 0x80;
		p[1] = (byte) ((marker ? 0x80 : 0) | pt);
		p[2] = (byte) (seq >> 8);
		p[3] = (byte) seq;
		for (int i = 0; i < 4; i++) {
			p[4 + i] = (byte) (timestamp >> (24 - 8 * i));
			p[8 + i] = (byte) (ssrc >> (24 - 8 * i));
		}
		System.arraycopy(payload, 0, p, 12, payload.length);
		return p;
	}

	/** counts the packets received and logs telephone-events */
	private void receive(DatagramSocket s) {
		byte[] buffer = new byte[1500];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		try {
			while (running) {
				s.receive(packet);
				packetsReceived++;
				int pt = buffer[1] & 0x7F;
				if (pt == TELEPHONE_EVENT && (buffer[1] & 0x80) != 0 && packet.getLength() >= 16) {
					log.debug("received DTMF: payload type " + pt + " event " + buffer[12]);
				}
			}
		} catch (SocketException ex) {
			// socket closed by stop()
		} catch (IOException ex) {
			log.error("Cannot receive RTP", ex);
		}
	}

	/** sends telephone-events for the key until stopDtmf() */
	public void startDtmf(String key) {
		if (!running) {
			log.warn("Media not running, DTMF " + key + " not sent");
			return;
		}
		if (dtmfPayloadType < 0) {
			log.warn("Peer has no telephone-event, DTMF " + key + " not sent");
			return;
		}
		int code = key == null || key.length() != 1 ? -1 : KEYS.indexOf(Character.toUpperCase(key.charAt(0)));
		if (code < 0) {
			log.warn("Not a DTMF key: " + key);
			return;
		}
		dtmfKey = code;
	}

	/** ends the key's event (end packet three times), then audio resumes */
	public void stopDtmf() {
		if (!running || dtmfPayloadType < 0) {
			log.warn("Media not running or peer has no telephone-event, no DTMF to stop");
			return;
		}
		dtmfKey = -1;
	}

	/** the speaker is a device: this stand-in only logs what would play */
	public void startPlayingFile(String name) throws IOException {
		log.info("Speaker would play " + name);
	}

	public void stopPlayingFile() {
		log.info("Speaker would stop playing the current file");
	}

	public void stopPlayingAllFiles() {
		log.info("Speaker would stop playing all files");
	}

	public int getPacketsReceived() {
		return packetsReceived;
	}

	public int getPacketsSent() {
		return packetsSent;
	}
}
