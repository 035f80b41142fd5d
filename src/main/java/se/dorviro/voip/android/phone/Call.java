package se.dorviro.voip.android.phone;

/**
 * A call and its connection (one far party per call here).
 */
public class Call {

	public enum State {
		IDLE, INCOMING, DIALING, ACTIVE, HOLDING, DISCONNECTED
	}

	private State _state = State.IDLE;
	private final Connection _connection;

	public Call(Connection connection) {
		_connection = connection;
	}

	public Connection getEarliestConnection() {
		return _connection;
	}

	public State getState() {
		return _state;
	}

	public void setState(State state) {
		_state = state;
	}
}
