package com.evrelor;

/**
 * The onboarding's third page: managing the village.
 */
public class ManageNetworkViewPagerFragment extends OnboardingPageFragment {

	/**
	 * Page 2 of MainViewPagerActivity, between personal network and alert.
	 */
	public static ManageNetworkViewPagerFragment create(int pageNumber) {
		return page(new ManageNetworkViewPagerFragment(), pageNumber, R.string.onboarding_manage_title, R.string.onboarding_manage_text);
	}
}
