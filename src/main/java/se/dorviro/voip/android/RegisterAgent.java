/*
 * Keeps one account's registration with its SIP server. register() builds and sends a REGISTER,
 * and the engine hands each REGISTER response to processResponse. That method either reports
 * success or failure to the listener, or answers one digest challenge per register() call. The
 * Call-ID is made on the first register() and reused, while the CSeq follows both the responses
 * and any resent request. Message-summary NOTIFYs come in through processNotify, which answers
 * them and passes the parsed waiting flag and count to the listener. register, processResponse and
 * failed change the shared flags under the object's lock.
 */
package se.dorviro.voip.android;

import android.util.Log;

import javax.sip.ClientTransaction;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.Header;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.zoolu.sip.address.NameAddress;

/**
 * Registers the account with its SIP server, answers the server's digest challenge, and reports the
 * outcome to its RegisterAgentListener. Also takes the server's message-waiting NOTIFYs.
 */
public class RegisterAgent {

	private final SipdroidEngine _engine;
	private final RegisterAgentListener _listener;
	private final NameAddress _target;
	private final NameAddress _contact;
	/**
	 * Created by the first register() and reused for every later REGISTER, so refreshes and
	 * removal share one Call-ID.
	 */
	private CallIdHeader _callId;
	/**
	 * Last CSeq sent: each REGISTER pre-increments it, a final response can raise it, and a
	 * challenge resend sets it.
	 */
	private long _cseq = 0;
	/**
	 * Holds the requested expiry until a 2xx replaces it with the granted one; it stays as
	 * requested if the response carries neither a Contact expires nor an Expires header.
	 */
	private int _expires;
	/**
	 * Set once a challenge has been answered in the current attempt, so a second 401/407 is
	 * reported as a failure instead of being answered again.
	 */
	private boolean _challenged;
	/**
	 * True from register() until a final response, a timeout or an error settles the attempt.
	 */
	private boolean _pending;
	private boolean _registered;

	public RegisterAgent(SipdroidEngine engine, RegisterAgentListener listener) throws Exception {
		_engine = engine;
		_listener = listener;
		_target = new NameAddress(engine.aor().getURI().toString());
		_contact = new NameAddress(engine.contact().getURI().toString());
	}

	public boolean isRegistered() {
		return _registered;
	}

	public boolean isPending() {
		return _pending;
	}

	/** The expiry the server granted, in seconds. */
	public int getExpires() {
		return _expires;
	}

	/**
	 * Sends REGISTER with this expiry; 0 removes the registration.
	 */
	public synchronized void register(int expires) {
		try {
			if (_callId == null) _callId = _engine.provider.getNewCallId();
			_expires = expires;
			// Each register() starts a fresh attempt that may answer one challenge.
			_challenged = false;
			_pending = true;
			// Pre-increment: after a response with CSeq 3, the next REGISTER carries 4.
			Request request = _engine.createRequest(Request.REGISTER, _engine.serverUri(), _engine.aor(), _callId, ++_cseq);
			request.addHeader(_engine.headerFactory.createContactHeader(_engine.contact()));
			request.addHeader(_engine.headerFactory.createExpiresHeader(expires));
			_engine.provider.getNewClientTransaction(request).sendRequest();
		} catch (Exception e) {
			// Any error while building or sending clears pending and reports the failure through
			// the listener.
			failed(e.toString());
		}
	}

