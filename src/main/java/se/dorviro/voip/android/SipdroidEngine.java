/*
 * Runs one SIP account on a JAIN-SIP stack. startEngine reads the stored account, builds the
 * stack, factories and digest helper, and starts registration through a RegisterAgent. The agent's
 * outcome comes back through the RegisterAgentListener methods and is posted to the
 * SipStateListeners on the main thread. As the stack's SipListener, the engine routes REGISTER
 * responses and NOTIFYs to the agent and handles INVITE, BYE and CANCEL itself. It keeps a single
 * call's dialog, transactions and RTP socket in fields, and the call's state in Receiver's static
 * fields. Network sends run on short-lived threads, and alarm callbacks drive re-registration
 * (expire) and keep-alive OPTIONS (keepAlive).
 */
package se.dorviro.voip.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.clientauthutils.AccountManager;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.clientauthutils.UserCredentials;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Properties;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.zoolu.sip.address.NameAddress;

import se.dorviro.voip.android.SipStateListener.SipStateEnum;
import se.dorviro.voip.android.alltelevoip.R;
import se.dorviro.voip.android.media.RtpStreamReceiver;
import se.dorviro.voip.android.media.RtpStreamSender;
import se.dorviro.voip.android.phone.Call;
import se.dorviro.voip.android.phone.Connection;
import se.dorviro.voip.android.ui.LoopAlarm;
import se.dorviro.voip.android.ui.OneShotAlarm;
import se.dorviro.voip.android.ui.Receiver;
import se.dorviro.voip.android.ui.RegisterService;
import se.dorviro.voip.android.ui.Settings;

/**
 * The SIP engine: registers the provisioned account with its server (SIP over JAIN-SIP) and places
 * and takes calls. It is the RegisterAgent's listener and tells each SipStateListener.
 */
public class SipdroidEngine implements RegisterAgentListener, SipListener {

	/**
	 * Requested registration lifetime in seconds, used for the first REGISTER and for each refresh
	 * from expire().
	 */
	public static final int EXPIRES = 3600;
	/**
	 * Seconds between keep-alive OPTIONS; also the LoopAlarm delay set after a successful
	 * registration.
	 */
	public static final int KEEPALIVE_INTERVAL = 60;
	/**
	 * Id of the single voicemail notification, so each update replaces or cancels the same one.
	 */
	private static final int MWI_NOTIFICATION = 1;

	/**
	 * Package-visible because RegisterAgent builds and sends its requests through these.
	 */
	SipProvider provider;
	AddressFactory addressFactory;
	HeaderFactory headerFactory;
	MessageFactory messageFactory;
	AuthenticationHelper authHelper;
	private SipStack _stack;
	private RegisterAgent _registerAgent;
	/**
	 * Account settings read by startEngine: _user is the SIP user in From and Contact, and
	 * _authUser is the digest user name.
	 */
	private String _user, _authUser, _password, _server, _transport, _localIp;
	private int _localPort;
	/**
	 * The current call's dialog; incoming requests and responses are matched to the call by
	 * identity with it.
	 */
	private Dialog _dialog;
	private ClientTransaction _callTransaction;
	private ServerTransaction _incoming;
	/**
	 * To-tag that response() adds when the request has none; a new value is made for each incoming
	 * call.
	 */
	private String _localTag;
	private DatagramSocket _rtpSocket;
	private RtpStreamSender _sender;
	private RtpStreamReceiver _receiver;
	private boolean _muted;
	/**
	 * SDP origin version, raised for every offer or answer this side writes.
	 */
	private int _sdpVersion;
	private final ArrayList<SipStateListener> _sipStateListeners = new ArrayList<SipStateListener>();
	/**
	 * Set from the current agent's last registration callback, and cleared by halt().
	 */
	private boolean _registered = false;

