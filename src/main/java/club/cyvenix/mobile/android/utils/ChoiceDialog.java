/*
 * Builds and shows a themed AlertDialog with two or three buttons whose labels depend on a
 * ButtonType. The two entry points that take resource ids resolve them to text and funnel into
 * showChoiceDialog. That method does the building on the activity's UI thread and passes each
 * caller listener to the matching button.
 */
package club.cyvenix.mobile.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;

import club.cyvenix.mobile.android.R;

public class ChoiceDialog {
	//region Static Method
	public static void showChoiceRes(final Activity activity, final int titleId, final int messageId, final ButtonType type, DialogInterface.OnClickListener onPositive, DialogInterface.OnClickListener onNegative, DialogInterface.OnClickListener onNeutral) {
		// Resolves messageId to text, then follows the same path as showChoice.
		showChoice(activity, titleId, activity.getResources().getString(messageId), type, onPositive, onNegative, onNeutral);
	}

	public static void showChoice(final Activity activity, final int titleId, final String message, final ButtonType type, final DialogInterface.OnClickListener onPositive, DialogInterface.OnClickListener onNegative, DialogInterface.OnClickListener onNeutral) {
		String title = activity.getResources().getString(titleId);
		showChoiceDialog(activity, title, message, type, onPositive, onNegative, onNeutral);
	}

	public static void showChoiceDialog(final Activity activity, final String title, final String message, final ButtonType type, final DialogInterface.OnClickListener onPositive, final DialogInterface.OnClickListener onNegative, final DialogInterface.OnClickListener onNeutral) {
		// runOnUiThread lets these methods be called from a background thread; off the UI thread,
		// the dialog appears after this method has returned.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialogTheme));
				builder.setTitle(title);
				builder.setMessage(message);

				int btnPosTitle = R.string.t_ok;
				int btnNegTitle = R.string.t_cancel;
				// -1 means no neutral button. Only RateButtons sets one, so onNeutral is ignored
				// for the other types.
				int btnNuTitle = -1;

				switch (type) {
					case YesNo:
						btnPosTitle = R.string.t_yes;
						btnNegTitle = R.string.t_no;
						break;

					case RateButtons:
						btnPosTitle = R.string.rateletsrate;
						btnNegTitle = R.string.rateremindmelater;
						btnNuTitle = R.string.rateneverrate;
					break;

					// OkCancel falls here and keeps the ok/cancel labels set above.
					default:
						btnPosTitle = R.string.t_ok;
						btnNegTitle = R.string.t_cancel;
						break;
				}

				builder.setPositiveButton(btnPosTitle, onPositive);
				builder.setNegativeButton(btnNegTitle, onNegative);
				if(btnNuTitle != -1) {
					builder.setNeutralButton(btnNuTitle, onNeutral);
				}
				try {
					// Any exception from show is printed and dropped, so the caller is not told
					// that the dialog failed.
					builder.show();
				}
				catch(Exception ex) { ex.printStackTrace(); }
			}
		});
	}

	//endregion

	//region Enum
	public enum ButtonType {
		YesNo,
		OkCancel,
		RateButtons
	};//endregion
}
