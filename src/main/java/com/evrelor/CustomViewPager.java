/*
 * A ViewPager whose touch handling depends on the public currentItem set by its callers. When it
 * is 3, both intercept and touch handling return false, so swipes are refused. When it is 4, a
 * touch resets nextButton's text to "NEXT".
 */
package com.evrelor;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class CustomViewPager extends ViewPager {
	public int currentItem;
	public TextView nextButton;

	public CustomViewPager(Context context, int currentItem,TextView nextButton) {
		super(context);
		this.currentItem = currentItem;
		this.nextButton = nextButton;
	}

	/**
	 * The XML constructor leaves currentItem at 0 and nextButton null.
	 */
	public CustomViewPager(Context context, AttributeSet attrs) { 
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(currentItem == 3){
			return false;
		}
		else if(currentItem == 4){
			nextButton.setText("NEXT");
		}
		
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {        
		if(currentItem == 3){
			return false;
		}
		return super.onInterceptTouchEvent(event);
	}
}
