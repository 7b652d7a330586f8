package com.ralverio.companionutil;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The Class CompanionUtilSoftKeyListenerLinearLayout.
 */
public class CompanionUtilSoftKeyListenerLinearLayout extends LinearLayout {

	/**
	 * Instantiates a new companion util soft key listener linear layout.
	 * 
	 * @param context the context
	 * @param attrs the attrs
	 */
	public CompanionUtilSoftKeyListenerLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Sets the listener.
	 * 
	 * @param listener the new listener
	 */
	public void setListener(OnSoftKeyShownListener listener) {
		this.listener = listener;
	}

	/**
	 * The listener is called on every measure pass, before the children are measured. It gets the
	 * proposed height from the spec, so the same height can be reported repeatedly and callers
	 * must compare values themselves.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int proposedhHeight = View.MeasureSpec.getSize(heightMeasureSpec);
		if (listener != null) {
			listener.onSoftKeyShown(proposedhHeight);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private OnSoftKeyShownListener listener;

	/**
	 * The listener interface for receiving onSoftKeyShown events.
	 * The class that is interested in processing a onSoftKeyShown
	 * event implements this interface, and the object created
	 * with that class is registered with a component using the
	 * component's <code>setListener</code> method. When
	 * the layout is measured, that object's appropriate
	 * method is invoked.
	 */
	public interface OnSoftKeyShownListener {
		
		/**
		 * On soft key shown.
		 * 
		 * @param surfaceHeight the surface height
		 */
		public void onSoftKeyShown(int surfaceHeight);
	}
}
