/*
 * Reports heap figures from the Java runtime and shows them in a draggable popup that refreshes
 * itself. showMemoryPopup builds the popup, attaches a MoveablePopup touch listener to its
 * content, and posts a task to the anchor's queue that shows the popup and only then starts a
 * MemoryRun thread. That thread polls while the popup is showing and posts label updates back to
 * the UI thread. Both helper classes hold the popup and labels only through weak references, so
 * neither keeps them alive.
 */
package de.bratero.smartscan.util;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import de.bratero.smartscan.R;

import java.lang.ref.WeakReference;

public class SystemTool {

	private static final String TAG = "SystemTool";
	
	public static long getMaxMemory(){
		return Runtime.getRuntime().maxMemory();
	}
	
	public static long getFreeMemory(){
		return Runtime.getRuntime().freeMemory();
	}
	
	/**
	 * Returns the heap size the runtime has currently allocated, not the amount in use.
	 */
	public static long getCurrentMemory(){
		return Runtime.getRuntime().totalMemory();
	}
	
	public static class MoveablePopup implements View.OnTouchListener {
		
		private WeakReference<PopupWindow> parent;
        private int orgX, orgY;
        private int offsetX, offsetY;
		
		public MoveablePopup( PopupWindow parent ){
			this.parent = new WeakReference<PopupWindow>(parent);
		}
		
        public boolean onTouch(View v, MotionEvent event) {
        	PopupWindow par = parent.get();
        	if( par == null ) return false;
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            	orgX = (int) event.getX();
            	orgY = (int) event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Raw screen position minus the touch point inside the view gives the popup's new
                // top left; a touch at (30, 20) inside it with the finger at (200, 300) moves it
                // to (170, 280). The -1 sizes keep the current width and height.
                offsetX = (int) event.getRawX() - orgX;
                offsetY = (int) event.getRawY() - orgY;
                par.update(offsetX, offsetY, -1, -1, true);
                break;
            }
            // Returning true consumes the down event, which keeps the following move events coming
            // to this listener.
            return true;
        }
	}
	
	public static class MemoryRun implements Runnable {

		private WeakReference<PopupWindow> parent;
		private WeakReference<TextView> free;
		private WeakReference<TextView> current;
		private WeakReference<TextView> max;
		
		public MemoryRun(PopupWindow parent, TextView free, TextView current, TextView max){
			this.parent = new WeakReference<PopupWindow>(parent);
			this.free = new WeakReference<TextView>(free);
			this.current = new WeakReference<TextView>(current);
			this.max = new WeakReference<TextView>(max);
		}
		
		@Override
		public void run() {
			// The weak references keep this thread from holding the popup alive. The loop ends
			// once the popup is dismissed or has been garbage-collected.
			PopupWindow popup;
			while((popup = parent.get()) != null && popup.isShowing()){
				popup = null; // not held while the thread sleeps
				final TextView free = this.free.get();
				final TextView current = this.current.get();
				final TextView max = this.max.get();
				if( free != null && current != null && max != null ){
					// Posting through a label runs the update on the UI thread, since views may
					// only be changed there.
					free.post(new Runnable() {
						
						@Override
						public void run() {
							long curr = getCurrentMemory() ;
							long maxMem = getMaxMemory();
							// The free label shows head room up to the maximum, not freeMemory():
							// with a 64 MB maximum and 20 MB allocated it reads 44 MB, shown in
							// bytes.
							long freeMem = maxMem - curr;
							current.setText(curr+"");
							free.setText(freeMem+"");
							max.setText(maxMem+"");
						}
					});
				}
				try {
					// Polls about every 10 ms; an interrupt is only printed and the loop goes on.
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			Log.d(TAG, "stop memory thread");
		}
		
	}
	
	public static PopupWindow showMemoryPopup( Context context, View anchor ){
		// Returns null without showing anything when either argument is null; otherwise the
		// returned popup is not yet showing until the posted task runs.
		if( anchor == null || context == null ) return null;
		Log.d(TAG, "create memory Popup");
		final PopupWindow memoryPopup = new PopupWindow(context);
		View memoryView = LayoutInflater.from(context).inflate(R.layout.systemtool_memory, null);
		final TextView free = (TextView) memoryView.findViewById(R.id.systemtool_free_memory);
		final TextView current = (TextView) memoryView.findViewById(R.id.systemtool_current_memory);
		final TextView max = (TextView) memoryView.findViewById(R.id.systemtool_max_memory);
		memoryPopup.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.signal_warning));
		memoryPopup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		memoryPopup.setContentView(memoryView);
		memoryView.setOnTouchListener(new MoveablePopup(memoryPopup));
		anchor.post(new Runnable() {
			
			@Override
			public void run() {
				// The code in this method will be executed in the UIThread, so it can call show a PopupWindow.
				memoryPopup.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, 10, 50);
				// The thread starts only after showAtLocation, because MemoryRun stops as soon as
				// it finds the popup not showing.
				Thread run = new Thread(new MemoryRun(memoryPopup, free, current, max));
				run.start();
				Log.d(TAG, "show memory Popup");
			}
		});
		return memoryPopup;
	}
	
}
