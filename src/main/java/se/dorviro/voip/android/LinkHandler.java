/*
 * Handles a provisioning link that opens the app: onCreate takes the link from the launching
 * intent and starts a worker thread, which checks that the link's scheme equals
 * Config.APP_URL_PREFIX and uses the rest as a token. The token is appended to
 * Config.PROVISIONING_URL_BASE and fetched over HTTP; a 200 response is Base64-decoded,
 * AES-decrypted with Config._AES_KEY_ when that key is non-null, and parsed as JSON for server,
 * username, password and voip_id, which go to Settings.provision. The thread then reports the link
 * and a success flag to its listeners; this activity is the only one registered, and it opens Main
 * and finishes.
 */
package se.dorviro.voip.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Security;
import java.util.ArrayList;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.json.JSONException;
import org.json.JSONObject;

import se.dorviro.voip.android.alltelevoip.R;
import se.dorviro.voip.android.ui.Main;
import se.dorviro.voip.android.ui.Settings;

/**
 * A simple activity that is used to handle a provisioning link opened in the
 * application.
 */
public class LinkHandler extends Activity implements
		LinkHandlerFinishedListener {

	/**
	 * The work thread gets the link's full text and this activity as its only listener, so the
	 * network request runs off the main thread.
	 */
	public void onCreate(Bundle instance) {
		super.onCreate(instance);
		setContentView(R.layout.link_handler);

		String urlString = "";

		try {
			// Retrieve the url from the intent
			Uri uri = this.getIntent().getData();
			// A launch without data leaves uri null, so this line throws; the catch below logs it,
			// no thread starts and the activity stays on its layout.
			urlString = uri.toString();

			// Only start work thread when all works fine
			new urlHandlerThread(urlString, this).start();

		} catch (Exception e) {
			// The exception message may be null, which the log call below allows for.
			urlString = e.getMessage();
			e.printStackTrace();

			for (StackTraceElement element : e.getStackTrace()) {
				Log.e("LinkHandler.onCreate(...), Exception",
						element.toString());
			}

		}

		Log.d("LinkHandler.onCreate(...)", "-------------------");
		Log.d("LinkHandler.onCreate(...)", (urlString == null) ? ""
				: urlString);
		Log.d("LinkHandler.onCreate(...)", "-------------------");
	}

	/**
	 * Method that handles a url passed to the applicaiton via intent from
	 * a another application (e.g. a browser)
	 * @param url The url to process.
	 * @return True if handled successfully, false otherwise.
	 */
	private boolean applicationHandleOpenURL(String url) {
		// Becomes true only after account data was fetched, decoded, parsed and handed to
		// Settings.provision; every failure path leaves it false.
		boolean res = false;

		if (url != null) {
			/*
			 * Extract the key from the URL
			 */
			String URLString = url;

			if (URLString != null) {
				/*
				 * Split the string
				 */
				String[] urlParts = URLString.split("://");

				if ((urlParts != null) && (urlParts.length == 2)) {
					/*
					 * check the prefix
					 */
					if (urlParts[0].equals(Config.APP_URL_PREFIX)) {

						/*
						 * Retrieve the key
						 */
						String token = urlParts[1];

						/*
						 * Do HTTP request to retrieve account data.
						 */
						String reqURL = Config.PROVISIONING_URL_BASE + token;

						Log.v("handleOpenURL", "http get rq url: '" + reqURL
								+ "'");

						/*
						 * (try to) the http stuff
						 */
						try {
							HttpClient httpclient = new DefaultHttpClient();

							// Prepare a request object
							HttpGet httpget = new HttpGet(reqURL);

							// Execute the request
							HttpResponse response = null;

							// Only a 200 response is processed; any other status returns false
							// without reading the body.
							response = httpclient.execute(httpget);

							// Examine the response status
							if (response.getStatusLine().getStatusCode() == 200) {

								// Get hold of the response entity
								HttpEntity entity = response.getEntity();

								// A Simple JSON Response Read
								ByteArrayOutputStream out = new ByteArrayOutputStream();
								// The whole body is buffered and turned into text with the
								// platform default charset before Base64 decoding.
								entity.writeTo(out);
								out.close();
								String responseString = out.toString();

								Log.v("handleOpenURL",
										"http get result length: "
												+ responseString.length());

								/*
								 * The response is Base64 encoded, and AES
								 * encrypted when a key is set
								 */
								byte[] dr = Base64.decode(responseString);

								// Registers the Bouncy Castle provider so the "BC" lookup below
								// can find it; adding it again while it is installed has no
								// effect.
								Security.addProvider(new BouncyCastleProvider());

								String jsonString = null;
								
								if (Config._AES_KEY_ != null) {
									// The first 32 bytes of the configured key text form the AES
									// key, so that text must encode to at least 32 bytes or this
									// constructor throws.
									SecretKeySpec skeySpec = new SecretKeySpec(
											Config._AES_KEY_.getBytes(), 0, 32,
											"AES");

									Cipher cipher = null;
									try {
										// If the cipher can't be created the method returns false
										// at once, before any JSON parsing.
										cipher = Cipher.getInstance(
												"AES/ECB/PKCS7Padding", "BC");
									} catch (Exception nspe) {
										Log.i("LindHandler.applicationHandleOpenURL", nspe.getMessage());

										for (StackTraceElement element : nspe.getStackTrace()) {
											Log.v("LinkHandler.onCreate(...), Exception",
													element.toString());
										}
										return res;
									}

									cipher.init(Cipher.DECRYPT_MODE,
											skeySpec);
									// The buffer is sized for the largest possible output; update
									// and doFinal together report how many bytes were really
									// written, fewer once padding is removed, so only ptLength
									// bytes are decoded as UTF-8.
									byte[] plainText = new byte[cipher
											.getOutputSize(dr.length)];
									int ptLength = cipher.update(dr, 0,
											dr.length, plainText, 0);
									ptLength += cipher
											.doFinal(plainText, ptLength);

									jsonString = new String(plainText, 0, ptLength, "UTF-8");
								} else {
									Log.v("LinkHandler.applicationHandleOpenURL", "no AES-key");
									// Without a key the decoded bytes are read as text directly,
									// in the platform charset.
									jsonString = new String(dr);
								}

								Log.v("Decrypted: ", "length "
										+ jsonString.length());

								/*
								 * Parse the JSON
								 */
								JSONObject jsonObject = new JSONObject(
										jsonString);

								if (jsonObject != null) {
									/*
									 * Extract account data
									 */
									String server, username, password, voip_id;

									// Each field is read under its lowercase key first and an
									// uppercase alternative second (server/SERVER, username/KONTO,
									// password/PASS, voip_id/VOIP_ID), and becomes an empty string
									// when neither is present, so a missing field reaches
									// provisioning as "".
									try {
										server = jsonObject
												.getString("server");
										if (server == null)
											server = jsonObject
													.getString("SERVER");
									} catch (JSONException e) {
										try {
											server = jsonObject
													.getString("SERVER");
										} catch (JSONException e1) {
											server = "";
										}
									}

									try {
										username = jsonObject
												.getString("username");
										if (username == null)
											username = jsonObject
													.getString("KONTO");
									} catch (JSONException e) {
										try {
											username = jsonObject
													.getString("KONTO");
										} catch (JSONException e1) {
											username = "";
										}
									}

									try {
										password = jsonObject
												.getString("password");
										if (password == null)
											password = jsonObject
													.getString("PASS");
									} catch (JSONException e) {
										try {
											password = jsonObject
													.getString("PASS");
										} catch (JSONException e1) {
											password = "";
										}
									}
									
									try {
										voip_id = jsonObject.getString("voip_id");
										if (voip_id == null)
											voip_id = jsonObject.getString("VOIP_ID");
									} catch (JSONException e) {
										try {
											voip_id = jsonObject.getString("VOIP_ID");
										} catch (JSONException e1) {
											voip_id = "";
										}
									}

									/*
									 * Do provisioning
									 */
									Settings.provision(this, username,
											password, server, voip_id);
									// Set only after provision returns, so listeners receive true
									// only for a fully processed link.
									res = true;
								}
							}
						} catch (IOException e) {
							// Network, JSON and cipher failures are logged with their stack traces
							// and leave the result false.
							Log.v("LinkHandler.onCreate(...), Exception",
									e.getMessage());

							for (StackTraceElement element : e.getStackTrace()) {
								Log.v("LinkHandler.onCreate(...), Exception",
										element.toString());
							}

						} catch (JSONException e) {
							Log.v("LinkHandler.onCreate(...), Exception",
									e.getMessage());

							for (StackTraceElement element : e.getStackTrace()) {
								Log.v("LinkHandler.onCreate(...), Exception",
										element.toString());
							}

						} catch (InvalidKeyException e) {
							Log.v("LinkHandler.onCreate(...), Exception",
									e.getMessage());

							for (StackTraceElement element : e.getStackTrace()) {
								Log.v("LinkHandler.onCreate(...), Exception",
										element.toString());
							}
						} catch (BadPaddingException e) {
							Log.v("LinkHandler.onCreate(...), Exception",
									e.getMessage());

							for (StackTraceElement element : e.getStackTrace()) {
								Log.v("LinkHandler.onCreate(...), Exception",
										element.toString());
							}

						} catch (IllegalBlockSizeException e) {
							Log.v("LinkHandler.onCreate(...), Exception",
									e.getMessage());

							for (StackTraceElement element : e.getStackTrace()) {
								Log.v("LinkHandler.onCreate(...), Exception",
										element.toString());
							}
						} catch (ShortBufferException e) {
							Log.v("LinkHandler.onCreate(...), Exception",
									e.getMessage());

							for (StackTraceElement element : e.getStackTrace()) {
								Log.v("LinkHandler.onCreate(...), Exception",
										element.toString());
							}
						}
					}
				}
			}

		}

		return res;
	}

	/**
	 * Logs the name followed by each set entry on its own tab-indented line, all as one verbose
	 * message.
	 */
	public void printSet(String name, Set<String> set) {

		String printStr = name + "\n";

		for (String str : set) {
			printStr += "\t" + str + "\n";
		}

		Log.v("LinkHandler.printSet(...)", printStr);
	}

	/**
	 * Processes one link, then calls each registered listener on this same thread, in the order
	 * they were added.
	 */
	private class urlHandlerThread extends Thread {

		private String _url = null;
		private ArrayList<LinkHandlerFinishedListener> _linkHandlerListeners = null;

		public urlHandlerThread(String url) {
			super();

			_url = url;

			_linkHandlerListeners = new ArrayList<LinkHandlerFinishedListener>();
		}

		public urlHandlerThread(String url,
				LinkHandlerFinishedListener linkHandlerListener) {
			this(url);
			_linkHandlerListeners.add(linkHandlerListener);
		}

		/**
		 * A listener already present, by equals, is not added a second time.
		 */
		public void addLinkHandlerListener(LinkHandlerFinishedListener arg) {
			if (!_linkHandlerListeners.contains(arg))
				_linkHandlerListeners.add(arg);
		}

		public void run() {

			// The result is computed before any listener is called, and every listener receives
			// the same link text and result.
			boolean res = applicationHandleOpenURL(_url);
			Log.v("LinkHandler.urlHandlerThread.run",
					"finished handling: " + res);

			for (LinkHandlerFinishedListener curLinkHandlerFinishedListener : _linkHandlerListeners) {
				curLinkHandlerFinishedListener
						.linkHandlerFinshedProcessingUrlWithResult(_url, res);
			}

		}

	}

	/**
	 * Runs on the worker thread once the link is processed; whatever the result, it opens Main and
	 * closes this activity.
	 */
	public void linkHandlerFinshedProcessingUrlWithResult(String urlString,
			boolean result) {

		Log.v("LinkHandler.linkHandlerFinshedProcessingUrlWithResult", "");

		Intent intent = new Intent(this, Main.class);
		startActivity(intent);
		this.finish();

	}
}