	/**
	 * (Re)starts the engine with the stored account and registers it; false without an account.
	 */
	public synchronized boolean startEngine() {
		// Stops any running stack first, so each start builds a fresh stack and a new agent.
		halt();
		Context context = Receiver.mContext;
		if (!Settings.isProvisioned(context)) return false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		_authUser = prefs.getString(Settings.PREF_USERNAME, "");
		_password = prefs.getString(Settings.PREF_PASSWORD, "");
		_server = prefs.getString(Settings.PREF_SERVER, "");
		String voipId = prefs.getString(Settings.PREF_VOIP_ID, "");
		// A stored VoIP id, when set, becomes the SIP user; otherwise the login name serves for
		// both.
		_user = voipId.length() > 0 ? voipId : _authUser;
		_transport = Config.USE_TCP ? ListeningPoint.TCP : ListeningPoint.UDP;
		try {
			// Connecting a UDP socket sends nothing but selects the local interface that routes to
			// the server; that address goes into Via and Contact.
			DatagramSocket probe = new DatagramSocket();
			probe.connect(InetAddress.getByName(_server), Config.SERVER_PORT);
			_localIp = probe.getLocalAddress().getHostAddress();
			probe.close();
			// Port 0 makes the system pick a free port, which is closed here and then bound by the
			// listening point below.
			ServerSocket free = new ServerSocket(0);
			_localPort = free.getLocalPort();
			free.close();

			Properties properties = new Properties();
			properties.setProperty("javax.sip.STACK_NAME", "alltelevoip");
			properties.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
			// Lets the stack deliver NOTIFYs that belong to no subscription, as the
			// message-waiting ones do, to processRequest.
			properties.setProperty("gov.nist.javax.sip.DELIVER_UNSOLICITED_NOTIFY", "true");
			// Made directly rather than through SipFactory, so that all of the stack comes from the
			// class loader of this class.
			_stack = new SipStackImpl(properties);
			addressFactory = new AddressFactoryImpl();
			headerFactory = new HeaderFactoryImpl();
			messageFactory = new MessageFactoryImpl();
			provider = _stack.createSipProvider(_stack.createListeningPoint(_localIp, _localPort, _transport));
			provider.addSipListener(this);
			// Credentials come from the fields at challenge time; the realm the server names is
			// not used.
			authHelper = ((SipStackExt) _stack).getAuthenticationHelper(new AccountManager() {
				public UserCredentials getCredentials(ClientTransaction challengedTransaction, String realm) {
					return new UserCredentials() {
						public String getUserName() { return _authUser; }
						public String getPassword() { return _password; }
						public String getSipDomain() { return _server; }
					};
				}
			}, headerFactory);
			// The engine serves as both the agent's engine and its listener.
			_registerAgent = new RegisterAgent(this, this);
		} catch (Exception e) {
			Log.e("SipdroidEngine", "start: " + e);
			// A setup error tears down what was built and leaves no agent, so register, unregister
			// and expire do nothing.
			halt();
			return false;
		}
		// The new agent is neither pending nor registered, so this sends the first REGISTER.
		register();
		context.startService(new Intent(context, RegisterService.class));
		return true;
	}