	synchronized void processResponse(ResponseEvent event) {
		Response response = event.getResponse();
		int status = response.getStatusCode();
		// Provisional 1xx responses change nothing; only a final response settles the attempt.
		if (status < 200) return;
		// Keeps the counter at or above the response's CSeq, so the next REGISTER is numbered
		// after it.
		_cseq = Math.max(_cseq, ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber());
		if (status < 300) {
			_pending = false;
			// An expiry of 0 asks for removal, so a 2xx to it leaves the agent unregistered.
			_registered = _expires > 0;
			ContactHeader contact = (ContactHeader) response.getHeader(ContactHeader.NAME);
			ExpiresHeader expires = (ExpiresHeader) response.getHeader(ExpiresHeader.NAME);
			// The first Contact's expires parameter wins (JAIN-SIP returns -1 when it is absent),
			// then the Expires header. For example, asking 3600 and receiving Contact expires=1800
			// gives 1800.
			if (contact != null && contact.getExpires() >= 0) _expires = contact.getExpires();
			else if (expires != null) _expires = expires.getExpires();
			_listener.onUaRegistrationSuccess(this, _target, _contact, status + " " + response.getReasonPhrase());
		} else if ((status == Response.UNAUTHORIZED || status == Response.PROXY_AUTHENTICATION_REQUIRED) && !_challenged) {
			try {
				_challenged = true;
				// The helper returns a new client transaction whose copy of the challenged
				// REGISTER carries credentials from the engine's account manager.
				ClientTransaction ct = _engine.authHelper.handleChallenge(response, event.getClientTransaction(), _engine.provider, 5);
				// Adopts the resent request's CSeq so the counter matches what went out.
				_cseq = ((CSeqHeader) ct.getRequest().getHeader(CSeqHeader.NAME)).getSeqNumber();
				ct.sendRequest();
			} catch (Exception e) {
				failed(e.toString());
			}
		} else if (status == Response.UNAUTHORIZED || status == Response.PROXY_AUTHENTICATION_REQUIRED || status == Response.FORBIDDEN) {
			_pending = false;
			_registered = false;
			_listener.onUaRegistrationFailureUnauthorized(this, _target, _contact, status + " " + response.getReasonPhrase(), status);
		} else {
			// Every other final status, 3xx included, ends as a plain failure.
			failed(status + " " + response.getReasonPhrase());
		}
	}

	/**
	 * Also called by the engine when a REGISTER times out.
	 */
	synchronized void failed(String result) {
		Log.v("RegisterAgent", "registration failed: " + result);
		_pending = false;
		_registered = false;
		_listener.onUaRegistrationFailure(this, _target, _contact, result);
	}

	/**
	 * A message-summary NOTIFY: answered 200, its message count handed to the listener.
	 */
	void processNotify(RequestEvent event) {
		Request request = event.getRequest();
		try {
			ServerTransaction st = event.getServerTransaction();
			// A NOTIFY outside a dialog may arrive without a server transaction, so one is created
			// to send the 200.
			if (st == null) st = _engine.provider.getNewServerTransaction(request);
			// The 200 goes out before the event is checked, so every NOTIFY routed here is
			// answered.
			st.sendResponse(_engine.messageFactory.createResponse(Response.OK, request));
		} catch (Exception e) {
			Log.e("RegisterAgent", "NOTIFY: " + e);
		}
		Header eventHeader = request.getHeader("Event");
		// Only message-summary events that have a body reach the listener.
		if (eventHeader == null || !eventHeader.toString().contains("message-summary") || request.getRawContent() == null) return;
		boolean waiting = false;
		int count = 0;
		// The account defaults to the registered address unless the body names a Message-Account.
		String account = _target.getAddress();
		// The body is read as 'Name: value' lines. For example, 'Voice-Message: 2/8 (0/0)' gives
		// count 2, the number before the slash.
		for (String line : new String(request.getRawContent()).split("\r?\n")) {
			String[] field = line.split(":", 2);
			if (field.length < 2) continue;
			String name = field[0].trim(), value = field[1].trim();
			if (name.equalsIgnoreCase("Messages-Waiting")) waiting = value.equalsIgnoreCase("yes");
			else if (name.equalsIgnoreCase("Message-Account")) account = value;
			else if (name.equalsIgnoreCase("Voice-Message")) count = Integer.parseInt(value.split("/")[0].trim());
		}
		_listener.onMWIUpdate(this, waiting, count, account);
	}
}
