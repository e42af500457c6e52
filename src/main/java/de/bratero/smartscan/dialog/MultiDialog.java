/*
 * MultiDialog is a dialog whose button row, header and body are built in onCreate from int type
 * codes and content fields. Its constructors are private, so every instance comes from the nested
 * Builder, whose setters write those fields directly. Because onCreate reads the fields when the
 * dialog is first shown, everything has to be set before show(). Button clicks dismiss the dialog
 * and then run the listeners registered for that button, and cancel() runs the cancel listeners
 * after the platform cancel. Listeners sit in four stacks and run in the order they were added.
 */
package de.bratero.smartscan.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.bratero.smartscan.R;

import java.util.Stack;

public final class MultiDialog extends Dialog implements OnClickListener {

	/**
	 * Input type codes read by the switch in onCreate: 1 gives one full-width button, 2 gives two
	 * half-width buttons, 3 hides the button row and forces the dialog to be cancelable.
	 */
	public static final int TYPE_INPUT_INFO = 1;
	public static final int TYPE_INPUT_YESNO = 2;
	public static final int TYPE_INPUT_ONLY_CANCELABLE = 3;
	public static final int TYPE_YESNOMAYBE = 32;

	/**
	 * Content type codes: TYPE_CONTENT_TEXT shows message in a text layout, and any other value
	 * uses the content resource or contentView.
	 */
	public static final int TYPE_CONTENT_VIEW = 0;
	public static final int TYPE_CONTENT_TEXT = 1;

	/**
	 * Head type codes: only TYPE_HEAD_TITLE shows the title, and any other value hides both the
	 * title and the divider.
	 */
	public static final int TYPE_HEAD_NO = 0;
	public static final int TYPE_HEAD_TITLE = 1;

	private int inputType = MultiDialog.TYPE_INPUT_INFO;
	private int contentType = MultiDialog.TYPE_CONTENT_VIEW;
	private int headType = MultiDialog.TYPE_HEAD_NO;
	/**
	 * Layout resource id for the body; a positive value takes priority over contentView in
	 * onCreate, and 0 means none.
	 */
	private int content = 0;
	private View contentView;
	private String message = "";

	/**
	 * Kept here instead of in the window title, which onCreate disables; it is shown only in the
	 * title view.
	 */
	private String title;
	/**
	 * java.util.Stack iterates from index 0 upward, so push order equals call order: the first
	 * listener added runs first.
	 */
	private Stack<OnCancel> cancels = new Stack<MultiDialog.OnCancel>();
	private Stack<OnNeutral> neutrals = new Stack<OnNeutral>();
	private Stack<OnNegative> negatives = new Stack<OnNegative>(); // Nein
																	// Button
	private Stack<OnPositive> positives = new Stack<OnPositive>(); // Ja Button

	/**
	 * An empty string means onCreate falls back to the matching string resource (ok, no, yes).
	 */
	private String neutralText = "";
	private String positiveText = "";
	private String negativeText = "";
	/**
	 * Both colours are applied only to the text view in TYPE_CONTENT_TEXT mode.
	 */
	private int backgroundColor = Color.TRANSPARENT;
	private int textColor = Color.BLACK;

	public static interface OnCancel {
		public void onCancel(DialogInterface dialog);
	}

	public static interface OnNeutral {
		public void onNeutral(DialogInterface dialog);
	}

	public static interface OnNegative {
		public void onNegative(DialogInterface dialog);
	}

	public static interface OnPositive {
		public void onPositive(DialogInterface dialog);
	}

	private MultiDialog(Context context) {
		super(context);
		this.init();
	}

	private MultiDialog(Context context, int theme) {
		super(context, theme);
		this.init();
	}

