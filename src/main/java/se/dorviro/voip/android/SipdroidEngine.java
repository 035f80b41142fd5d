package se.dorviro.voip.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;
import gov.nist.javax.sip.clientauthutils.AccountManager;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.clientauthutils.UserCredentials;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Properties;

import javax.sip.ClientTransaction;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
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
import javax.sip.header.HeaderFactory;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;

import org.zoolu.sip.address.NameAddress;

import se.dorviro.voip.android.SipStateListener.SipStateEnum;
import se.dorviro.voip.android.alltelevoip.R;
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

	public static final int EXPIRES = 3600;
	public static final int KEEPALIVE_INTERVAL = 60;
	private static final int MWI_NOTIFICATION = 1;

	SipProvider provider;
	AddressFactory addressFactory;
	HeaderFactory headerFactory;
	MessageFactory messageFactory;
	AuthenticationHelper authHelper;
	private SipStack _stack;
	private RegisterAgent _registerAgent;
	private String _user, _authUser, _password, _server, _transport, _localIp;
	private int _localPort;
	private final ArrayList<SipStateListener> _sipStateListeners = new ArrayList<SipStateListener>();
	private boolean _registered = false;

	/**
	 * (Re)starts the engine with the stored account and registers it; false without an account.
	 */
	public synchronized boolean startEngine() {
		halt();
		Context context = Receiver.mContext;
		if (!Settings.isProvisioned(context)) return false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		_authUser = prefs.getString(Settings.PREF_USERNAME, "");
		_password = prefs.getString(Settings.PREF_PASSWORD, "");
		_server = prefs.getString(Settings.PREF_SERVER, "");
		String voipId = prefs.getString(Settings.PREF_VOIP_ID, "");
		_user = voipId.length() > 0 ? voipId : _authUser;
		_transport = Config.USE_TCP ? ListeningPoint.TCP : ListeningPoint.UDP;
		try {
			DatagramSocket probe = new DatagramSocket();
			probe.connect(InetAddress.getByName(_server), Config.SERVER_PORT);
			_localIp = probe.getLocalAddress().getHostAddress();
			probe.close();
			ServerSocket free = new ServerSocket(0);
			_localPort = free.getLocalPort();
			free.close();

			Properties properties = new Properties();
			properties.setProperty("javax.sip.STACK_NAME", "alltelevoip-" + _localPort + "-" + System.nanoTime());
			properties.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
			properties.setProperty("gov.nist.javax.sip.DELIVER_UNSOLICITED_NOTIFY", "true");
			// Made directly rather than through SipFactory, so that all of the stack comes from the
			// class loader of this class.
			_stack = new SipStackImpl(properties);
			addressFactory = new AddressFactoryImpl();
			headerFactory = new HeaderFactoryImpl();
			messageFactory = new MessageFactoryImpl();
			provider = _stack.createSipProvider(_stack.createListeningPoint(_localIp, _localPort, _transport));
			provider.addSipListener(this);
			authHelper = ((SipStackExt) _stack).getAuthenticationHelper(new AccountManager() {
				public UserCredentials getCredentials(ClientTransaction challengedTransaction, String realm) {
					return new UserCredentials() {
						public String getUserName() { return _authUser; }
						public String getPassword() { return _password; }
						public String getSipDomain() { return _server; }
					};
				}
			}, headerFactory);
			_registerAgent = new RegisterAgent(this, this);
		} catch (Exception e) {
			Log.e("SipdroidEngine", "start: " + e);
			halt();
			return false;
		}
		register();
		context.startService(new Intent(context, RegisterService.class));
		return true;
	}

	/**
	 * Stops the SIP stack (no unregistration).
	 */
	public synchronized void halt() {
		_registered = false;
		_registerAgent = null;
		Receiver.alarm(0, OneShotAlarm.class);
		Receiver.alarm(0, LoopAlarm.class);
		if (_stack == null) return;
		_stack.stop();
		_stack = null;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("EventScannerThread")) thread.interrupt();
		}
	}

	SipURI serverUri() throws Exception {
		SipURI uri = addressFactory.createSipURI(null, _server);
		uri.setPort(Config.SERVER_PORT);
		uri.setTransportParam(_transport);
		return uri;
	}

	Address aor() throws Exception {
		return addressFactory.createAddress(addressFactory.createSipURI(_user, _server));
	}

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
		return messageFactory.createRequest(requestUri, method, callId, headerFactory.createCSeqHeader(cseq, method),
				headerFactory.createFromHeader(aor(), Long.toHexString(System.nanoTime())), headerFactory.createToHeader(to, null),
				via, headerFactory.createMaxForwardsHeader(70));
	}

	/**
	 * Registers unless registered or already registering.
	 */
	public void register() {
		final RegisterAgent ra = _registerAgent;
		if (ra == null || ra.isPending() || ra.isRegistered()) return;
		setState(SipStateEnum.pending);
		new Thread() {
			@Override
			public void run() {
				ra.register(EXPIRES);
			}
		}.start();
	}

	/**
	 * Removes the registration (REGISTER with expiry 0).
	 */
	public void unregister() {
		final RegisterAgent ra = _registerAgent;
		if (ra == null) return;
		Receiver.alarm(0, OneShotAlarm.class);
		Receiver.alarm(0, LoopAlarm.class);
		new Thread() {
			@Override
			public void run() {
				ra.register(0);
			}
		}.start();
	}

	public boolean isRegistered() {
		return _registered;
	}

	public void addSipStateListener(SipStateListener listener) {
		if (!_sipStateListeners.contains(listener)) _sipStateListeners.add(listener);
	}

	private void setState(final SipStateEnum state) {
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
		if (!_registered) return;
		Receiver.alarm(KEEPALIVE_INTERVAL, LoopAlarm.class);
		new Thread() {
			@Override
			public void run() {
				try {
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
		final RegisterAgent ra = _registerAgent;
		if (ra == null) return;
		new Thread() {
			@Override
			public void run() {
				ra.register(EXPIRES);
			}
		}.start();
	}

	public boolean call(String target, boolean force) {
		return false;
	}

	public void speaker(int mode) {
	}

	public void togglemute() {
	}

	public void togglehold() {
	}

	public void rejectcall() {
	}

	public void answercall() {
	}

	public void onUaRegistrationSuccess(RegisterAgent ra, NameAddress target, NameAddress contact, String result) {
		if (ra != _registerAgent) return;
		_registered = ra.isRegistered();
		if (_registered) {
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
		if (!newMessage) {
			nm.cancel(MWI_NOTIFICATION);
			return;
		}
		nm.createNotificationChannel(new NotificationChannel("mwi", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		nm.notify(MWI_NOTIFICATION, new Notification.Builder(context, "mwi")
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(voicemailCount + " voice messages, " + accountUri)
				.setNumber(voicemailCount)
				.build());
	}

	public void processRequest(RequestEvent event) {
		String method = event.getRequest().getMethod();
		if (method.equals(Request.NOTIFY) && _registerAgent != null) _registerAgent.processNotify(event);
	}

	public void processResponse(ResponseEvent event) {
		String method = ((CSeqHeader) event.getResponse().getHeader(CSeqHeader.NAME)).getMethod();
		if (method.equals(Request.REGISTER) && _registerAgent != null) _registerAgent.processResponse(event);
	}

	public void processTimeout(TimeoutEvent event) {
		if (event.getClientTransaction() != null && event.getClientTransaction().getRequest().getMethod().equals(Request.REGISTER)
				&& _registerAgent != null) _registerAgent.failed("Timeout");
	}

	public void processIOException(IOExceptionEvent event) {
		Log.v("SipdroidEngine", "IO exception with " + event.getHost() + ":" + event.getPort());
	}

	public void processTransactionTerminated(TransactionTerminatedEvent event) {
	}

	public void processDialogTerminated(DialogTerminatedEvent event) {
	}
}
