package com.evrelor;

/**
 * The onboarding's first page: adding the children.
 */
public class ChildViewPagerFragment extends OnboardingPageFragment {

	/**
	 * Page 0 of MainViewPagerActivity. The number goes into the page arguments.
	 */
	public static ChildViewPagerFragment create(int pageNumber) {
		return page(new ChildViewPagerFragment(), pageNumber, R.string.onboarding_child_title, R.string.onboarding_child_text);
	}
}
