/*
 * Turns an EditText into a completion field with a ListPopupWindow anchored to itself. Each text
 * change runs the adapter's filter and shows the popup when suggestions exist; picking an item
 * writes its converted text, hides the keyboard and moves focus to the view named by
 * nextFocusDown. Losing focus closes the popup. setAdapter has to be called first, because one
 * object serves as list adapter and filter and nothing is filtered while it is null. Divider,
 * background and selector come from the listViewStyle attribute or fall back to app defaults.
 */
package de.bratero.smartscan.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;

import de.bratero.smartscan.GlobalApp;
import de.bratero.smartscan.R;

import java.util.HashMap;

/**
 * Offers a simple AutoCompleteTextView. In default mode(without any xml style sheet parameter) 
 * a single completion threshold is given.
 * 
 * Support an pre given next id to skip to the correct edittext if an item is selected.
 *
 */
public class StyleableAutoComplete extends EditText {

	/**
	 * Id of the view to focus after a pick; -1 means none.
	 */
	private int nextId = -1;
	private int threshold = 1;
	/**
	 * False suppresses filtering for the next text change; it starts false, so the first change
	 * never opens the list, and it is set true again after every change.
	 */
	private boolean changed;
	protected ListPopupWindow window;
	private ListAdapter adapter;
	private Filterable filter;
	private int div, back, selector;
	private float divHeight = 1.0f;
	@SuppressWarnings("unused")
	private float textSize = 10.0f;
	@SuppressWarnings("unused")
	private int textColor;
	private boolean restoring;
	private HashMap<String,Object> map = new HashMap<String,Object>();
	private ItemClicker clicker = new ItemClicker();
	
	public StyleableAutoComplete(Context context) {
		super(context);
		init(null);
	}

	public StyleableAutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public StyleableAutoComplete(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		setClickable(true);
		setFocusable(true);
		if( attrs != null ){
			// Attribute ids in ascending order, as obtainStyledAttributes needs them.
			final TypedArray styledAttrs = getContext().obtainStyledAttributes(
					attrs, new int[] { android.R.attr.nextFocusDown, android.R.attr.completionThreshold });
			nextId = styledAttrs.getResourceId(0, -1);
			threshold = styledAttrs.getInt(1, threshold);
			styledAttrs.recycle();
		}
		addTextChangedListener(new Watcher());
		setOnKeyListener(new ActionListener());
		if( attrs != null ){
			final TypedArray table = getContext().obtainStyledAttributes(
					attrs, new int[] { android.R.attr.listViewStyle });
			// Without listViewStyle, the BrateRoList style supplies the list look.
			final int listView = table.getResourceId(0, R.style.BrateRoList);
			table.recycle();
			final TypedArray listStyle = getContext().obtainStyledAttributes(
					listView, new int[] { android.R.attr.background, android.R.attr.listSelector, android.R.attr.divider, android.R.attr.dividerHeight });
			div = listStyle.getResourceId(2, R.drawable.bratero_divider);
			// The background resource id is resolved to a color value here, so back holds a color,
			// not an id.
			back = getResources().getColor(listStyle.getResourceId(0, R.color.bratero_white));
			divHeight = listStyle.getDimension(3, 1);
			selector = listStyle.getResourceId(1, R.drawable.bratero_listselector);
			listStyle.recycle();
			window = new ListPopupWindow(getContext(), attrs);
		} else {
			window = new ListPopupWindow(getContext());
			div = R.drawable.bratero_divider;
			back = getResources().getColor(R.color.bratero_white);
			divHeight = 1;
			selector = R.drawable.bratero_listselector;
		}
		// INPUT_METHOD_NEEDED keeps the soft keyboard usable while the list is open.
		window.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NEEDED);
		window.setAnchorView(this);
	}
	
	private class Watcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable arg0) {
			String edit = arg0.toString();
			if( changed && filter != null && edit.length() >= threshold ){
				// Filter.filter works asynchronously, so the checks below see the adapter as the
				// last completed filter run left it.
				filter.getFilter().filter(edit);
				if( !adapter.isEmpty() ){
					// With one suggestion equal to the input, for example item "Milk" when "Milk"
					// is typed, no list is shown.
					if( adapter.getCount() <= 1 ){
						String menu = adapter.getItem(0).toString();
						Log.e("AutoComplete", "Item("+menu+") Editable("+edit+")");
						// only a single match that differs from the input is worth showing
						if( !adapter.getItem(0).toString().equals(edit) ){
							showList();
						}
					} else {
						showList();
					}
				}
			}
			changed = true;
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
			
		}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
			
		}
	}
	
	private class ItemClicker implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			window.dismiss();
			// Cleared before setText so the written text does not filter again and reopen the
			// list.
			changed = false;
			setText(filter.getFilter().convertResultToString(arg0.getAdapter()
					.getItem(arg2)));
			goNext();
		}

	}
	
	private class ActionListener implements View.OnKeyListener {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if( event != null ){
				event.getKeyCode();
			}
			// Returning false leaves every key to the default EditText handling.
			return false;
		}
		
	}
	
	/**
	 * The bound forces one object to be both list adapter and Filterable, so adapter and filter
	 * always point to the same instance.
	 */
	public <T extends ListAdapter & Filterable> void setAdapter( T adapter ){
		this.adapter = adapter;
		filter = adapter;
		window.setAdapter(adapter);
	}

	public void goNext(){
		InputMethodManager inputManager = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(getWindowToken(), 0);
		if( nextId > -1 ){
			View next = getRootView().findViewById(nextId);
			if( next != null ){
				next.requestFocus();
			}
		}
	}
	
	public void onRestoreInstanceState(Parcelable state){
		super.onRestoreInstanceState(state);
	}

	private void showList() {
		if( GlobalApp.isRunning() ){
			window.show();
			// ListPopupWindow creates its list view during show, so styling and the click listener
			// are applied afterwards, on each showing.
			window.getListView().setSelector(getResources().getDrawable(selector));
			window.getListView().setDivider(getResources().getDrawable(div));
			window.getListView().setDividerHeight((int)divHeight);
			window.getListView().setBackgroundColor(back);
			window.getListView().setOnItemClickListener(clicker);
			// Focus returns to the field so typing continues while the list is open.
			this.requestFocus();
		}
	}
	
	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if( !focused && window.isShowing() ){
			window.dismiss();
		}
	}
}