	private MultiDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.init();
	}

	/**
	 * The window title is blanked and the text stored for the custom title view; null becomes "".
	 */
	@Override
	public void setTitle(CharSequence title)
	{
		super.setTitle("");
		this.title = title != null ? title.toString() : "";
	}

	private void init()
	{

	}

	/**
	 * Each of these four helpers runs every listener of one kind with this dialog; with no
	 * listeners added it does nothing.
	 */
	private void neutral()
	{
		for (OnNeutral neutral : neutrals) {
			neutral.onNeutral(this);
		}
	}

	private void canceled()
	{
		for (OnCancel cancel : cancels) {
			cancel.onCancel(this);
		}
	}

	private void negative()
	{
		for (OnNegative negative : negatives) {
			negative.onNegative(this);
		}
	}

	private void positive()
	{
		for (OnPositive positive : positives) {
			positive.onPositive(this);
		}
	}

	/**
	 * The ids tested here are the ones onCreate gives the inflated buttons. dismiss() comes first,
	 * so listeners see the dialog already dismissed; clicks on other ids are ignored.
	 */
	@Override
	public void onClick(View view)
	{
		switch (view.getId()) {
		case R.id.positive:
			this.dismiss();
			this.positive();
			break;
		case R.id.negative:
			this.dismiss();
			this.negative();
			break;
		case R.id.neutral:
			this.dismiss();
			this.neutral();
			break;
		}
	}

	@Override
	public void cancel()
	{
		// super.cancel() dismisses the dialog, and the cancel listeners run afterwards.
		super.cancel();
		this.canceled();
	}

	public int getInputType()
	{
		return this.inputType;
	}

	public int getHeadType()
	{
		return this.headType;
	}

	public int getContentType()
	{
		return this.contentType;
	}

	public String getMessage()
	{
		return this.message;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before content is added, so this precedes
		// setContentView.
		this.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.dialog);
		ViewGroup buttons = (ViewGroup) this.findViewById(R.id.buttons);
		switch (this.inputType) {
		case TYPE_INPUT_INFO:
			// Every dialog_button inflation adds a view with id R.id.button. That id is replaced
			// right after lookup, so the next findViewById(R.id.button) finds the newly added
			// button instead of the earlier one.
			this.getLayoutInflater().inflate(R.layout.dialog_button, buttons);
			Button neutral = (Button) buttons.findViewById(R.id.button);
			// MATCH_PARENT with weight 1 makes the single button fill the row.
			LinearLayout.LayoutParams nParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			nParam.weight = 1;
			nParam.gravity = Gravity.NO_GRAVITY;
			neutral.setLayoutParams(nParam);

			if (this.neutralText.isEmpty()) {
				neutral.setText(R.string.button_ok);
			}
			else {
				neutral.setText(this.neutralText);
			}

			neutral.setId(R.id.neutral);
			neutral.setOnClickListener(this);
			break;

		case TYPE_INPUT_YESNO:
			this.getLayoutInflater().inflate(R.layout.dialog_button, buttons);
			Button negative = (Button) buttons.findViewById(R.id.button);
			negative.setId(R.id.negative);
			if (this.negativeText.isEmpty()) {
				negative.setText(R.string.button_no);
			}
			else {
				negative.setText(this.negativeText);
			}
			negative.setOnClickListener(this);
			// Both buttons get weight 0.5 and split the row equally; the positive one is pushed 10
			// pixels from the negative one by its left margin.
			LinearLayout.LayoutParams negParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			negParam.weight = 0.5f;
			negParam.gravity = Gravity.NO_GRAVITY;
			negParam.setMargins(0, 0, 0, 0);
			negative.setLayoutParams(negParam);

			this.getLayoutInflater().inflate(R.layout.dialog_button, buttons);
			Button positive = (Button) buttons.findViewById(R.id.button);
			positive.setId(R.id.positive);
			LinearLayout.LayoutParams posParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			posParam.weight = 0.5f;
			posParam.gravity = Gravity.NO_GRAVITY;
			posParam.setMargins(10, 0, 0, 0);
			positive.setLayoutParams(posParam);
			if (this.positiveText.isEmpty()) {
				positive.setText(R.string.button_yes);
			}
			else {
				positive.setText(this.positiveText);
			}
			positive.setOnClickListener(this);
			break;

		case TYPE_INPUT_ONLY_CANCELABLE:

			// This forces cancelable to true even after Builder.setCancable(false), since onCreate
			// runs at show time; with the buttons gone, the dialog can close only by cancel or
			// dismiss.
			this.setCancelable(true);
			buttons.setVisibility(View.GONE);
			break;
		}

		if (this.headType == TYPE_HEAD_TITLE) {
			((TextView) this.findViewById(R.id.title)).setText(this.title);
		}
		else {
			this.findViewById(R.id.title).setVisibility(View.GONE);
			this.findViewById(R.id.divider).setVisibility(View.GONE);
		}

		// message may be set only through the Builder; if it is null, setText shows an empty text.
		if (this.contentType == MultiDialog.TYPE_CONTENT_TEXT) {
			ViewGroup msg = (ViewGroup) this.findViewById(R.id.content);
			this.getLayoutInflater().inflate(R.layout.dialog_text, msg);
			TextView content = (TextView) msg.findViewById(R.id.text);
			content.setText(this.message);
			content.setTextColor(textColor);
			content.setBackgroundColor(backgroundColor);
		}
		else {
			// A positive resource id wins; contentView is used only when content is 0 or negative.
			if (this.content > 0) {
				ViewGroup content = (ViewGroup) this.findViewById(R.id.content);
				this.getLayoutInflater().inflate(this.content, content);
			}
			else if (this.contentView != null) {
				// This branch casts the content container to FrameLayout, while the resource
				// branch needs only a ViewGroup.
				FrameLayout content = (FrameLayout) this.findViewById(R.id.content);
				content.addView(this.contentView);
			}
		}
	}

	/**
	 * Each Builder constructor creates the dialog at once, with or without a theme, and optionally
	 * pre-sets the body as a layout id or a view; the dialog and its listeners belong to this
	 * Builder.
	 */
	public final static class Builder {

		private MultiDialog dialog;

		public Builder(Context context, View contentView, int theme) {
			this.dialog = new MultiDialog(context, theme);

			this.dialog.contentView = contentView;
		}

		public Builder(Context context, int content, int theme) {
			this.dialog = new MultiDialog(context, theme);

			this.dialog.content = content;
		}

		public Builder(Context context) {
			this.dialog = new MultiDialog(context);
		}

		public Builder(Context context, View contentView) {
			this.dialog = new MultiDialog(context);

			this.dialog.contentView = contentView;
		}

		public Builder(Context context, int content) {
			this.dialog = new MultiDialog(context);

			this.dialog.content = content;
		}


		public Builder setCancable(boolean cancelable)
		{
			this.dialog.setCancelable(cancelable);

			return this;
		}

		/**
		 * Each overload pushes onto its own stack. Adding the same listener twice makes it run
		 * twice, and nothing is ever removed.
		 */
		public Builder addListener(OnNegative listener)
		{
			this.dialog.negatives.push(listener);

			return this;
		}

		public Builder addListener(OnCancel listener)
		{
			this.dialog.cancels.push(listener);

			return this;
		}

		public Builder addListener(OnPositive listener)
		{
			this.dialog.positives.push(listener);

			return this;
		}

		public Builder addListener(OnNeutral listener)
		{
			this.dialog.neutrals.push(listener);

			return this;
		}


		/**
		 * The int and View setters write separate fields, so both can be set; onCreate then uses
		 * the int if it is positive.
		 */
		public Builder setContent(int content)
		{
			this.dialog.content = content;

			return this;
		}

		public Builder setContent(View content)
		{
			this.dialog.contentView = content;

			return this;
		}

		/**
		 * The values are not checked. An unknown input type leaves the button row empty, and an
		 * unknown head type hides the title.
		 */
		public Builder setType(int inputType, int contentType, int headType)
		{
			this.dialog.inputType = inputType;
			this.dialog.contentType = contentType;
			this.dialog.headType = headType;

			return this;
		}

		public Builder setInputType(int inputType)
		{
			this.dialog.inputType = inputType;

			return this;
		}

		public Builder setContentType(int contentType)
		{
			this.dialog.contentType = contentType;

			return this;
		}

		public Builder setHeadType(int headType)
		{
			this.dialog.headType = headType;

			return this;
		}

		public Builder setTitle(String title)
		{
			this.dialog.setTitle(title);

			return this;
		}

		public Builder setContentBackgroundColor(int color)
		{
			this.dialog.backgroundColor = color;

			return this;
		}

		public Builder setContentTextColor(int color)
		{
			this.dialog.textColor = color;

			return this;
		}

		public Builder setNeutraltext(String text)
		{
			this.dialog.neutralText = text;

			return this;
		}

		public Builder setPositiveText(String text)
		{
			this.dialog.positiveText = text;

			return this;
		}

		public Builder setNegativeText(String text)
		{
			this.dialog.negativeText = text;

			return this;
		}

		public Builder setMessage(String msg)
		{
			this.dialog.message = msg;

			return this;
		}

		/**
		 * The first show() triggers onCreate and builds the layout, so setters called later no
		 * longer change what is shown.
		 */
		public MultiDialog show()
		{
			this.dialog.show();

			return this.dialog;
		}

		public boolean isShown()
		{
			return this.dialog.isShowing();
		}

		/**
		 * hide() only makes the window invisible without dismissing it, so isShown() then returns
		 * false and show() can display it again.
		 */
		public MultiDialog hide()
		{
			this.dialog.hide();

			return this.dialog;
		}

		public void dismiss()
		{
			this.dialog.dismiss();
		}
	}

}