	/**
	 * Stops the SIP stack (no unregistration).
	 */
	public synchronized void halt() {
		// With the agent cleared, late callbacks from the old agent fail the identity check in the
		// listener methods.
		_registered = false;
		_registerAgent = null;
		Receiver.alarm(0, OneShotAlarm.class);
		Receiver.alarm(0, LoopAlarm.class);
		if (_stack == null) return;
		_stack.stop();
		_stack = null;
		// After the stack stops, interrupts every live thread whose name starts with
		// EventScannerThread.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("EventScannerThread")) thread.interrupt();
		}
	}

	/**
	 * Request-URI of the server: the stored host, the configured port and the transport parameter,
	 * e.g. sip:host:port;transport=udp.
	 */
	SipURI serverUri() throws Exception {
		SipURI uri = addressFactory.createSipURI(null, _server);
		uri.setPort(Config.SERVER_PORT);
		uri.setTransportParam(_transport);
		return uri;
	}

	/**
	 * Address of record, user@server. It is the From of every request and the To of a REGISTER.
	 */
	Address aor() throws Exception {
		return addressFactory.createAddress(addressFactory.createSipURI(_user, _server));
	}

	/**
	 * Where this device is reached: the user at the local IP, with the listening point's port and
	 * transport.
	 */
	Address contact() throws Exception {
		SipURI uri = addressFactory.createSipURI(_user, _localIp);
		uri.setPort(_localPort);
		uri.setTransportParam(_transport);
		return addressFactory.createAddress(uri);
	}

	/**
	 * A new out-of-dialog request from the account to the given address.
	 */
	Request createRequest(String method, SipURI requestUri, Address to, CallIdHeader callId, long cseq) throws Exception {
		ArrayList<ViaHeader> via = new ArrayList<ViaHeader>();
		via.add(headerFactory.createViaHeader(_localIp, _localPort, _transport, null));
		// Each request gets a new From tag from the nano clock, no To tag, and Max-Forwards 70.
		return messageFactory.createRequest(requestUri, method, callId, headerFactory.createCSeqHeader(cseq, method),
				headerFactory.createFromHeader(aor(), Long.toHexString(System.nanoTime())), headerFactory.createToHeader(to, null),
				via, headerFactory.createMaxForwardsHeader(70));
	}

	/**
	 * Registers unless registered or already registering.
	 */
	public void register() {
		// Read once into a local so a concurrent halt() cannot null it between the checks and the
		// send.
		RegisterAgent ra = _registerAgent;
		if (ra == null || ra.isPending() || ra.isRegistered()) return;
		// Listeners see pending before the REGISTER leaves.
		setState(SipStateEnum.pending);
		register(ra, EXPIRES);
	}

	/**
	 * Sends the REGISTER off the calling thread, which may be the UI's.
	 */
	private static void register(final RegisterAgent ra, final int expires) {
		new Thread() {
			@Override
			public void run() {
				// RegisterAgent.register is synchronized, so an overlapping send from another
				// thread waits for it.
				ra.register(expires);
			}
		}.start();
	}

	/**
	 * Removes the registration (REGISTER with expiry 0).
	 */
	public void unregister() {
		RegisterAgent ra = _registerAgent;
		if (ra == null) return;
		Receiver.alarm(0, OneShotAlarm.class);
		Receiver.alarm(0, LoopAlarm.class);
		// With expiry 0, a 2xx makes the agent report success with registered false, which the
		// engine shows as offline and for which it sets no alarms.
		register(ra, 0);
	}

	public boolean isRegistered() {
		return _registered;
	}

	public void addSipStateListener(SipStateListener listener) {
		// Duplicates are ignored, so each listener is told once per change.
		if (!_sipStateListeners.contains(listener)) _sipStateListeners.add(listener);
	}

	public void removeSipStateListener(SipStateListener listener) {
		_sipStateListeners.remove(listener);
	}

	private void setState(final SipStateEnum state) {
		// Runs the listeners on the UI thread. The copy of the list lets a listener add or remove
		// itself while being told.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (SipStateListener listener : new ArrayList<SipStateListener>(_sipStateListeners)) listener.sipStateChanged(state);
			}
		});
	}

	/**
	 * LoopAlarm: while registered, an OPTIONS request to the server keeps the binding alive.
	 */
	public void keepAlive() {
		// Does nothing unless the last registration callback left the account registered.
		if (!_registered) return;
		Receiver.alarm(KEEPALIVE_INTERVAL, LoopAlarm.class);
		new Thread() {
			@Override
			public void run() {
				try {
					// Each OPTIONS is its own transaction, with a new Call-ID and CSeq 1,
					// addressed to the server itself.
					Request options = createRequest(Request.OPTIONS, serverUri(), addressFactory.createAddress(serverUri()), provider.getNewCallId(), 1);
					provider.getNewClientTransaction(options).sendRequest();
				} catch (Exception e) {
					Log.e("SipdroidEngine", "keepAlive: " + e);
				}
			}
		}.start();
	}

	/**
	 * OneShotAlarm: the registration expires, so register again.
	 */
	public void expire() {
		RegisterAgent ra = _registerAgent;
		// Unlike register(), this refreshes even when the agent is pending or registered.
		if (ra != null) register(ra, EXPIRES);
	}

	/**
	 * Calls a number at the account's server (a target with '@' as given). Outgoing state, then
	 * in call when answered.
	 */
	public boolean call(final String target, boolean force) {
		// One call at a time: refused without an agent or when the call state is not idle.
		if (_registerAgent == null || Receiver.call_state != Receiver.UA_STATE_IDLE) return false;
		// Cleared before the new call; an error below or a final error response sets it to a SIP
		// status.
		Receiver.call_end_reason = -1;
		Receiver.ccConn = new Connection(target, false);
		Receiver.ccCall = new Call(Receiver.ccConn);
		Receiver.ccCall.setState(Call.State.DIALING);
		// The UI moves to the outgoing state before any network work, which runs on the thread
		// below.
		setCallState(Receiver.UA_STATE_OUTGOING_CALL);
		new Thread() {
			@Override
			public void run() {
				try {
					SipURI uri;
					// '5551234' becomes sip:5551234@server:port;transport=..., while 'bob@host'
					// becomes sip:bob@host.
					if (target.indexOf('@') >= 0) {
						uri = (SipURI) addressFactory.createURI(target.startsWith("sip:") ? target : "sip:" + target);
					} else {
						uri = serverUri();
						uri.setUser(target);
					}
					Request invite = createRequest(Request.INVITE, uri, addressFactory.createAddress(uri), provider.getNewCallId(), 1);
					invite.addHeader(headerFactory.createContactHeader(contact()));
					// The RTP socket is bound before the SDP is written, because the offer carries
					// its port.
					_rtpSocket = new DatagramSocket();
					invite.setContent(sdp("sendrecv"), headerFactory.createContentTypeHeader("application", "sdp"));
					// Keeping the transaction and its dialog lets responses, CANCEL and BYE be
					// matched to this call.
					send(provider.getNewClientTransaction(invite));
				} catch (Exception e) {
					Log.e("SipdroidEngine", "call: " + e);
					// Any error is recorded as 500, and the call ends as an outgoing one.
					Receiver.call_end_reason = Response.SERVER_INTERNAL_ERROR;
					endCall(RecentsRecord.kind_OUTGOING_CALL);
				}
			}
		}.start();
		return true;
	}

	/**
	 * Also used for the authenticated resend, so the fields then point at the new transaction.
	 */
	private void send(ClientTransaction ct) throws Exception {
		_callTransaction = ct;
		_dialog = ct.getDialog();
		ct.sendRequest();
	}

	private String sdp(String direction) {
		// One audio stream, PCMU on payload 0 at the RTP socket's port, with the given direction
		// attribute; for example, togglehold passes sendonly.
		return "v=0\r\no=- 1 " + (++_sdpVersion) + " IN IP4 " + _localIp + "\r\ns=-\r\nc=IN IP4 " + _localIp
				+ "\r\nt=0 0\r\nm=audio " + _rtpSocket.getLocalPort() + " RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\na=" + direction + "\r\n";
	}

	/**
	 * Sends and receives the call's audio to and from the address and port of the far side's SDP.
	 */
	private void startMedia(byte[] remoteSdp) throws Exception {
		String address = null;
		int port = 0;
		// The last word of a c= line gives the address, and the second field of m=audio gives the
		// port (m=audio 4000 RTP/AVP 0 gives 4000); with repeated lines, the last one wins.
		for (String line : new String(remoteSdp).split("\r?\n")) {
			if (line.startsWith("c=")) address = line.substring(line.lastIndexOf(' ') + 1).trim();
			else if (line.startsWith("m=audio ")) port = Integer.parseInt(line.split(" ")[1]);
		}
		_sender = new RtpStreamSender(_rtpSocket, InetAddress.getByName(address), port);
		// Applies a mute chosen before the media started.
		_sender.mute(_muted);
		// Sender and receiver share the one socket that the SDP advertised.
		_receiver = new RtpStreamReceiver(_rtpSocket);
		_sender.start();
		_receiver.start();
	}

	private synchronized void endCall(int kind) {
		// Returns at once when already idle, so ending twice adds only one recents entry.
		if (Receiver.call_state == Receiver.UA_STATE_IDLE) return;
		Receiver.stopRingtone();
		if (_sender != null) _sender.halt();
		if (_receiver != null) _receiver.halt();
		// Closing the socket also ends a receiver blocked in receive, because its loop stops once
		// the socket is closed.
		if (_rtpSocket != null) _rtpSocket.close();
		_sender = null;
		_receiver = null;
		_rtpSocket = null;
		_dialog = null;
		_callTransaction = null;
		_incoming = null;
		_muted = false;
		Receiver.ccCall.setState(Call.State.DISCONNECTED);
		// The call is logged to recents with the kind the caller chose.
		Settings.addRecent(Receiver.mContext, new RecentsRecord(Receiver.mContext, Receiver.ccConn.getAddress(), kind, null));
		setCallState(Receiver.UA_STATE_IDLE);
	}

	private void setCallState(int state) {
		Receiver.call_state = state;
		Receiver.moveTop();
	}

	/**
	 * Speakerphone is on only when the given mode is MODE_NORMAL.
	 */
	public void speaker(int mode) {
		((AudioManager) Receiver.mContext.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(mode == AudioManager.MODE_NORMAL);
	}

	/**
	 * While muted the far party hears silence.
	 */
	public void togglemute() {
		// The flag persists without a sender; startMedia applies it when media starts, and endCall
		// clears it.
		_muted = !_muted;
		if (_sender != null) _sender.mute(_muted);
	}

	/**
	 * Holds the call (re-INVITE with sendonly) or takes it back (sendrecv).
	 */
	public void togglehold() {
		// The target state is hold when in call, and in call otherwise.
		final int state = Receiver.call_state == Receiver.UA_STATE_INCALL ? Receiver.UA_STATE_HOLD : Receiver.UA_STATE_INCALL;
		final Dialog dialog = _dialog;
		// Needs a dialog and a state at or past in-call.
		if (dialog == null || Receiver.call_state < Receiver.UA_STATE_INCALL) return;
		// Local state changes at once, without waiting for the re-INVITE's answer.
		Receiver.ccCall.setState(state == Receiver.UA_STATE_HOLD ? Call.State.HOLDING : Call.State.ACTIVE);
		setCallState(state);
		new Thread() {
			@Override
			public void run() {
				try {
					Request reinvite = dialog.createRequest(Request.INVITE);
					reinvite.addHeader(headerFactory.createContactHeader(contact()));
					// Only the SDP direction changes; the RTP threads keep running.
					reinvite.setContent(sdp(state == Receiver.UA_STATE_HOLD ? "sendonly" : "sendrecv"), headerFactory.createContentTypeHeader("application", "sdp"));
					dialog.sendRequest(provider.getNewClientTransaction(reinvite));
				} catch (Exception e) {
					Log.e("SipdroidEngine", "hold: " + e);
				}
			}
		}.start();
	}

	/**
	 * Ends the call: an incoming one is rejected (486), an outgoing one cancelled while it rings,
	 * one in call hung up (BYE).
	 */
	public void rejectcall() {
		if (Receiver.call_state == Receiver.UA_STATE_IDLE) return;
		try {
			if (Receiver.call_state == Receiver.UA_STATE_INCOMING_CALL) {
				// Answers the ringing INVITE with 486 Busy Here and logs it as missed.
				_incoming.sendResponse(response(Response.BUSY_HERE, _incoming.getRequest()));
				endCall(RecentsRecord.kind_MISSED_CALL);
				return;
			} else if (Receiver.call_state == Receiver.UA_STATE_OUTGOING_CALL && _callTransaction != null) {
				// While ringing out, sends a CANCEL on a new transaction. The call ends locally
				// below, and the fields are cleared, so the later 487 matches nothing.
				provider.getNewClientTransaction(_callTransaction.createCancel()).sendRequest();
			} else if (Receiver.call_state >= Receiver.UA_STATE_INCALL) {
				// In call or on hold, sends a BYE within the dialog.
				_dialog.sendRequest(provider.getNewClientTransaction(_dialog.createRequest(Request.BYE)));
			}
		} catch (Exception e) {
			Log.e("SipdroidEngine", "reject: " + e);
		}
		// Errors are only logged, and the call still ends locally; the recents kind follows the
		// connection's direction.
		endCall(Receiver.ccConn.isIncoming() ? RecentsRecord.kind_INCOMING_CALL : RecentsRecord.kind_OUTGOING_CALL);
	}

	/**
	 * Answers the incoming call (200 with SDP).
	 */
	public void answercall() {
		if (Receiver.call_state != Receiver.UA_STATE_INCOMING_CALL) return;
		Receiver.stopRingtone();
		try {
			// A new RTP socket, whose port goes into the answer SDP.
			_rtpSocket = new DatagramSocket();
			Response ok = response(Response.OK, _incoming.getRequest());
			ok.setContent(sdp("sendrecv"), headerFactory.createContentTypeHeader("application", "sdp"));
			_incoming.sendResponse(ok);
			// Media starts from the offer carried in the INVITE.
			startMedia(_incoming.getRequest().getRawContent());
			Receiver.ccCall.setState(Call.State.ACTIVE);
			setCallState(Receiver.UA_STATE_INCALL);
		} catch (Exception e) {
			Log.e("SipdroidEngine", "answer: " + e);
		}
	}

	/**
	 * A response to the request, with this side's tag and contact.
	 */
	private Response response(int status, Request request) throws Exception {
		Response response = messageFactory.createResponse(status, request);
		ToHeader to = (ToHeader) response.getHeader(ToHeader.NAME);
		// Keeps a tag already present; otherwise uses the call's local tag, so 180 and 200 share
		// one tag.
		if (to.getTag() == null) to.setTag(_localTag);
		response.addHeader(headerFactory.createContactHeader(contact()));
		return response;
	}

	/**
	 * An INVITE: a new call rings (180) and shows the call screen; busy gives 486; one in the
	 * current call (the far party's hold or refresh) gets 200 with this side's SDP.
	 */
	private void incoming(RequestEvent event) throws Exception {
		Request invite = event.getRequest();
		ServerTransaction st = serverTransaction(event);
		// A re-INVITE on the current dialog while in call or on hold gets 200 with a sendrecv
		// answer; the media threads are not touched.
		if (_dialog != null && st.getDialog() == _dialog && Receiver.call_state >= Receiver.UA_STATE_INCALL) {
			Response ok = response(Response.OK, invite);
			ok.setContent(sdp("sendrecv"), headerFactory.createContentTypeHeader("application", "sdp"));
			st.sendResponse(ok);
			return;
		}
		// Any other INVITE during a call gets 486 Busy Here.
		if (Receiver.call_state != Receiver.UA_STATE_IDLE) {
			st.sendResponse(response(Response.BUSY_HERE, invite));
			return;
		}
		// A new local tag for each incoming call, used by response() for the 180 and later
		// responses.
		_localTag = Long.toHexString(System.nanoTime());
		_incoming = st;
		_dialog = st.getDialog();
		st.sendResponse(response(Response.RINGING, invite));
		Receiver.call_end_reason = -1;
		// The caller shown is the user part of the From URI.
		Receiver.ccConn = new Connection(((SipURI) ((FromHeader) invite.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser(), true);
		Receiver.ccCall = new Call(Receiver.ccConn);
		Receiver.ccCall.setState(Call.State.INCOMING);
		Receiver.startRingtone();
		setCallState(Receiver.UA_STATE_INCOMING_CALL);
	}

	public void onUaRegistrationSuccess(RegisterAgent ra, NameAddress target, NameAddress contact, String result) {
		// Callbacks from any agent but the current one, as after halt or a restart, are ignored.
		if (ra != _registerAgent) return;
		_registered = ra.isRegistered();
		if (_registered) {
			// Schedules the refresh with the granted expiry and starts the keep-alive loop.
			Receiver.alarm(ra.getExpires(), OneShotAlarm.class);
			Receiver.alarm(KEEPALIVE_INTERVAL, LoopAlarm.class);
		}
		setState(_registered ? SipStateEnum.online : SipStateEnum.offline);
	}

	public void onUaRegistrationFailure(RegisterAgent ra, NameAddress target, NameAddress contact, String result) {
		if (ra != _registerAgent) return;
		_registered = false;
		setState(SipStateEnum.offline);
	}

	public void onUaRegistrationFailureUnauthorized(RegisterAgent ra, NameAddress target, NameAddress contact, String result, int resultCode) {
		if (ra != _registerAgent) return;
		_registered = false;
		setState(SipStateEnum.unauthorized);
	}

	/**
	 * Shows the count of waiting voice messages in the status bar.
	 */
	public void onMWIUpdate(RegisterAgent ra, boolean newMessage, int voicemailCount, String accountUri) {
		Context context = Receiver.mContext;
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Messages-Waiting: no removes the notification.
		if (!newMessage) {
			nm.cancel(MWI_NOTIFICATION);
			return;
		}
		// Creating a channel whose id already exists does not add a second channel.
		nm.createNotificationChannel(new NotificationChannel("mwi", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		nm.notify(MWI_NOTIFICATION, new Notification.Builder(context, "mwi")
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(voicemailCount + " voice messages, " + accountUri)
				.setNumber(voicemailCount)
				.build());
	}

	public void processRequest(RequestEvent event) {
		Request request = event.getRequest();
		String method = request.getMethod();
		try {
			// NOTIFYs go to the agent only while one exists; otherwise none of the branches match
			// and no response is sent.
			if (method.equals(Request.NOTIFY) && _registerAgent != null) {
				_registerAgent.processNotify(event);
			} else if (method.equals(Request.INVITE)) {
				incoming(event);
			} else if (method.equals(Request.BYE)) {
				serverTransaction(event).sendResponse(messageFactory.createResponse(Response.OK, request));
				// A BYE is answered 200 whatever its dialog, but only one on the current call's
				// dialog ends the call.
				if (event.getDialog() == _dialog) endCall(Receiver.ccConn.isIncoming() ? RecentsRecord.kind_INCOMING_CALL : RecentsRecord.kind_OUTGOING_CALL);
			} else if (method.equals(Request.CANCEL)) {
				serverTransaction(event).sendResponse(messageFactory.createResponse(Response.OK, request));
				// A CANCEL is answered 200; a ringing incoming call also gets 487 on its INVITE
				// and ends as missed.
				if (_incoming != null && Receiver.call_state == Receiver.UA_STATE_INCOMING_CALL) {
					_incoming.sendResponse(response(Response.REQUEST_TERMINATED, _incoming.getRequest()));
					endCall(RecentsRecord.kind_MISSED_CALL);
				}
			}
		} catch (Exception e) {
			Log.e("SipdroidEngine", method + ": " + e);
		}
	}

	private ServerTransaction serverTransaction(RequestEvent event) throws Exception {
		// A request outside a dialog may come without a transaction, so one is created for the
		// response.
		return event.getServerTransaction() != null ? event.getServerTransaction() : provider.getNewServerTransaction(event.getRequest());
	}

	public void processResponse(ResponseEvent event) {
		Response response = event.getResponse();
		CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
		// REGISTER responses go to the agent, and INVITE final responses are handled below; all
		// other responses, such as OPTIONS replies, stop here.
		if (cseq.getMethod().equals(Request.REGISTER) && _registerAgent != null) _registerAgent.processResponse(event);
		if (!cseq.getMethod().equals(Request.INVITE) || response.getStatusCode() < 200) return;
		try {
			if (response.getStatusCode() < 300) {
				// Every 2xx to an INVITE, hold re-INVITEs included, is ACKed with its CSeq.
				event.getDialog().sendAck(event.getDialog().createAck(cseq.getSeqNumber()));
				// A 2xx on a dialog other than the current call's, as after a local cancel or end,
				// is answered with BYE to close that dialog.
				if (event.getDialog() != _dialog) {
					event.getDialog().sendRequest(provider.getNewClientTransaction(event.getDialog().createRequest(Request.BYE)));
				} else if (Receiver.call_state == Receiver.UA_STATE_OUTGOING_CALL) {
					startMedia(response.getRawContent());
					Receiver.ccCall.setState(Call.State.ACTIVE);
					setCallState(Receiver.UA_STATE_INCALL);
				}
			} else if ((response.getStatusCode() == Response.UNAUTHORIZED || response.getStatusCode() == Response.PROXY_AUTHENTICATION_REQUIRED)
					&& event.getClientTransaction() == _callTransaction && event.getClientTransaction().getRequest().getHeader("Authorization") == null
					&& event.getClientTransaction().getRequest().getHeader("Proxy-Authorization") == null) {
				send(authHelper.handleChallenge(response, event.getClientTransaction(), provider, 5));
			} else if (event.getClientTransaction() == _callTransaction && Receiver.call_state == Receiver.UA_STATE_OUTGOING_CALL) {
				Receiver.call_end_reason = response.getStatusCode();
				endCall(RecentsRecord.kind_OUTGOING_CALL);
			}
		} catch (Exception e) {
			Log.e("SipdroidEngine", "INVITE " + response.getStatusCode() + ": " + e);
		}
	}

	public void processTimeout(TimeoutEvent event) {
		// Timeouts without a client transaction, or with no agent, are ignored; that includes a
		// call's INVITE.
		if (event.getClientTransaction() == null || _registerAgent == null) return;
		// A REGISTER timeout counts as a failed registration for the agent.
		if (event.getClientTransaction().getRequest().getMethod().equals(Request.REGISTER)) _registerAgent.failed("Timeout");
		if (event.getClientTransaction() == _callTransaction && Receiver.call_state == Receiver.UA_STATE_OUTGOING_CALL) {
			// An unanswered outgoing INVITE ends with 408 as the end reason.
			Receiver.call_end_reason = Response.REQUEST_TIMEOUT;
			endCall(RecentsRecord.kind_OUTGOING_CALL);
		}
	}

	public void processIOException(IOExceptionEvent event) {
		Log.v("SipdroidEngine", "IO exception with " + event.getHost() + ":" + event.getPort());
	}

	public void processTransactionTerminated(TransactionTerminatedEvent event) {
	}

	public void processDialogTerminated(DialogTerminatedEvent event) {
	}
}
