package com.evrelor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The onboarding's third page: managing the village.
 */
public class ManageNetworkViewPagerFragment extends Fragment {

	private static final String ARG_PAGE = "page";

	public static ManageNetworkViewPagerFragment create(int pageNumber) {
		ManageNetworkViewPagerFragment fragment = new ManageNetworkViewPagerFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, pageNumber);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.pager_page, container, false);
		((TextView) v.findViewById(R.id.page_title)).setText(R.string.onboarding_manage_title);
		((TextView) v.findViewById(R.id.page_text)).setText(R.string.onboarding_manage_text);
		return v;
	}
}
