package com.evrelor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The onboarding's last page: sending an alert.
 */
public class SendChildAlertFragment extends Fragment {

	private static final String ARG_PAGE = "page";

	public static SendChildAlertFragment create(int pageNumber) {
		SendChildAlertFragment fragment = new SendChildAlertFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, pageNumber);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.pager_page, container, false);
		((TextView) v.findViewById(R.id.page_title)).setText(R.string.onboarding_alert_title);
		((TextView) v.findViewById(R.id.page_text)).setText(R.string.onboarding_alert_text);
		return v;
	}
}
