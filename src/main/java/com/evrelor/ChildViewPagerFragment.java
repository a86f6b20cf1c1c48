package com.evrelor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The onboarding's first page: adding the children.
 */
public class ChildViewPagerFragment extends Fragment {

	private static final String ARG_PAGE = "page";

	public static ChildViewPagerFragment create(int pageNumber) {
		ChildViewPagerFragment fragment = new ChildViewPagerFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, pageNumber);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.pager_page, container, false);
		((TextView) v.findViewById(R.id.page_title)).setText(R.string.onboarding_child_title);
		((TextView) v.findViewById(R.id.page_text)).setText(R.string.onboarding_child_text);
		return v;
	}
}
