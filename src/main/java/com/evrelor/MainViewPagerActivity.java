package com.evrelor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import au.com.papercloud.pager.SimpleViewPagerIndicator;

/**
 * The onboarding pager, opened after sign-up: child, personal network, manage network and send an
 * alert. NEXT walks the pages with the page dots following; the last page's DONE opens
 * RunningVillageActivity. Opened by the search screen ("parentactivity" "searchcontact"), it
 * starts on the personal network page.
 */
public class MainViewPagerActivity extends AbstractFragmentActivity {

	private static final int NUM_PAGES = 4;
	private CustomViewPager mPager;
	private SimpleViewPagerIndicator pageIndicator;
	private TextView nextButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_viewpager_activity);
		mPager = (CustomViewPager) findViewById(R.id.main_activity_viewpager);
		nextButton = (TextView) findViewById(R.id.next_button);
		pageIndicator = (SimpleViewPagerIndicator) findViewById(R.id.mainactivity_page_indicator);
		// The pager is given the button. showPage keeps its currentItem in step with the shown
		// page.
		mPager.nextButton = nextButton;
		// Keeps one page on each side alive. FragmentStatePagerAdapter saves and drops the others.
		mPager.setOffscreenPageLimit(1);
		mPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				switch (position) {
				case 0:
					return ChildViewPagerFragment.create(position);
				case 1:
					return PersonalNetworkViewPagerFragment.create(position);
				case 2:
					return ManageNetworkViewPagerFragment.create(position);
				default:
					// Page 3, the last. getCount keeps higher positions from being asked.
					return SendChildAlertFragment.create(position);
				}
			}

			@Override
			public int getCount() {
				return NUM_PAGES;
			}
		});
		pageIndicator.setViewPager(mPager);
		pageIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Keeps the NEXT/DONE text and the pager's currentItem in step with the page
				// shown.
				showPage(position);
			}
		});
		Bundle extras = getIntent().getExtras();
		if (extras != null && "searchcontact".equals(extras.getString("parentactivity"))) {
			mPager.setCurrentItem(1);
		}
		// Called directly because starting on page 0 fires no page change.
		showPage(mPager.getCurrentItem());
		pageIndicator.notifyDataSetChanged("Main Informative Activity");

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pages 0 to 2 step forward. On page 3 (NUM_PAGES - 1) the button reads DONE and
				// leaves.
				if (mPager.getCurrentItem() < NUM_PAGES - 1) {
					mPager.setCurrentItem(mPager.getCurrentItem() + 1);
				} else {
					Intent intent = new Intent(MainViewPagerActivity.this, RunningVillageActivity.class);
					// Clearing the task drops this pager, so Back from the home screen does not
					// return to onboarding.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
				}
			}
		});
	}

	/** The pager refuses swipes on the last page (CustomViewPager), where only DONE leads on. */
	private void showPage(int position) {
		mPager.currentItem = position;
		nextButton.setText(position == NUM_PAGES - 1 ? "DONE" : "NEXT");
	}
}
