package e1;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

// The app's progress dialog: a spinner shown while a translation or key check runs.
public class a_2 extends Dialog {

	public a_2(Context context) {
		super(context);
		setCancelable(false);
		setContentView(new ProgressBar(context));
	}
}
