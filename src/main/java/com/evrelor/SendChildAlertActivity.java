/*
 * Shows a four-page pager opened on its last page, and a DONE button that starts
 * RunningVillageActivity in a fresh task. The up button navigates to the parent activity.
 * Analytics tracking starts and stops with the activity's visible lifetime.
 */
package com.evrelor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import au.com.papercloud.pager.SimpleViewPagerIndicator;

import com.google.analytics.tracking.android.EasyTracker;

public class SendChildAlertActivity extends AbstractFragmentActivity {

	private ViewPager mPager;
	private PagerAdapter mPagerAdapter;
	SimpleViewPagerIndicator pageIndicator;
	private TextView nextButton;
	/**
	 * Must match the cases in getItem. Positions 0 to 3 each have a fragment, and any other
	 * position would get null.
	 */
	private static final int NUM_PAGES = 4;
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean menuOption = false;
		switch (item.getItemId()) {

		case android.R.id.home:
			// Goes to the parent activity declared for this activity instead of simply finishing
			// it.
			NavUtils.navigateUpFromSameTask(this);
			menuOption = true;
			break;

		default:
			menuOption = super.onOptionsItemSelected(item);
		}
		return menuOption;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_viewpager_activity);
		mPager = (ViewPager) findViewById(R.id.main_activity_viewpager);
		mPager.setOffscreenPageLimit(1);
		mPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), mPager);
		mPager.setAdapter(mPagerAdapter);
		// Index 3 is the last page, the one built by SendChildAlertFragment.
		mPager.setCurrentItem(3);

		pageIndicator = (SimpleViewPagerIndicator) findViewById(R.id.mainactivity_page_indicator);
		nextButton = (TextView) findViewById(R.id.next_button);
		nextButton.setText("DONE");
		pageIndicator.setViewPager(mPager);
		pageIndicator.notifyDataSetChanged("Initial Informative Activity");

		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent villageIntent = new Intent(SendChildAlertActivity.this,
						RunningVillageActivity.class);
				// Clearing the task means back from the village screen cannot return to this
				// pager.
				villageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(villageIntent);
				overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
			}
		});
	}

	public class ViewPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Records the position getItem last built. Because the pager also creates neighbouring
		 * pages, this can differ from the page on screen.
		 */
		private int currentPage;
		private ViewPager vPager;

		public ViewPagerAdapter(FragmentManager fm, ViewPager vPager) {
			super(fm);
			this.vPager = vPager;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			currentPage = position;

			switch (position) {
			case 0:
				fragment = ChildViewPagerFragment.create(position);
				break;
			case 1:
				fragment = PersonalNetworkViewPagerFragment.create(position);
				break;
			case 2:
				fragment = ManageNetworkViewPagerFragment.create(position);
				break;
			case 3:
				fragment = SendChildAlertFragment.create(position);
				break;
			default:

				break;
			}
			return fragment;

		}

		@Override
		public int getCount() {
			return NUM_PAGES;
		}
		public int getCurrentPage() {
			return currentPage;
		}
	}
	@Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);  
    }

	@Override
	public void onStart() {
	    super.onStart();
	    EasyTracker.getInstance(this).activityStart(this);
	   
	}
}
