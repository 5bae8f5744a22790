package wan.util.voicetrans;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

// The app's progress dialog: a spinner shown while a translation or key check runs.
public class SpinnerDialog extends Dialog {

	public SpinnerDialog(Context context) {
		super(context);
		setCancelable(false);
		setContentView(new ProgressBar(context));
	}
}
