package wan.util.voicetrans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
	VoiceTransActivity start() throws Exception {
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
}
