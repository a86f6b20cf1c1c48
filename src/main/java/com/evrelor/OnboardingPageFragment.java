package com.evrelor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A page of the onboarding pager that shows its step's title and text.
 */
public class OnboardingPageFragment extends Fragment {

	private static final String ARG_PAGE = "page";
	private static final String ARG_TITLE = "title";
	private static final String ARG_TEXT = "text";

	/** Gives the page its number and its step's texts, as each page's create(int) does. */
	static <T extends OnboardingPageFragment> T page(T fragment, int pageNumber, int title, int text) {
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, pageNumber);
		args.putInt(ARG_TITLE, title);
		args.putInt(ARG_TEXT, text);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// getArguments() must be set, as page() does. A page built otherwise throws here.
		View v = inflater.inflate(R.layout.pager_page, container, false);
		((TextView) v.findViewById(R.id.page_title)).setText(getArguments().getInt(ARG_TITLE));
		((TextView) v.findViewById(R.id.page_text)).setText(getArguments().getInt(ARG_TEXT));
		return v;
	}
}
