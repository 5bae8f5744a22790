/*
 * Turns Korean text, typed or recognised from speech, into English, shows it, and can read it
 * aloud with TextToSpeech. A tap on a button starts a TranslateThread. It first looks in a
 * SharedPreferences cache keyed by the source text, then posts to the Translator REST endpoint
 * with up to four subscription keys, then falls back to the Translate library in
 * translateFallback. The thread reports back through a Handler created on the UI thread, which
 * fills the output box and may speak the result. onCreate picks the key set and its order from a
 * persisted run counter and random values, and starts a background check of the installed version
 * against the store page. Worker threads and the UI thread share instance fields (translatedText,
 * fromCache, the key fields) and static ones (runCount, lastTranslation, lastStatusCode, tts).
 */
package wan.util.voicetrans;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.memetix.mst.MicrosoftTranslatorAPI;
import com.memetix.mst.language.Language;
import com.memetix.mst.translate.Translate;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

public class VoiceTransActivity extends Activity implements View.OnClickListener, TextToSpeech.OnInitListener,
		SeekBar.OnSeekBarChangeListener {

	// Translator subscription keys
	String primaryKeyA = "YOUR_SUBSCRIPTION_KEY_A";
	/**
	 * onCreate passes these pairs to startTokenFetch. The order alternates with runCount % 4: 0
	 * and 2 pass A,B,A,B, and 1 and 3 pass B,A,B,A.
	 */
	String primaryKeyB = "YOUR_SUBSCRIPTION_KEY_B";
	String secondaryKeyA = "YOUR_SUBSCRIPTION_KEY_C";
	String secondaryKeyB = "YOUR_SUBSCRIPTION_KEY_D";

	// Key fragments, reassembled into full keys below
	String[] fragmentsA = {
		"PLACEHOLDER",
		"PLACEHOLDER",
		"PLACEHOLDER",
		"PLACEHOLDER"
	};

	String[] fragmentsB = {
		"PLACEHOLDER",
		"PLACEHOLDER",
		"PLACEHOLDER",
		"PLACEHOLDER"
	};

	String[] fragmentsC = {
		"PLACEHOLDER",
		"PLACEHOLDER",
		"PLACEHOLDER",
		"PLACEHOLDER"
	};

	String[] fragmentsD = {
		"PLACEHOLDER",
		"PLACEHOLDER",
		"PLACEHOLDER",
		"PLACEHOLDER"
	};

	String[] fragmentsE = {
		"PLACEHOLDER",
		"PLACEHOLDER",
		"PLACEHOLDER",
		"PLACEHOLDER"
	};

	String[] fragmentsF = {
		"PLACEHOLDER",
		"PLACEHOLDER",
		"PLACEHOLDER",
		"PLACEHOLDER"
	};

	String[] fragmentsG = {
		"PLACEHOLDER",
		"PLACEHOLDER",
		"PLACEHOLDER",
		"PLACEHOLDER"
	};

	String[] fragmentsH = {
		"PLACEHOLDER",
		"PLACEHOLDER",
		"PLACEHOLDER",
		"PLACEHOLDER"
	};

	String[] fragmentsI = {
		"PLACEHOLDER",
		"PLACEHOLDER",
		"PLACEHOLDER",
		"PLACEHOLDER"
	};

	String[] fragmentsJ = {
		"PLACEHOLDER",
		"PLACEHOLDER",
		"PLACEHOLDER",
		"PLACEHOLDER"
	};

	// Reassembled at runtime from the fragments above.
	String keyFirst  = fragmentsC[2] + fragmentsD[0] + fragmentsC[1] + fragmentsB[3];
	/**
	 * Instance initializers run from top to bottom, so these concatenations must stay below the
	 * fragment arrays they index. Placed above them, they would read a null array and throw while
	 * the activity is being constructed.
	 */
	String keySecond = fragmentsB[1] + fragmentsA[3] + fragmentsA[2] + fragmentsD[1];

	/**
	 * The last branch of onCreate hands these four keys to setKeys in an order rotated by runCount
	 * % 4. translateOnline later reads them back as keyOne to keyFour.
	 */
	String keyRotationA = fragmentsG[1] + fragmentsE[1] + fragmentsG[2] + fragmentsH[0];
	String keyRotationB = fragmentsH[2] + fragmentsF[0] + fragmentsE[3] + fragmentsG[0];
	String keyRotationC = fragmentsI[3] + fragmentsI[2] + fragmentsI[1] + fragmentsI[0];
	String keyRotationD = fragmentsJ[3] + fragmentsJ[2] + fragmentsJ[1] + fragmentsJ[0];

	// Build/version metadata for update checks.
	int deviceVersionCode = 0;
	/**
	 * UpdateCheckThread fills both fields, and showUpdateDialog shows them after a "0.1." prefix.
	 * latestVersionCode stays 0 when the store page can't be read or parsed.
	 */
	int latestVersionCode = 0;

	int pendingCode = 0;
	/**
	 * requestToken stores the last non-200 status here: 400, 401, 403, or 999 for any other code.
	 */
	int lastError = 0;
	AudioManager audioManager = null;

	// Modulus that wraps the run counter
	int runCountModulus = 16777215;

	// True while the current translation was served from the local cache.
	boolean fromCache = false;

	/**
	 * translateOnline returns the length-limit message, without a lookup or a request, when the
	 * input is longer than this. A 100-character input is sent, and a 101-character one is
	 * refused.
	 */
	int maxInputLength = 100;

	/**
	 * A static boolean is false until assigned. False makes openStoreLink open the market URL
	 * directly, and true shows a chooser between two stores.
	 */
	static boolean useStoreChooser;
	/**
	 * When set, TokenFetchThread toasts the 1-based index of the key that worked, and onCreate
	 * appends "(3)" to "(6)" to the translate button label.
	 */
	static boolean debugEnabled;

	/**
	 * Mirrors the "RUN" preference. incrementRunCount reloads it from prefs, adds one and wraps
	 * it. translateOnline uses it to pick the first key, and onResume uses it to schedule the
	 * rating dialog.
	 */
	static int runCount = 1;

	/**
	 * onResume considers the rating dialog only when runCount is a multiple of this, for example
	 * 70 or 140.
	 */
	static int rateInterval = 70;
	/**
	 * Subtracted when the rating dialog is due but the device is offline, so it comes due again
	 * after this many more increments, for example 70 becoming 65.
	 */
	static int rateDecrement = 5;
	/**
	 * Subtracted when the rating dialog is cancelled, so it reappears after this many more
	 * increments.
	 */
	static int rateRollback = 5;

	/**
	 * parseTranslation writes both on the worker thread. A status of 0 means success, -1 means the
	 * JSON was neither an array nor an object, and any other value is the error code the service
	 * returned.
	 */
	static String lastTranslation;
	static int lastStatusCode;

	/**
	 * Created in onCreate with this activity as the init listener, set to English in onInit, and
	 * shut down in onDestroy.
	 */
	public static TextToSpeech tts;
	/**
	 * onCreate points this at the activity itself. Dialogs and toasts use it, including toasts
	 * posted from worker threads.
	 */
	public static Context appContext;
	/**
	 * Created in onCreate and released in onDestroy.
	 */
	private static WanAds ads;

	private SeekBar volumeBar;
	private TextView volumeText;
	private SeekBar speedBar;
	private TextView speedText;

	SharedPreferences prefs;

	/**
	 * Music-stream volume. currentVolume is kept in step by onKeyDown and clamped to 0..maxVolume
	 * so that the seek bar matches.
	 */
	int maxVolume;
	int currentVolume;
	/**
	 * Ranges from 0.1 to 2.0 through speedBar. It is stored as "SPEECH_SPEED" in onDestroy and
	 * read back in onCreate.
	 */
	float speechRate;

	/**
	 * Each start method replaces the matching thread and handler field. A second tap while a
	 * request runs starts a second thread next to the first.
	 */
	TranslateThread translateThread;
	TokenFetchThread tokenThread;
	UpdateCheckThread updateThread;

	/**
	 * Each handler is created inside its start method on the UI thread, so handleMessage runs
	 * there even though the message is sent from a worker thread.
	 */
	Handler translateHandler;
	Handler tokenHandler;
	Handler updateHandler;

	/**
	 * Created lazily by showProgress and reused for every request.
	 */
	private SpinnerDialog progressDialog;

	/**
	 * TranslateThread writes translatedText in the background. The UI handler, speakOutput and the
	 * speaker button read it afterwards.
	 */
	String inputText;
	String translatedText;

	/**
	 * Set by setKeys. translateOnline reads them in reverse order, keyFour first.
	 */
	String keyOne;
	String keyTwo;
	String keyThree;
	String keyFour;
	String tokenResult;

	private TextView titleText;
	private Button translateButton;
	private Button translateSpeakButton;
	private EditText inputEdit;
	private ImageButton micButton;
	private EditText outputEdit;
	private ImageButton speakerButton;

	// Shrinks the text scale in 0.1 steps until the text fits the given width.
	public static void shrinkTextToWidth(TextView view, int maxWidth) {
		// Returns at once for a zero or negative width. Otherwise the scale drops by 0.1 until the
		// measured width fits. For text whose width scales with the factor, 500 px in 420 px tries
		// 0.9 (450 px) and then 0.8 (400 px), and stops at 0.8.
		String text;

		if(maxWidth <= 0) return;

		// The scale is reset first so that the measurement starts from full width, not from an
		// earlier shrink.
		view.setTextScaleX(1.0f);
		text = view.getText().toString();
		Paint paint = view.getPaint();
		float textWidth = paint.measureText(text);

		float textScale = 1.0f;

		while(textWidth > maxWidth) {
			// Each step measures on a copy, so the view's own Paint is changed only once, by
			// setTextScaleX after the loop.
			paint = new Paint(paint);
			textScale -= 0.1f;
			paint.setTextScaleX(textScale);
			textWidth = paint.measureText(text);
		}

		// The view is touched only when a shrink actually happened.
		if(1.0f != textScale) {
			view.setTextScaleX(textScale);
		}
	}

	// Requests a token with each key in turn until one succeeds.
	class TokenFetchThread extends Thread {
		Handler handler;
		String key1;
		String key2;
		String key3;
		String key4;

		TokenFetchThread(Handler tokenHandler, String key1, String key2, String key3, String key4) {
			handler = tokenHandler;
			this.key1 = key1;
			this.key2 = key2;
			this.key3 = key3;
			this.key4 = key4;
		}

		@Override
		public void run() {
			// Tries the keys in order and stops at the first one whose request returns a non-empty
			// body. msg.what becomes that key's 1-based index, or stays 0 when every key fails or
			// an exception occurs. For example, an empty result for key1 and a token for key2
			// gives what = 2.
			int tokenIndex = 0;
			String[] keys = new String[4];
			Message msg = new Message();

			msg.what = 0;

			try {
				keys[0] = key1;
				keys[1] = key2;
				keys[2] = key3;
				keys[3] = key4;

				for(tokenIndex=0; tokenIndex<4; tokenIndex++) {
					tokenResult = requestToken(keys[tokenIndex]);
					if(tokenResult == null || tokenResult.equals("")) continue;
					else {
						msg.what = tokenIndex + 1; // 0 if error
						if(debugEnabled) showToast("Key = "+msg.what);
						break;
					}
				}
			} catch(Exception e) {
				tokenResult = "";
				msg.what = 0;
			}

			// The handler comes from startTokenFetch, which dismisses the progress dialog on the
			// UI thread.
			handler.sendMessage(msg);
		}
	}

	/**
	 * Called from onCreate to store the keys that translateOnline rotates through.
	 */
	void setKeys(String key1, String key2, String key3, String key4) {
		keyOne = key1;
		keyTwo = key2;
		keyThree = key3;
		keyFour = key4;
	}

	// Reads the latest version number from the store page.
	int fetchRemoteVersion() {
		// Returns 0 on any network or parsing failure. The page text after the first "Current
		// Version" is searched for the first "0.1." and the first "</span>", and the digits
		// between them are parsed. For example, "...Current Version...0.1.27</span>" yields 27.
		int newVersion = 0;
		String versionStr = "";
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = null;

		try {
			URL url = new URL("https://play.google.com/store/apps/details?id=wan.util.voicetrans");
			URLConnection connection = url.openConnection();
			String line;
			reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			// The whole page is buffered, because the marker can sit anywhere in it.
			while((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (Exception e) {
		} finally {
			try {
				if(reader != null) reader.close();
			} catch (Exception e) {
			}
		}

		// If the marker is missing, temp[1] throws. If "</span>" comes before "0.1.", substring
		// throws. Either way the catch below gives 0.
		try {
			String htmlDoc = sb.toString();
			String[] temp = htmlDoc.split("Current Version");
			int index = temp[1].indexOf("0.1.");
			int endIndex = temp[1].indexOf("</span>");
			versionStr = temp[1].substring(index + 4, endIndex).trim();
			newVersion = Integer.parseInt(versionStr);
		} catch (Exception e) {
			newVersion = 0; // set zero if error
		}

		return newVersion;
	}

	/**
	 * Does the network fetch off the UI thread and sends what = 1 only when the store version is
	 * newer than both the installed versionCode and the "UPDATE_DONE" preference. With installed
	 * 25 and remote 27, UPDATE_DONE 26 gives 1 and UPDATE_DONE 27 gives 0.
	 */
	class UpdateCheckThread extends Thread {
		Handler handler;

		UpdateCheckThread(Handler updateHandler) {
			handler = updateHandler;
		}

		@Override
		public void run() {
			PackageInfo pInfo;
			Message msg = new Message();

			msg.what = 0;

			try {
				// Writes the shared fields that showUpdateDialog shows later.
				latestVersionCode = fetchRemoteVersion();
				pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				deviceVersionCode = pInfo.versionCode;

				if(latestVersionCode > deviceVersionCode) {
					int versionDone = prefs.getInt("UPDATE_DONE", 0);
					if(latestVersionCode > versionDone) {
						msg.what = 1; // show update dialog
					}
				}
			} catch(Exception e) {
			}

			handler.sendMessage(msg);
		}
	}

	/**
	 * Must be called on the UI thread, because the Handler below binds to the calling thread's
	 * Looper.
	 */
	public void startUpdateCheck() {
		updateHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				int what = msg.what;
				if(what == 1) { // new update available
					showUpdateDialog();
				}
			}
		};

		updateThread = new UpdateCheckThread(updateHandler);
		updateThread.start();
	}

	/**
	 * True when either the mobile or the Wi-Fi network reports connected. A null context, manager
	 * or network info counts as not connected.
	 */
	public static final boolean isOnline(final Context context) {
        boolean isMobile = false;
        boolean isWifi = false;
        if(context != null) {
        	ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        if(manager != null) {
	        	NetworkInfo mobileNetwork = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	        	NetworkInfo wifiNetwork = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	        	isMobile = mobileNetwork != null ? mobileNetwork.isConnected() : false;
	        	isWifi = wifiNetwork != null ? wifiNetwork.isConnected() : false;
	        }
        }
        return (isMobile || isWifi);
    }

	/**
	 * Accepts three shapes. An array such as [{"translations":[{"text":"Hi"}]}] yields "Hi" with
	 * status 0. An object {"error":{"code":N,"message":M}} yields M with status N. Anything else
	 * yields "Unknown" with -1. Malformed JSON or missing fields throw, and the caller's catch
	 * absorbs them.
	 */
	public static String parseTranslation(String jsonText) {
		JsonElement elm = new JsonParser().parse(jsonText);
		String resultStr = null;

		// Only the first element and its first translation are read. Any further targets are
		// ignored.
		if(elm instanceof JsonArray) {
			JsonArray json = elm.getAsJsonArray();
			JsonObject mainObj = (JsonObject) json.get(0);
			JsonArray translations = (JsonArray) mainObj.get("translations");
			mainObj = (JsonObject) translations.get(0);
			resultStr = mainObj.get("text").getAsString();
			lastStatusCode = 0; // success
		} else {
			// A JSON primitive or null lands here, since it is neither an array nor an object.
			if(!(elm instanceof JsonObject)) {
				lastStatusCode = -1; // unknown error
				resultStr = "Unknown";
			} else { // error message
				JsonObject json = elm.getAsJsonObject();
				JsonObject mainObj = (JsonObject) json.get("error");
				int errorCode = mainObj.get("code").getAsInt();
				String errMsg = mainObj.get("message").getAsString();
				lastStatusCode = errorCode;
				resultStr = errMsg;
			}
		}

		// translateOnline reads lastTranslation back after checking lastStatusCode, so both are
		// set before returning.
		lastTranslation = resultStr;
		return lastTranslation;
	}

	private final long timeoutMs = 2000L;
	private long lastUpdateTime = 0;

	/**
	 * Read only by translateFallback, which takes single characters at fixed indexes to build
	 * identifiers. Editing any string changes those identifiers and can throw if it gets shorter
	 * than the indexes used.
	 */
	String seedA = "gaejyt1_hraiatj2enbsfgfsd_tewrteg15hgmtgisyaeslb_ok0l3aerkg";
	String seedB = "gkje_rewgfd_grew_gaejt1_hraiat3j2engmtgisyaa4231erkg124fds";
	String seedC = "gk6e6ed_grew_gaejt1_hraiatgmtgisyaeslb_ok0l3aerkg323tfs2fw";

	/**
	 * translateFallback concatenates entries of these tables into client secrets. The index order
	 * differs between the first attempt and the retry.
	 */
	String[] keyTableA = { "PLACEHOLDER","PLACEHOLDER","PLACEHOLDER","PLACEHOLDER" };
	String[] keyTableB = { "PLACEHOLDER","PLACEHOLDER","PLACEHOLDER","PLACEHOLDER" };
	String[] keyTableC = { "PLACEHOLDER","PLACEHOLDER","PLACEHOLDER","PLACEHOLDER" };
	String[] keyTableD = { "PLACEHOLDER","PLACEHOLDER","PLACEHOLDER","PLACEHOLDER" };

	// Caches the translation in the preferences, keyed by the source text.
	public String saveTranslation(String source, String translatedText) {
		// Keeps only the inner text of a <string ...> wrapper if one is present. Removing "amp;"
		// turns "&amp;" into "&". The result is stored under the raw source text in the same
		// preferences file as the settings.
		Matcher m = Pattern.compile("<string .*>(.*)</string>").matcher(translatedText);

		try {
			// For example, <string xmlns="x">Tom &amp; Jerry</string> becomes "Tom & Jerry" and is
			// stored under the raw Korean input. Setting fromCache here marks even a fresh online
			// result as cached, so speakOutput then takes its cached branch for it.
			if(m.find()) translatedText = m.group(1);
			translatedText = translatedText.replace("amp;", "");
			fromCache = true;

			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(source, translatedText);
			editor.commit();
		} catch(Exception e) {
		}

		return translatedText;
	}

	/**
	 * Call on the UI thread before starting a worker. The dialog is built once with a transparent
	 * window background and shown again on later calls.
	 */
	public void showProgress() {
		if(progressDialog == null) {
			progressDialog = new SpinnerDialog(this);
			progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		progressDialog.show();
	}

    /**
     * Tries Translate.execute up to twice. A second failure disables the inputs through showError and
     * returns "". A successful result is cached through saveTranslation.
     */
    public String translateFallback(String text) {
		// The client ID and secret are chosen below by comparing random values and go into static
		// setters on MicrosoftTranslatorAPI. Whatever was set last applies to every later
		// Translate.execute in the process.
		char charB12 = seedB.charAt(12);
		char charA23 = seedA.charAt(23);
		char charC17 = seedC.charAt(17);
		char charB8 = seedB.charAt(8);
		char charB24 = seedB.charAt(24);
		char charA4 = seedA.charAt(4);
		char charB32 = seedB.charAt(32);
		char charA6 = seedA.charAt(6);
		char charB30 = seedB.charAt(30);
		char charA15 = seedA.charAt(15);
		char charC18 = seedC.charAt(18);
		char charC41 = seedC.charAt(41);

		String clientIdA = "" + charB12 + charB32 + charA4 + charA4 + charB32 + charC17 + charC18 + charB12;
		String clientIdB = "" + charA15 + charB24 + charC18 + charB24 + charA23 + charA15 + charC18 + charB8;
		String clientIdC = "" + charB24 + charA4 + charB32 + charA6 + charB30 + charA15 + charC18 + charC41;
		double randomA = Math.random();
		double randomB = Math.random();
		double squareA = randomA * randomA;
		double scaledB = 7.0 * randomB * randomB + 1.0;
		double parity = (randomA * 2.0 + 1.0) % 2.0;
		if(squareA < -1.0) {
			MicrosoftTranslatorAPI.setClientId(clientIdB);
		}

		if(scaledB != squareA) {
			MicrosoftTranslatorAPI.setClientId(clientIdC);
		}

		if(parity == 0.0) {
			MicrosoftTranslatorAPI.setClientId(clientIdA);
		}

		String clientSecretA = keyTableC[1] + keyTableC[2] + keyTableC[3] + keyTableD[1];
		String clientSecretB = keyTableC[3] + keyTableC[2] + keyTableC[1] + keyTableD[1];
		String clientSecretC = keyTableC[2] + keyTableC[1] + keyTableC[3] + keyTableD[0];
		if(squareA < -1.0) {
			MicrosoftTranslatorAPI.setClientSecret(clientSecretA);
		}

		if(scaledB == squareA) {
			MicrosoftTranslatorAPI.setClientSecret(clientSecretC);
		}

		if(parity != 0.0) {
			MicrosoftTranslatorAPI.setClientSecret(clientSecretB);
		}

		String transText = "";
		try {
			// Detects the source language and translates to English. saveTranslation then strips
			// any <string> wrapper and caches the result under the input text.
			transText = Translate.execute(text, Language.AUTO_DETECT, Language.ENGLISH);
			transText = saveTranslation(text, transText);
		} catch(Exception e) {
			// A first failure builds a second set of identifiers and secrets and tries exactly
			// once more.
			char charB40 = seedB.charAt(40);
			char charC23 = seedC.charAt(23);
			char charC39 = seedC.charAt(39);
			char charA1 = seedA.charAt(1);
			char charB31 = seedB.charAt(31);
			char charC21 = seedC.charAt(21);
			char charA17 = seedA.charAt(17);
			char charC14 = seedC.charAt(14);
			char charB36 = seedB.charAt(36);
			char charA16 = seedA.charAt(16);
			String retryClientIdA = "" + charC21 + charB40 + charB12 + charA1 + charC14 + charC39 + charA23 + charA16 + "_translate_test";
			String retryClientIdB = "" + charA16 + charC14 + charB12 + charB31 + charC39 + charA23 + charA17 + charC39 + "_translate_test";
			String retryClientIdC = "" + charB40 + charC23 + charA23 + charC39 + charB12 + charC14 + charB36 + charA16 + "_translate_test";
			if(scaledB == squareA) {
				MicrosoftTranslatorAPI.setClientId(retryClientIdB);
			}

			if(parity == 0.0) {
				MicrosoftTranslatorAPI.setClientId(retryClientIdA);
			}

			if(squareA > -1.0) {
				MicrosoftTranslatorAPI.setClientId(retryClientIdC);
			}

			String retryClientSecretA = keyTableA[3] + keyTableD[1] + keyTableB[2] + keyTableC[0];
			String retryClientSecretB = keyTableD[2] + keyTableA[0] + keyTableB[1] + keyTableC[3];
			String retryClientSecretC = keyTableC[0] + keyTableD[3] + keyTableD[2] + keyTableD[0];
			if(squareA < -1.0) {
				MicrosoftTranslatorAPI.setClientSecret(retryClientSecretB);
			}

			if(parity != 0.0) {
				MicrosoftTranslatorAPI.setClientSecret(retryClientSecretC);
			}

			if(scaledB == squareA) {
				MicrosoftTranslatorAPI.setClientSecret(retryClientSecretA);
			}

			try {
				transText = Translate.execute(text, Language.AUTO_DETECT, Language.ENGLISH);
				transText = saveTranslation(text, transText);
			} catch(Exception ex) {
				// After the second failure transText stays "". showError disables the input
				// controls on the UI thread, and TranslateThread still sends its message so the
				// empty result is shown.
				showError(getApplicationContext(), getResources().getString(R.string.str_error_temp));
			}
		}

		return transText;
	}

	/**
	 * speakAfter isn't read here. Speaking happens in the handler made by
	 * startTranslationAndSpeak.
	 */
	public String translateOnline(String inputText, boolean speakAfter) {
		int translateIndex = 0;
		String transText = "";
		String[] keys = new String[4];

		// Cleared first so that the flag from an earlier call doesn't carry over when this one
		// fails or misses the cache.
		fromCache = false;

		// Every translation request advances the persisted counter, so the next call starts with a
		// different key.
		incrementRunCount(this);

		// in case of too long words..
		if(inputText != null) {
			// The limit message is returned as if it were a translation. TranslateThread shows it
			// and doesn't cache it.
			if(inputText.length() > maxInputLength) {
				return getResources().getString(R.string.str_error_length_limit);
			}
		}

		// The cache lives in the same preferences file as the settings. A non-empty stored value
		// is returned with no network request.
		String cachedText = prefs.getString(inputText, "");
		if(cachedText.length() > 0) {
			fromCache = true;
			return cachedText;
		} else {
			try {
				OkHttpClient client = new OkHttpClient();
				client.setProtocols(Arrays.asList(Protocol.HTTP_1_1));
				// escape the text so quotes, backslashes or line breaks keep the JSON body valid
				String jsonText = inputText.replace("\\", "\\\\").replace("\"", "\\\"")
						.replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
				// Sends a one-element JSON array of the form [{"Text": "..."}] with the escaped
				// input as its value.
				RequestBody body = RequestBody.create(MediaType.parse("application/json"), "[{\n\t\"Text\": \"" + jsonText + "\"\n}]");

				// Keys are stored in reverse so that the modulo below walks keyFour, keyThree,
				// keyTwo, keyOne from the chosen start.
				keys[0] = keyFour;
				keys[1] = keyThree;
				keys[2] = keyTwo;
				keys[3] = keyOne;

				// start with the key chosen by the run count, then try the others
				for(translateIndex=0; translateIndex<4; translateIndex++) {
					// With runCount 6, the indexes are 2, 3, 0, 1, which selects keyTwo, keyOne,
					// keyFour and keyThree in turn.
					String key = keys[(runCount + translateIndex) % 4];
		            // Only the service's status decides whether to stop. Any exception ends the
		            // loop and leaves "", which TranslateThread answers by calling
		            // translateFallback.
		            parseTranslation(client.newCall(new Request.Builder()
	                       .url("https://api.cognitive.microsofttranslator.com/translate?api-version=3.0&from=ko&to=en")
	                       .post(body)
						   .header("Ocp-Apim-Subscription-Key", key)
	                       .header("Content-type", "application/json")
	                       .build()).execute().body().string());

		            // On success lastTranslation holds the text just parsed. saveTranslation
		            // caches and cleans it.
		            if(lastStatusCode == 0) { // success
		            	transText = saveTranslation(inputText, lastTranslation);
		            	break;
		            }
				}
			} catch(Exception e) {
			}
		}

		return transText;
	}

	/**
	 * Reads the stored value rather than the static field, so the preference is what counts.
	 * commit writes synchronously before returning.
	 */
	public void incrementRunCount(Context context) {
		runCount = prefs.getInt("RUN", 1) + 1;
		// The modulus wraps the counter. A stored 16777214 becomes 16777215 and then wraps to 0.
		runCount %= runCountModulus;

		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("RUN", runCount);
		editor.commit();
	}

	/**
	 * Drops the scale by 0.05 for each character from 10 up to 15: a 9-character label stays at
	 * 1.0, 10 gives 0.95, 12 gives 0.85, and 20 is capped at 0.7.
	 */
	public float textScaleFor(int length) {
		if(length >= 15) {
			return 0.7f;
		} else if(length >= 14) {
			return 0.75f;
		} else if(length >= 13) {
			return 0.8f;
		} else if(length >= 12) {
			return 0.85f;
		} else if(length >= 11) {
			return 0.9f;
		} else if(length >= 10) {
			return 0.95f;
		}

		return 1.0f; // default (FULL)
	}

	/**
	 * Posts to the main Looper, so worker threads such as TokenFetchThread can call it. The text
	 * is shown with appContext.
	 */
	public void showToast(final String msg) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(appContext, msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Posted to the main Looper because worker threads call it. The message replaces the input
	 * text and the input controls are disabled, while the speaker button stays usable. resetInputs
	 * enables them again.
	 */
	public void showError(final Context context, final String msg) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				inputEdit.setText(msg);
				inputEdit.setEnabled(false);
				micButton.setEnabled(false);
				translateButton.setEnabled(false);
				translateSpeakButton.setEnabled(false);
			}
		});
	}

	/**
	 * Cancelling, by back or through the "later" button, rolls runCount back by rateRollback and
	 * saves it. The stars button opens the store through openStoreLink, which increments runCount
	 * when a store opens.
	 */
	public void showRatingDialog() {
		AlertDialog.Builder adbPopup = new AlertDialog.Builder(appContext, AlertDialog.THEME_HOLO_LIGHT);
		adbPopup.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// roll the run count back so the dialog shows again later
				runCount -= rateRollback;
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("RUN", runCount);
				editor.commit();
			}
		});

		// Set contents and so on
		adbPopup.setTitle(getResources().getString(R.string.str_rate_title));
		// The negative slot carries the rate action and the positive slot the "later" action, so
		// the labels decide where each action appears.
		adbPopup.setMessage(getResources().getString(R.string.str_rate_msg));

		adbPopup.setNegativeButton(getResources().getString(R.string.str_rate_stars),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int option) {
            	openStoreLink(appContext, R.string.str_config_etc_market_url,
            			R.string.str_config_etc_google_url,
            			R.string.str_config_etc_tstore_url);
            }
        });

        adbPopup.setPositiveButton(getResources().getString(R.string.str_rate_later),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int option) {
                // Just cancel & rollback this time as it goes..
                dialog.cancel();
            }
        });

        adbPopup.setNeutralButton(getResources().getString(R.string.str_rate_done),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int option) {
                // Just cancel it and don't show again
            	dialog.cancel();
            	SharedPreferences.Editor editor = prefs.edit();
        		// The "done" button also calls cancel, which triggers the rollback listener as
        		// well. After that, RATING_DONE stops onResume from showing the dialog again.
        		editor.putBoolean("RATING_DONE", true);
        		editor.commit();
            }
        });

        adbPopup.show();
	}

	/**
	 * Uses appContext, the activity, for the dialog. The message prints both version numbers after
	 * "0.1.", so installed 25 and latest 27 show as 0.1.25 and 0.1.27.
	 */
	public void showUpdateDialog() {
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(appContext, AlertDialog.THEME_HOLO_LIGHT);
		alertDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});

		// Set contents and so on
		alertDlg.setTitle(getResources().getString(R.string.str_update_title));
		// The strings come from resources, and the numbers are those UpdateCheckThread stored just
		// before the handler ran.
		alertDlg.setMessage(getResources().getString(R.string.str_update_msg) + "\n" +
				getResources().getString(R.string.str_update_device_version) + ": 0.1." + deviceVersionCode + "\n" +
				getResources().getString(R.string.str_update_latest_version) + ": 0.1." + latestVersionCode);

		alertDlg.setNegativeButton(getResources().getString(R.string.str_update_now),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	openStoreLink(appContext, R.string.str_config_etc_market_url,
            			R.string.str_config_etc_google_url,
            			R.string.str_config_etc_tstore_url);
            }
        });

		alertDlg.setPositiveButton(getResources().getString(R.string.str_update_later),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

		alertDlg.setNeutralButton(getResources().getString(R.string.str_update_no),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// Just cancel (will never show again for this version)
            	dialog.cancel();
            	SharedPreferences.Editor editor = prefs.edit();
            	// Storing the latest version here keeps UpdateCheckThread quiet until a version
            	// above it appears on the store page.
            	editor.putInt("UPDATE_DONE", latestVersionCode);
           		editor.commit();
            }
        });

        alertDlg.show();
	}

	/**
	 * The three int arguments are string resource IDs for URLs. Each successful launch increments
	 * runCount. When one launch throws, the next URL in the chain is tried, and a failure of the
	 * last one is silently ignored.
	 */
	public void openStoreLink(final Context context, final int marketUrl, final int googleUrl, final int tstoreUrl) {
		// Direct mode tries the market URL and then the web URL.
		if(useStoreChooser == false) {
			// Open Google Play directly
			String url = getResources().getString(marketUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				incrementRunCount(getBaseContext());
			} catch (Exception e) {
				// Fall back to the web URL if the market app can't be opened
				url = getResources().getString(googleUrl);
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					incrementRunCount(getBaseContext());
				} catch (Exception e2) {
					;
				}
			}
		} else {
			// Select market
			AlertDialog.Builder adbPopup = new AlertDialog.Builder(appContext, AlertDialog.THEME_HOLO_LIGHT);
			// Chooser mode: the Google Play button tries market then web, and the One Store button
			// tries its own URL, then market, then web.
			adbPopup.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.cancel();
				}
			});

			// Set contents and so on
			adbPopup.setTitle(context.getResources().getString(R.string.str_select));

			// Select Google Play
			adbPopup.setNegativeButton(context.getResources().getString(R.string.str_google_play),
	                new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int option) {
	            	String url = getResources().getString(marketUrl);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						dialog.cancel();
						incrementRunCount(getBaseContext());
					} catch (Exception e) {
						url = getResources().getString(googleUrl);
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						try {
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
							dialog.cancel();
							incrementRunCount(getBaseContext());
						} catch (Exception e2) {
							;
						}
					}
					dialog.dismiss();
	            }
	        });

			// Select T-Store/OneStore
			adbPopup.setPositiveButton(context.getResources().getString(R.string.str_one_store),
	                new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int option) {
	            	// dialog.cancel runs right after each successful startActivity, and dismiss
	            	// runs after the whole chain, so the chooser closes even when every launch
	            	// fails.
	            	String url = getResources().getString(tstoreUrl);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						dialog.cancel();
						incrementRunCount(getBaseContext());
					} catch (Exception e) {
						url = getResources().getString(marketUrl);
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						try {
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
							dialog.cancel();
							incrementRunCount(getBaseContext());
						} catch (Exception e2) {
							url = getResources().getString(googleUrl);
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							try {
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
								dialog.cancel();
								incrementRunCount(getBaseContext());
							} catch (Exception e3) {
								;
							}
						}
					}
					dialog.dismiss();
	            }
	        });

	        adbPopup.show();
		}
	}

	/**
	 * Puts back the last input and the hints, and enables every input control, including those
	 * showError disabled.
	 */
	public void resetInputs() {
		inputEdit.setText(inputText);
		outputEdit.setText("");
		inputEdit.setHint(getResources().getString(R.string.str_input_korean));
		outputEdit.setHint(getResources().getString(R.string.str_input_english));

		// any error occurred.. allow to re-do
		inputEdit.setEnabled(true);
		micButton.setEnabled(true);
		speakerButton.setEnabled(true);
		translateButton.setEnabled(true);
		translateSpeakButton.setEnabled(true);
	}

	/**
	 * Call on the UI thread. The progress dialog is shown now and dismissed when the thread
	 * reports back. resetInputs runs only when a key other than the first succeeded (what of 2 or
	 * more), and what of 0 or 1 leaves the screen as it is.
	 */
	void startTokenFetch(String key1, String key2, String key3, String key4) {
		tokenHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				dismissProgress();

				// what is the 1-based key index from TokenFetchThread, or 0 if every key failed.
				if(msg.what > 0) {
					if(msg.what > 1) resetInputs();
				}
           }
		};

		showProgress();

		tokenThread = new TokenFetchThread(tokenHandler, key1, key2, key3, key4);
		tokenThread.start();

		return;
	}

	/**
	 * Both branches stop any current speech, choose the locale from the text, apply speechRate and
	 * replace the queue with QUEUE_FLUSH. Empty text returns silently, and a null translatedText
	 * throws into the catch, so nothing is spoken.
	 */
	void speakOutput() {
		try {
			if(fromCache) {
				if(translatedText.length() <= 0) return;

				if(tts.isSpeaking()) {
					tts.stop();
				}

				setLanguageFor(translatedText);
				tts.setSpeechRate(speechRate);
				tts.speak(translatedText, TextToSpeech.QUEUE_FLUSH, null);
			} else {
				// abort if Korean speech is not available
				if(translatedText.length() <= 0) return;
				if(tts.isSpeaking()) {
					tts.stop();
				}

				// A negative result from isLanguageAvailable means no Korean voice, and the method
				// returns without speaking.
				if(tts.isLanguageAvailable(Locale.KOREAN) < 0) return;
				setLanguageFor(translatedText);
				tts.setSpeechRate(speechRate);
				tts.speak(translatedText, TextToSpeech.QUEUE_FLUSH, null);
			}
		} catch(Exception e) {
		}
	}

	/**
	 * English is chosen only when no character is Character.OTHER_LETTER. Any text with a Hangul
	 * syllable selects Korean, and empty text gets English.
	 */
	void setLanguageFor(String text) {
		int i = 0;
		int charType = 0;

		// The loop stops at the first OTHER_LETTER, so i equals the length only when none was
		// found.
		for(i=0; i<text.length(); i++) {
			charType = Character.getType(text.charAt(i));
			// Hangul syllables are OTHER_LETTER
			if(charType == Character.OTHER_LETTER) {
				break;
			}
		}

		// very naive way to determine Korean..
		if(i == text.length()) {
			tts.setLanguage(Locale.ENGLISH);
		} else {
			tts.setLanguage(Locale.KOREAN);
		}
	}

	/**
	 * Call on the UI thread. The handler shows translatedText when the worker reports what = 1.
	 */
	void startTranslation(String inputText) {
		translateHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				dismissProgress();

				if(msg.what == 1) {
					outputEdit.setText(translatedText);
				}
           }
		};

		showProgress();

		translateThread = new TranslateThread(translateHandler, inputText, false);
		translateThread.start();

		return;
	}

	/**
	 * The same flow as startTranslation, except that the handler also speaks the result once it is
	 * in the output box.
	 */
	void startTranslationAndSpeak(String inputText) {
		translateHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				dismissProgress();

				if(msg.what == 1) {
					outputEdit.setText(translatedText);
					speakOutput();
				}
           }
		};

		showProgress();

		translateThread = new TranslateThread(translateHandler, inputText, true);
		translateThread.start();

		return;
	}

	/**
	 * Runs translateOnline and turns to translateFallback when it throws or returns an empty
	 * string. It then sends what = 1 whether or not a translation was found.
	 */
	class TranslateThread extends Thread {
		Handler handler;
		String text;
		boolean speakAfter;

		TranslateThread(Handler translateHandler, String inputText, boolean speak) {
			handler = translateHandler;
			this.text = inputText;
			this.speakAfter = speak;
		}

		@Override
		public void run() {
			// A length-limit message or a cache hit comes back non-empty, so neither triggers the
			// fallback.
			try {
				translatedText = translateOnline(text, speakAfter);
			} catch(Exception e) {
				try {
					translatedText = translateFallback(text);
				} catch(Exception ex) {
					showError(getApplicationContext(), getResources().getString(R.string.str_error_unknown));
				}
			}

			// retry with the fallback translator when nothing came back
			if(translatedText != null && translatedText.length() <= 0 ) {
				// A null result is not retried. Only an empty string leads to this second attempt.
				try {
					translatedText = translateFallback(text);
				} catch(Exception ex) {
					showError(getApplicationContext(), getResources().getString(R.string.str_error_unknown));
				}
			}

			// Sent once, after translatedText has its final value, so the UI handler reads a
			// finished result.
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Uses the input box's window token, which works only once the layout is attached.
	 */
	void hideKeyboard() {
		InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);

        return;
	}

	/**
	 * Back opens QuitActivity with request code 10 instead of closing straight away.
	 * onActivityResult finishes only on RESULT_OK.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(VoiceTransActivity.this, QuitActivity.class);
		startActivityForResult(intent, 10);
	}

	/**
	 * Request code 0 comes from the recognizer started by the mic button, and 10 from
	 * QuitActivity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode) {
		// The voice path starts translation without the cache or connectivity check that the
		// buttons make.
		case 0: // voice
			if (resultCode == RESULT_OK) {
				ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				// get only first one..
				inputText = matches.get(0);
				// Only the first recognizer candidate is used. It is both shown and translated and
				// spoken.
				inputEdit.setText(inputText);

                startTranslationAndSpeak(inputText);
            }
            break;
			case 10:
				if(resultCode == RESULT_OK) {
					finish();
				}
				break;
		}

		return;
	}

	/**
	 * The mic button asks for free-form Korean speech and shows a toast when no recognizer
	 * activity exists. The speaker button speaks whatever is now in the output box, including user
	 * edits.
	 */
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.imageButtonMic:
			try {
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR");
				String retMsg = getResources().getString(R.string.str_speak_korean);
				intent.putExtra(RecognizerIntent.EXTRA_PROMPT, retMsg);
				startActivityForResult(intent, 0);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.str_no_google_voice), Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.imageButtonSpeaker:
			translatedText = this.outputEdit.getText().toString();
			speakOutput();
			break;

		case R.id.buttonTranslate:
			hideKeyboard();
			inputText = inputEdit.getText().toString();
			if(inputText.length() > 0) {
				// Translation starts when the input is non-empty and there is either a cached
				// entry or a connection, so cached phrases work offline.
				if(prefs.getString(inputText, "").length() > 0 || isOnline(this)) startTranslation(inputText);
				else {
					Toast.makeText(this, getResources().getString(R.string.str_no_internet), Toast.LENGTH_LONG).show();
				}
			}

			break;

		case R.id.buttonTranslateSpeak:
			hideKeyboard();
			inputText = inputEdit.getText().toString();
			if(inputText.length() > 0) {
				// cache present or online
				if(prefs.getString(inputText, "").length() > 0 || isOnline(this)) startTranslationAndSpeak(inputText);
				else {
					Toast.makeText(this, getResources().getString(R.string.str_no_internet), Toast.LENGTH_LONG).show();
				}
			}

			break;
		}

		return;
	}

	/**
	 * The rating check runs on every resume but uses the counter as it stands, so it fires only
	 * when runCount lands on a multiple of rateInterval.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// With runCount 140, online and not yet rated, the dialog shows. When offline, 135 is
		// saved, and the check is due again five increments later.
		if((runCount % rateInterval) == 0) {
			if(isOnline(VoiceTransActivity.this)) {
				if(prefs.getBoolean("RATING_DONE", false) == false) {
					showRatingDialog();
				}
			} else { // no internet connection.. decrease deferred run count
				runCount -= rateDecrement;
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("RUN", runCount);
				editor.commit();
			}
		}

		return;
	}

	@Override
	public void onPause() {
		super.onPause();

		return;
	}

	/**
	 * Releases the ads, saves the speech rate and shuts down the shared TextToSpeech.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		try {
			if(ads != null) {
				ads.release();
			}
		} catch(Exception e) {
		}

		SharedPreferences.Editor editor = prefs.edit();
		// Locale.US forces a dot as the decimal separator, so 1.2 is saved as "1.2", which
		// Float.parseFloat in onCreate reads back. A comma locale would make it fail and reset to
		// 1.0.
		editor.putString("SPEECH_SPEED", String.format(Locale.US, "%.1f", speechRate));
		editor.commit();

		if(tts != null) {
			tts.shutdown();
		}
	}

	/**
	 * The order matters: appContext and prefs come before anything that shows dialogs or reads
	 * preferences, the views are bound before listeners and scales are set, and the key choice
	 * happens last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		float textScale = 1.0f;

		// Dialogs and toasts elsewhere depend on this field, so it has to be set before any of
		// them run.
		appContext = this; // this can be used anywhere in this app

		// Must be set before incrementRunCount just below, which reads and writes these
		// preferences.
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		setContentView(R.layout.voice_trans_main);

		ads = new WanAds(this);

		// A launch counts as one run, so a stored 5 becomes 6 before the keys are chosen.
		incrementRunCount(this); // global runCnt (By launch)

		titleText = (TextView) findViewById(R.id.textViewTitle);
		Display display = ((WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The title is shrunk to fit 95% of the display width, for example 684 px on a 720 px
		// display.
		shrinkTextToWidth(titleText, (int) (display.getWidth() * 0.95));

		inputEdit = (EditText) findViewById(R.id.editText);

		// action button 1 (mic)
		this.micButton = (ImageButton) findViewById(R.id.imageButtonMic);
		this.micButton.setOnClickListener(this);

		// action button 2 (translate)
		this.translateButton = (Button) findViewById(R.id.buttonTranslate);
		this.translateButton.setOnClickListener(this);
		textScale = textScaleFor(this.translateButton.getText().toString().length());
		this.translateButton.setTextScaleX(textScale);

		// action button 3 (translate & speak)
		this.translateSpeakButton = (Button) findViewById(R.id.buttonTranslateSpeak);
		this.translateSpeakButton.setOnClickListener(this);
		textScale = textScaleFor(this.translateSpeakButton.getText().toString().length());
		this.translateSpeakButton.setTextScaleX(textScale);

		outputEdit = (EditText) findViewById(R.id.editTextTrans);

		// action button 4 (sound out)
		this.speakerButton = (ImageButton) findViewById(R.id.imageButtonSpeaker);
		this.speakerButton.setOnClickListener(this);

		// for volume control
		if(audioManager == null) {
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		}

		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		volumeText = (TextView) findViewById(R.id.textViewVolume);
		volumeText.setText(currentVolume + "/" + maxVolume); // default

		volumeBar = (SeekBar) findViewById(R.id.seekBarVolume);
		volumeBar.setOnSeekBarChangeListener(this);
		volumeBar.setMax(maxVolume);
		volumeBar.setProgress(currentVolume);

		// for speed control
		String speedStr = prefs.getString("SPEECH_SPEED", "1.0");
		try {
			speechRate = Float.parseFloat(speedStr);
		} catch(Exception e) {
			speechRate = 1.0f; // default 1.0
		}
		speedText = (TextView) findViewById(R.id.textViewSpeed);
		speedText.setText("X " + speechRate);

		speedBar = (SeekBar) findViewById(R.id.seekBarSpeed);
		speedBar.setOnSeekBarChangeListener(this);
		speedBar.setMax(19); // 0.1 ~ 2.0
		// Maps the rate to a bar position: 1.0 gives 9, 2.0 gives 19 and 0.1 gives 0.
		// onProgressChanged uses the inverse, (progress + 1) * 0.1.
		speedBar.setProgress((int)(speechRate * 10.0f) - 1);

		// Initialisation finishes asynchronously, and onInit is called when the engine is ready.
		tts = new TextToSpeech(this, this);

		// Check token if online..
		if(isOnline(this)) {
			// The random values and runCount % 4 pick which key set is used and in what order. The
			// final branch stores the rotation keys with setKeys and starts no token fetch.
			double randomA = Math.random();
			double randomB = Math.random();
			double squareA = randomA * randomA;

			if(7.0 * randomB * randomB + 1.0 == squareA) {
				if((runCount % 4) == 0) {
					startTokenFetch(primaryKeyA, primaryKeyB, primaryKeyA, primaryKeyB);
				} else if((runCount % 4) == 1) {
					startTokenFetch(primaryKeyB, primaryKeyA, primaryKeyB, primaryKeyA);
				} else if((runCount % 4) == 2) {
					startTokenFetch(primaryKeyA, primaryKeyB, primaryKeyA, primaryKeyB);
				} else if((runCount % 4) == 3){
					startTokenFetch(primaryKeyB, primaryKeyA, primaryKeyB, primaryKeyA);
				}

			} else if((randomA * 2.0 + 1.0) % 2.0 == 0.0) {
				if((runCount % 4) == 0) {
					startTokenFetch(keyFirst, keySecond, keyFirst, keySecond);
				} else if((runCount % 4) == 1) {
					startTokenFetch(keySecond, keyFirst, keySecond, keyFirst);
				} else if((runCount % 4) == 2) {
					startTokenFetch(keyFirst, keySecond, keyFirst, keySecond);
				} else if((runCount % 4) == 3){
					startTokenFetch(keySecond, keyFirst, keySecond, keyFirst);
				}

			} else if(squareA < -1.0) {
				if((runCount % 4) == 0) {
					startTokenFetch(secondaryKeyA, secondaryKeyB, secondaryKeyA, secondaryKeyB);
				} else if((runCount % 4) == 1) {
					startTokenFetch(secondaryKeyB, secondaryKeyA, secondaryKeyB, secondaryKeyA);
				} else if((runCount % 4) == 2) {
					startTokenFetch(secondaryKeyA, secondaryKeyB, secondaryKeyA, secondaryKeyB);
				} else if((runCount % 4) == 3){
					startTokenFetch(secondaryKeyB, secondaryKeyA, secondaryKeyB, secondaryKeyA);
				}

			} else {
				// With runCount 6, 6 % 4 = 2 stores C, D, A, B as keyOne to keyFour.
				if((runCount % 4) == 0) {
					setKeys(keyRotationA, keyRotationB, keyRotationC, keyRotationD);
					if(debugEnabled) translateButton.setText(translateButton.getText() + "(3)");
				} else if((runCount % 4) == 1) {
					setKeys(keyRotationB, keyRotationC, keyRotationD, keyRotationA);
					if(debugEnabled) translateButton.setText(translateButton.getText() + "(4)");
				} else if((runCount % 4) == 2) {
					setKeys(keyRotationC, keyRotationD, keyRotationA, keyRotationB);
					if(debugEnabled) translateButton.setText(translateButton.getText() + "(5)");
				} else if((runCount % 4) == 3){
					setKeys(keyRotationD, keyRotationA, keyRotationB, keyRotationC);
					if(debugEnabled) translateButton.setText(translateButton.getText() + "(6)");
				}
			}
		}

		// Check update by web access in background
		if(isOnline(this)) startUpdateCheck();
	}

	/**
	 * On success English is the default voice if it is available. Otherwise, or on initialisation
	 * failure, a toast reports the problem.
	 */
	@Override
	public void onInit(int status) {
		// on success
		if(status == TextToSpeech.SUCCESS) {
			try {
				// check language availability first..
				if(tts.isLanguageAvailable(Locale.ENGLISH) >= 0) {
					tts.setLanguage(Locale.ENGLISH);
				} else {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.str_error_tts_init), Toast.LENGTH_LONG).show();
				}
			} catch(Exception e) {
			}
		} else if(status == TextToSpeech.ERROR) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.str_error_tts_init), Toast.LENGTH_LONG).show();
		}
	}

	// volume keys also move the volume bar
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes both volume keys by returning true, so the system doesn't adjust the volume a
		// second time. The local currentVolume is clamped to 0..maxVolume so that the bar and
		// label follow.
		switch(keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND);
			currentVolume--;
			if(currentVolume < 0) currentVolume = 0;
			volumeBar.setProgress(currentVolume);
			volumeText.setText(currentVolume + "/" + maxVolume);
			return true;

		case KeyEvent.KEYCODE_VOLUME_UP:
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
			currentVolume++;
			if(currentVolume > maxVolume) currentVolume = maxVolume;
			volumeBar.setProgress(currentVolume);
			volumeText.setText(currentVolume + "/" + maxVolume);
			return true;

		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Volume changes go to the music stream. Speed changes update only speechRate, which is
	 * applied at the next speakOutput.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Progress set by code in onCreate or onKeyDown is ignored here, so the stream volume
		// isn't set again.
		if(fromUser == false) return;
		switch(seekBar.getId()) {
		case R.id.seekBarVolume:
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_PLAY_SOUND);
			volumeText.setText(progress + "/" + maxVolume);
			break;

		case R.id.seekBarSpeed:
			// Progress 0 gives 0.1 and 19 gives 2.0.
			speechRate = (float)((progress + 1) * 0.1);
			speedText.setText("X " + speechRate);
			break;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		return;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		return;
	}

	/**
	 * Does nothing when no dialog was ever created or it is already hidden, so handlers can call
	 * it freely.
	 */
	public void dismissProgress() {
		if(progressDialog != null) {
			if(progressDialog.isShowing()) progressDialog.dismiss();
		}
	}

	/**
	 * Runs on TokenFetchThread. The key goes in the query string of a POST. A 200 response returns
	 * the body as the token. Any other status returns "" and records the code in lastError, and an
	 * exception returns "" with lastError unchanged.
	 */
	public String requestToken(String subscriptionKey) {
        String data = "";

        try {
        	HttpPost httpPost = new HttpPost("https://api.cognitive.microsoft.com/sts/v1.0/issueToken?Subscription-Key=" + subscriptionKey);
            HttpResponse httpResponse = new DefaultHttpClient().execute(httpPost);
            // 400, 401 and 403 are recorded as they are, and every other non-200 code becomes 999.
            switch (httpResponse.getStatusLine().getStatusCode()) {
            case 401:
            	lastError = 401;
            	break;

            case 400:
            	lastError = 400;
            	break;

            case 403:
            	lastError = 403;
            	break;

            case 200:
            	data = EntityUtils.toString(httpResponse.getEntity());
            	break;

            default:
            	lastError = 999;
            	break;
            }
        } catch (Exception ex) {
        }

        return data;
    }
}
