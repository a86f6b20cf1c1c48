package com.evrelor;

/**
 * The onboarding's last page: sending an alert.
 */
public class SendChildAlertFragment extends OnboardingPageFragment {

	public static SendChildAlertFragment create(int pageNumber) {
		return page(new SendChildAlertFragment(), pageNumber, R.string.onboarding_alert_title, R.string.onboarding_alert_text);
	}
}
