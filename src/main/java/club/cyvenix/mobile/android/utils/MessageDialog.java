/*
 * Shows a themed AlertDialog with a title, a message and a single OK button. showMessageRes
 * resolves the message resource and delegates to showMessage, which builds the dialog on the
 * activity's UI thread.
 */
package club.cyvenix.mobile.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;

import club.cyvenix.mobile.android.R;

public class MessageDialog {
	//region Static Method
	public static void showMessageRes(final Activity activity, final int titleId, int messageId, DialogInterface.OnClickListener onClickListener) {
		showMessage(activity, titleId, activity.getResources().getString(messageId), onClickListener);
	}

	public static void showMessage(final Activity activity, final int titleId, final String message, final DialogInterface.OnClickListener onClickListener) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialogTheme));
				builder.setTitle(titleId);
				builder.setMessage(message);
				// The only button is neutral, so onClickListener receives
				// DialogInterface.BUTTON_NEUTRAL as its which argument.
				builder.setNeutralButton(R.string.t_ok, onClickListener);
				try {
					builder.show();
				}
				catch(Exception ex) { ex.printStackTrace(); }
			}
		});
	}
	//endregion
}
