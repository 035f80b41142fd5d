/*
 * Activity that shows the LEWebView from the web_view layout, gives that view a reference to this
 * activity, and then loads the URI carried as the launching intent's data. Back key presses are
 * filtered in onKeyDown.
 */
package se.dorviro.voip.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import se.dorviro.android.widgets.LEWebView;
import se.dorviro.voip.android.alltelevoip.R;

public class WebViewController extends Activity
{
	/**
	 * Changes from false to true at most once, in viewDidLoad, and only while _waitingURLReqeust
	 * is non-null.
	 */
	private boolean _viewLoaded = false;
	private String _waitingURLReqeust = null;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setContentView( R.layout.web_view );

		((LEWebView)findViewById( R.id.webView )).setParentActivity( this );

		Log.v( "WebViewController", "Argument Uri:" + getIntent().getData() );

		((LEWebView)findViewById( R.id.webView )).loadUrl( getIntent().getData().toString() );
	}

	public void viewDidLoad()
	{
		if( ! _viewLoaded )
		{
			if( _waitingURLReqeust != null )
			{
				_viewLoaded = true;
			}
		}
	}

	/**
	 * A first, non-repeated back key press is not passed on to the activity.
	 */
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		if( (keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0) )
		{
			return false;
		}
		return super.onKeyDown( keyCode, event );
	}
}
