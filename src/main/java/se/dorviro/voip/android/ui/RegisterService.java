package se.dorviro.voip.android.ui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the engine registered while it runs.
 */
public class RegisterService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
		Receiver.engine(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
