package wan.util.voicetrans;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

// Asks whether to quit: OK answers RESULT_OK, cancel just closes.
public class QuitActivity extends Activity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quit);
		findViewById(R.id.buttonQuitOk).setOnClickListener(this);
		findViewById(R.id.buttonQuitCancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.buttonQuitOk) {
			setResult(RESULT_OK);
		}
		finish();
	}
}
