package wan.util.voicetrans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VoiceTransActivityTest {
	static final String SETTINGS = "target/stub-settings.properties";

	Application app;
	SharedPreferences prefs;

	@BeforeClass
	public static void startServer() throws Exception {
		StubServerLauncher.ensureRunning(SETTINGS);
	}

	@Before
	public void setUp() throws Exception {
		settings("", "", 1);
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	// What the stand-in server refuses, and the version its store page lists.
	static void settings(String refusedKeys, String refusedSecrets, int storeVersion) throws Exception {
		Files.writeString(Path.of(SETTINGS), "refused.keys=" + refusedKeys + "\nrefused.secrets=" + refusedSecrets
				+ "\nstore.version=" + storeVersion + "\n");
	}

	// Starts the app as its launcher does and lets the start-up update check finish.
	static VoiceTransActivity start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		VoiceTransActivity activity = (VoiceTransActivity) Robolectric.buildActivity(
				VoiceTransActivity.class, launch).setup().get();
		if(activity.updateThread != null) activity.updateThread.join();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static String text(VoiceTransActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	// Types the text, presses the button and waits for the translation.
	static void translate(VoiceTransActivity activity, int button, String text) throws Exception {
		((EditText) activity.findViewById(R.id.editText)).setText(text);
		activity.findViewById(button).performClick();
		if(activity.translateThread != null) activity.translateThread.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Takes away the mobile and Wi-Fi networks that isOnline looks at.
	void offline() {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
	}

	// Presses a dialog's button; the dialog hands the click on through the main looper.
	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launchShowsMainScreenAndCountsTheRun() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(VoiceTransActivity.class.getName(), launch.getComponent().getClassName());

		VoiceTransActivity activity = start();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(app.getString(R.string.str_title), text(activity, R.id.textViewTitle));
		assertEquals(app.getString(R.string.str_translate), text(activity, R.id.buttonTranslate));
		assertEquals(app.getString(R.string.str_translate_speak), text(activity, R.id.buttonTranslateSpeak));
		assertEquals(audio.getStreamVolume(AudioManager.STREAM_MUSIC) + "/"
				+ audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), text(activity, R.id.textViewVolume));
		assertEquals("X 1.0", text(activity, R.id.textViewSpeed));
		assertEquals(2, prefs.getInt("RUN", 0));
	}

	@Test
	public void translateShowsEnglishAndCachesIt() throws Exception {
		VoiceTransActivity activity = start();
		translate(activity, R.id.buttonTranslate, "커피 주세요");
		assertEquals("coffee please", text(activity, R.id.editTextTrans));
		assertEquals("coffee please", prefs.getString("커피 주세요", ""));
	}

	@Test
	public void translateAndSpeakSpeaksTheEnglish() throws Exception {
		VoiceTransActivity activity = start();
		translate(activity, R.id.buttonTranslateSpeak, "감사합니다");
		assertEquals("thank you", text(activity, R.id.editTextTrans));
		assertEquals("thank you", shadowOf(VoiceTransActivity.tts).getLastSpokenText());
		assertEquals(Locale.ENGLISH, shadowOf(VoiceTransActivity.tts).getCurrentLanguage());
	}

	@Test
	public void micRecognizesKoreanThenTranslatesAndSpeaks() throws Exception {
		VoiceTransActivity activity = start();
		activity.findViewById(R.id.imageButtonMic).performClick();
		Intent recognize = shadowOf(activity).getNextStartedActivity();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognize.getAction());
		assertEquals("ko-KR", recognize.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		assertEquals(app.getString(R.string.str_speak_korean), recognize.getStringExtra(RecognizerIntent.EXTRA_PROMPT));

		Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<>(Arrays.asList("물", "무")));
		shadowOf(activity).receiveResult(recognize, Activity.RESULT_OK, result);
		activity.translateThread.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("물", text(activity, R.id.editText));
		assertEquals("water", text(activity, R.id.editTextTrans));
		assertEquals("water", shadowOf(VoiceTransActivity.tts).getLastSpokenText());

		// no recognizer installed
		shadowOf(app).checkActivities(true);
		activity.findViewById(R.id.imageButtonMic).performClick();
		assertEquals(app.getString(R.string.str_no_google_voice), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refusedKeysFallBackToTheLegacyTranslatorThenShowTheError() throws Exception {
		VoiceTransActivity activity = start();
		settings(activity.keyOne + "," + activity.keyTwo + "," + activity.keyThree + "," + activity.keyFour, "", 1);
		translate(activity, R.id.buttonTranslate, "나는 학교");
		assertEquals("I school", text(activity, R.id.editTextTrans));

		// the client secrets translateFallback sets on its first and second try
		settings(activity.keyOne, activity.keyTableC[3] + activity.keyTableC[2] + activity.keyTableC[1] + activity.keyTableD[1]
				+ "," + activity.keyTableC[0] + activity.keyTableD[3] + activity.keyTableD[2] + activity.keyTableD[0], 1);
		translate(activity, R.id.buttonTranslate, "오늘");
		assertEquals(app.getString(R.string.str_error_temp), text(activity, R.id.editText));
		assertFalse(activity.findViewById(R.id.editText).isEnabled());
		assertFalse(activity.findViewById(R.id.buttonTranslate).isEnabled());
		assertFalse(activity.findViewById(R.id.imageButtonMic).isEnabled());
	}

	@Test
	public void newerStoreVersionPromptsUntilDeclined() throws Exception {
		settings("", "", 7);
		start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		assertTrue(message, message.contains(": 0.1.1") && message.contains(": 0.1.7"));
		press(dialog, AlertDialog.BUTTON_NEUTRAL);
		assertEquals(7, prefs.getInt("UPDATE_DONE", 0));

		ShadowAlertDialog.reset();
		start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void keyCheckGetsATokenWithTheFirstKeyNotRefused() throws Exception {
		VoiceTransActivity activity = start();
		activity.startTokenFetch(activity.primaryKeyA, activity.primaryKeyB, activity.primaryKeyA, activity.primaryKeyB);
		activity.tokenThread.join();
		assertFalse(activity.tokenResult.isEmpty());

		settings(activity.primaryKeyA, "", 1);
		activity.startTokenFetch(activity.primaryKeyA, activity.primaryKeyB, activity.primaryKeyA, activity.primaryKeyB);
		activity.tokenThread.join();
		assertFalse(activity.tokenResult.isEmpty());
		assertEquals(401, activity.lastError);
	}

	@Test
	public void parseTranslationReadsSuccessErrorAndUnknownReplies() {
		assertEquals("Hello", VoiceTransActivity.parseTranslation("[{\"translations\":[{\"text\":\"Hello\"}]}]"));
		assertEquals(0, VoiceTransActivity.lastStatusCode);
		assertEquals("Denied", VoiceTransActivity.parseTranslation("{\"error\":{\"code\":401000,\"message\":\"Denied\"}}"));
		assertEquals(401000, VoiceTransActivity.lastStatusCode);
		assertEquals("Unknown", VoiceTransActivity.parseTranslation("\"busy\""));
		assertEquals(-1, VoiceTransActivity.lastStatusCode);
	}

	@Test
	public void speakerSpeaksTheOutputAtTheChosenRateInItsLanguage() throws Exception {
		ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN);
		VoiceTransActivity activity = start();
		activity.speechRate = 1.5f;
		((EditText) activity.findViewById(R.id.editTextTrans)).setText("good");
		activity.findViewById(R.id.imageButtonSpeaker).performClick();
		assertEquals("good", shadowOf(VoiceTransActivity.tts).getLastSpokenText());
		assertEquals(Locale.ENGLISH, shadowOf(VoiceTransActivity.tts).getCurrentLanguage());
		Bundle params = ReflectionHelpers.getField(VoiceTransActivity.tts, "mParams");
		assertEquals(150, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));

		((EditText) activity.findViewById(R.id.editTextTrans)).setText("좋아요");
		activity.findViewById(R.id.imageButtonSpeaker).performClick();
		assertEquals("좋아요", shadowOf(VoiceTransActivity.tts).getLastSpokenText());
		assertEquals(Locale.KOREAN, shadowOf(VoiceTransActivity.tts).getCurrentLanguage());
	}

	@Test
	public void inputRules() throws Exception {
		VoiceTransActivity activity = start();
		translate(activity, R.id.buttonTranslate, "");
		assertNull(activity.translateThread);

		translate(activity, R.id.buttonTranslate, "물".repeat(101));
		assertEquals(app.getString(R.string.str_error_length_limit), text(activity, R.id.editTextTrans));

		offline();
		prefs.edit().putString("사랑해요", "I love you").commit();
		translate(activity, R.id.buttonTranslate, "사랑해요");
		assertEquals("I love you", text(activity, R.id.editTextTrans));

		translate(activity, R.id.buttonTranslateSpeak, "친구");
		assertEquals(app.getString(R.string.str_no_internet), ShadowToast.getTextOfLatestToast());
		assertEquals("I love you", text(activity, R.id.editTextTrans));
	}

	@Test
	public void volumeBarAndKeysSetTheMusicVolume() throws Exception {
		VoiceTransActivity activity = start();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		SeekBar bar = activity.findViewById(R.id.seekBarVolume);
		bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals(bar.getProgress(), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(bar.getProgress() + "/" + max, text(activity, R.id.textViewVolume));

		for(int i = 0; i <= max; i++) {
			activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		}
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(max, bar.getProgress());
		assertEquals(max + "/" + max, text(activity, R.id.textViewVolume));

		for(int i = 0; i <= max; i++) {
			activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		}
		assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) < max);
		assertEquals(0, bar.getProgress());
		assertEquals("0/" + max, text(activity, R.id.textViewVolume));
	}

	@Test
	public void speedBarSetsTheRateKeptAcrossStarts() throws Exception {
		ActivityController<VoiceTransActivity> controller = Robolectric.buildActivity(VoiceTransActivity.class).setup();
		SeekBar bar = controller.get().findViewById(R.id.seekBarSpeed);
		bar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		assertEquals("X 0.9", text(controller.get(), R.id.textViewSpeed));
		controller.pause().stop().destroy();
		assertEquals("0.9", prefs.getString("SPEECH_SPEED", ""));

		VoiceTransActivity activity = start();
		assertEquals("X 0.9", text(activity, R.id.textViewSpeed));
		assertEquals(8, ((SeekBar) activity.findViewById(R.id.seekBarSpeed)).getProgress());
	}

	@Test
	public void backAsksToQuit() throws Exception {
		VoiceTransActivity activity = start();
		activity.onBackPressed();
		ShadowActivity.IntentForResult quit = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(QuitActivity.class.getName(), quit.intent.getComponent().getClassName());
		assertEquals(10, quit.requestCode);
		shadowOf(activity).receiveResult(quit.intent, Activity.RESULT_CANCELED, null);
		assertFalse(activity.isFinishing());
		shadowOf(activity).receiveResult(quit.intent, Activity.RESULT_OK, null);
		assertTrue(activity.isFinishing());

		QuitActivity ok = Robolectric.buildActivity(QuitActivity.class).setup().get();
		ok.findViewById(R.id.buttonQuitOk).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(ok).getResultCode());
		assertTrue(ok.isFinishing());
		QuitActivity cancel = Robolectric.buildActivity(QuitActivity.class).setup().get();
		cancel.findViewById(R.id.buttonQuitCancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancel).getResultCode());
		assertTrue(cancel.isFinishing());
	}

	@Test
	public void ratingPromptEverySeventiethRunUntilDone() throws Exception {
		prefs.edit().putInt("RUN", 69).commit();
		start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.str_rate_title), shadowOf(dialog).getTitle().toString());
		press(dialog, AlertDialog.BUTTON_POSITIVE); // later
		assertEquals(65, prefs.getInt("RUN", 0));

		prefs.edit().putInt("RUN", 69).commit();
		start();
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL); // done
		assertTrue(prefs.getBoolean("RATING_DONE", false));
		ShadowAlertDialog.reset();
		prefs.edit().putInt("RUN", 69).commit();
		start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// offline: no prompt, deferred by five runs
		prefs.edit().putBoolean("RATING_DONE", false).putInt("RUN", 69).commit();
		offline();
		start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(65, prefs.getInt("RUN", 0));
	}

	// Starts on a run that shows the rating prompt and presses its rate button.
	VoiceTransActivity rate() throws Exception {
		prefs.edit().putInt("RUN", 69).commit();
		VoiceTransActivity activity = start();
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		return activity;
	}

	@Test
	public void rateOpensTheStoreLinks() throws Exception {
		String market = app.getString(R.string.str_config_etc_market_url);
		rate();
		assertEquals(market, shadowOf(app).getNextStartedActivity().getDataString());

		VoiceTransActivity.useStoreChooser = true;
		try {
			rate();
			press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE); // Google Play
			assertEquals(market, shadowOf(app).getNextStartedActivity().getDataString());
			rate();
			press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE); // OneStore
			assertEquals(app.getString(R.string.str_config_etc_tstore_url), shadowOf(app).getNextStartedActivity().getDataString());
		} finally {
			VoiceTransActivity.useStoreChooser = false;
		}

		// no store app: the web page
		shadowOf(app).checkActivities(true);
		String web = app.getString(R.string.str_config_etc_google_url);
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
		rate();
		assertEquals(web, shadowOf(app).getNextStartedActivity().getDataString());
	}
}
