// Small stand-in for the Android support library AlertDialog, under its shrunk name c (not served here).
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {
	c(Context context) {
		super(context);
	}

	public static class AlertParams {
		public Context a;
		public CharSequence f;
		public CharSequence l;
		public DialogInterface.OnClickListener n;
	}

	public static class a_2 {
		public final AlertParams a = new AlertParams();
		private CharSequence message;
		private View view;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnCancelListener cancelListener;

		public a_2(Context context) {
			a.a = context;
		}

		public a_2 a(View view) {
			this.view = view;
			return this;
		}

		public a_2 a(DialogInterface.OnClickListener listener) {
			positiveListener = listener;
			return this;
		}

		public a_2 a(DialogInterface.OnCancelListener listener) {
			cancelListener = listener;
			return this;
		}

		public a_2 b(CharSequence message) {
			this.message = message;
			return this;
		}

		public c a() {
			c dialog = new c(a.a);
			dialog.setTitle(a.f);
			if (message != null) {
				dialog.setMessage(message);
			}
			if (view != null) {
				dialog.setView(view);
			}
			dialog.setButton(BUTTON_POSITIVE, a.a.getText(android.R.string.ok), positiveListener);
			if (a.l != null) {
				dialog.setButton(BUTTON_NEGATIVE, a.l, a.n);
			}
			dialog.setOnCancelListener(cancelListener);
			return dialog;
		}
	}
}
