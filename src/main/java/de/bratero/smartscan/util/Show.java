package de.bratero.smartscan.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import de.bratero.smartscan.R;
import de.bratero.smartscan.dialog.MultiDialog;

/**
 * Toggle popups. Central style and toggle methods.
 */
public final class Show {

	/**
	 * Toggle smallfont toast for a short period of seconds.
	 * 
	 * @param resId
	 *            id of displayable text in resources
	 */
	public static Toast shortToast(Context context, int resId) {
		String value = context.getResources().getString(resId);
		return shortToast(context, value);
	}

	/**
	 * Toggle smallfont toast for a short period of seconds.
	 * 
	 * @param message
	 *            displayable message
	 */
	public static Toast shortToast(Context context, CharSequence message) {
		Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
		// Assumes the toast's default view is a ViewGroup whose first child is the message
		// TextView; the text size is changed only through that child.
		ViewGroup toastLayout = (ViewGroup) toast.getView();
		TextView toastTV = (TextView) toastLayout.getChildAt(0);
		toastTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(
				R.dimen.smallText));
		toast.show();
		return toast;
	}

	/**
	 * Toggle smallfont toast for a long period of seconds.
	 * 
	 * @param resId
	 *            id of displayable text in resources
	 */
	public static Toast longToast(Context context, int resId) {
		String value = context.getResources().getString(resId);
		return longToast(context, value);
	}

	/**
	 * Toggle smallfont toast for a long period of seconds.
	 * 
	 * @param message
	 *            displayable message
	 */
	public static Toast longToast(Context context, CharSequence message) {
		Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
		ViewGroup toastLayout = (ViewGroup) toast.getView();
		TextView toastTV = (TextView) toastLayout.getChildAt(0);
		toastTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(
				R.dimen.smallText));
		toast.show();
		return toast;
	}

	/**
	 * Toggle spinning and endless progress dialog.
	 */
	public static ProgressDialog endlessSpinnerProgress(Context context) {
		return endlessSpinnerProgress(null, null, context);
	}
	
	/**
	 * Toggle loading dialog.
	 */
	public static ProgressDialog endlessRandomProgress(Context context) {
		return endlessRandomProgress(null, null, context);
	}

	/**
	 * Toggle endless progress dialog. If title and message is available the default progress dialog is used.
	 * 
	 * @param title
	 *            progress title
	 * @param message
	 *            progress message
	 */
	public static ProgressDialog endlessSpinnerProgress(String title, String message,
			Context context) {
		ProgressDialog dialog = null;
		boolean inclTheme = false;
		// The custom theme is used unless both title and message are non-empty. For example, title
		// "Load" with a null message still gets ProgressLoadingInvisibleTheme.
		if( title == null || title.length() <= 0 
				|| message == null || message.length() <= 0 ){
			inclTheme = true;
		}
		if( inclTheme ){
			dialog = new ProgressDialog(context, R.style.ProgressLoadingInvisibleTheme);
		} else {
			dialog = new ProgressDialog(context);
		}
		// Empty strings are treated like null, so no empty title or message row is set.
		if( title != null && title.length() > 0 ){
			dialog.setTitle(title);
		}
		if( message != null && message.length() > 0 ){
			dialog.setMessage(message);
		}
		dialog
				.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The dialog is not cancelable, so the caller must keep the returned dialog and dismiss
		// it.
		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}

	/**
	 * Creates a horizontal dialog with no title or message.
	 */
	public static ProgressDialog defaultProgress(int maxProgress,
			Context context) {
		return defaultProgress(null, null, maxProgress, context);
	}

	/**
	 * Create an horizontal progress dialog.
	 * 
	 * @param maxProgress
	 *            maximum limit for progress
	 */
	public static ProgressDialog defaultProgress(String title, String message,
			int maxProgress, Context context) {
		ProgressDialog dialog = new ProgressDialog(context);
		if( title != null && title.length() > 0 ){
			dialog.setTitle(title);
		}
		if( message != null && message.length() > 0 ){
			dialog.setMessage(message);
		}
		dialog
				.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setCancelable(false);
		// The bar runs from 0 to maxProgress, and the caller advances it with setProgress.
		dialog.setMax(maxProgress);
		dialog.setProgress(0);
		dialog.show();
		return dialog;
	}
	
	/**
	 * A simple infinite progress run that uses the default style.
	 */
	public static ProgressDialog endlessRandomProgress(String title, String message, Context context){
		ProgressDialog dialog = new ProgressDialog(context);
		if( title != null && title.length() > 0 ){
			dialog.setTitle(title);
		}
		if( message != null && message.length() > 0 ){
			dialog.setMessage(message);
		}
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setCancelable(false);
		// RandomProgress is also the dismiss listener, so dismissing the dialog is what reaches
		// the running task. It is started only after show().
		RandomProgress progress = new RandomProgress(dialog, 500);
		dialog.setOnDismissListener(progress);
		dialog.show();
		progress.execute();		
		return dialog;
	}
	
	public static MultiDialog.Builder question(String title,
			String message, Context context) {
		MultiDialog.Builder builder = new MultiDialog.Builder(context);
		if( title != null ){
			// The last setType argument differs only by whether a title is given, and setTitle is
			// called only in that case.
			builder.setType(MultiDialog.TYPE_INPUT_YESNO, MultiDialog.TYPE_CONTENT_TEXT, MultiDialog.TYPE_HEAD_TITLE).setTitle(title);
		} else {
			builder.setType(MultiDialog.TYPE_INPUT_YESNO, MultiDialog.TYPE_CONTENT_TEXT, MultiDialog.TYPE_HEAD_NO);
		}
		// A null message becomes empty text.
		builder.setMessage( message == null ? "" : message );
		return builder;
	}
	
	public static MultiDialog.Builder info(String title,
			String message, Context context) {
		MultiDialog.Builder builder = new MultiDialog.Builder(context);
		if( title != null ){
			// Same title rule as question(), with a different first setType argument.
			builder.setType(MultiDialog.TYPE_INPUT_INFO, MultiDialog.TYPE_CONTENT_TEXT, MultiDialog.TYPE_HEAD_TITLE).setTitle(title);
		} else {
			builder.setType(MultiDialog.TYPE_INPUT_INFO, MultiDialog.TYPE_CONTENT_TEXT, MultiDialog.TYPE_HEAD_NO);
		}
		builder.setMessage( message == null ? "" : message );
		return builder;
	}

	/**
	 * Shows a default styled information or warning.
	 */
	public static AlertDialog defaultInfo(String title, String message,
			Context context) {
		String ok = context.getResources()
				.getString(R.string.button_ok);
		return defaultInfo(title, message, context, ok);
	}
	
	/**
	 * Shows a default styled information or warning.
	 */
	public static AlertDialog defaultAlert(String title, String message,
			Context context) {
		String ok = context.getResources()
				.getString(R.string.button_ok);
		String ca = context.getResources()
				.getString(R.string.button_cancel);
		// Delegates to defaulAlert with the OK and Cancel texts from resources.
		return defaulAlert(title, message, context, ok, ca);
	}
	
	/**
	 * Shows a default styled information or warning.
	 */
	public static AlertDialog defaulAlert(String title, String message,
			Context context, String okText, String caText) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(title);
		alert.setMessage(message);
		alert.setPositiveButton(okText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The positive button only dismisses. Any OnCancelListener on the returned dialog
				// is not called here.
				dialog.dismiss();
			}
		});
		alert.setNegativeButton(caText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// cancel() also calls a registered OnCancelListener, which lets callers tell the
				// negative button apart from the positive one.
				dialog.cancel();
			}
		});
		// show() builds and displays the dialog in one step. The returned dialog is already
		// visible.
		return alert.show();
	}
	
	/**
	 * @param okText
	 *            message on ok button
	 */
	public static AlertDialog defaultInfo(String title, String message,
			Context context, String okText) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(title);
		alert.setMessage(message);
		// A single neutral button that only dismisses the dialog.
		alert.setNeutralButton(okText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return alert.show();
	}

	/**
	 * Static helpers only; no instances.
	 */
	private Show() {
	}
}
