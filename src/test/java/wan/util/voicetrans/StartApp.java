package wan.util.voicetrans;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host: mvn -q test -Dtest=StartApp [-Dtext=KOREAN]. Launches the manifest's
 * launcher activity, types the text and presses Translate, then prints the screen's texts and saves
 * a screenshot as target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServerLauncher.ensureRunning("stubs/settings.properties");
		VoiceTransActivity activity = VoiceTransActivityTest.start();
		String text = System.getProperty("text", "");
		if(!text.isEmpty()) VoiceTransActivityTest.translate(activity, R.id.buttonTranslate, text);

		View screen = activity.getWindow().getDecorView();
		print(screen);
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try(FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/screenshot.png");
	}

	static void print(View view) {
		if(view instanceof TextView) {
			TextView textView = (TextView) view;
			String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
			System.out.println(name + ": " + textView.getText() + (textView.getHint() != null ? " (hint: " + textView.getHint() + ")" : ""));
		}
		if(view instanceof ViewGroup) {
			for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}
