package com.evrelor;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * The villager's main screen: four tabs (home, village, escalate, children) whose screens replace
 * each other in content_layout_appnowactive under the back-stack names the screens pop to. It
 * starts RunningService, which reports the parent's position, and opens on the home tab.
 */
public class RunningVillageActivity extends AbstractActivity implements View.OnClickListener {

	/**
	 * Set in onCreate and never cleared. It is the last activity created, or null before any.
	 */
	private static RunningVillageActivity instance;

	public Button homeButton;
	public Button villageButton;
	public Button escalateButton;
	public Button childrenButton;

	public static RunningVillageActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.running_village);
		instance = this;
		homeButton = (Button) findViewById(R.id.page0);
		villageButton = (Button) findViewById(R.id.page1);
		escalateButton = (Button) findViewById(R.id.page2);
		childrenButton = (Button) findViewById(R.id.page3);
		for (Button tab : tabs()) {
			tab.setOnClickListener(this);
		}
		// The screens pop back to a tab's name; the tab of the screen on top shows selected.
		getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			public void onBackStackChanged() {
				FragmentManager fm = getFragmentManager();
				// At 0 entries nothing changes. A top entry that is not a tab name, such as
				// "Invite", leaves the tabs as they were.
				if (fm.getBackStackEntryCount() > 0) {
					select(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());
				}
			}
		});
		// Each onCreate calls this again. A service already running only gets another
		// onStartCommand.
		startService(new Intent(this, RunningService.class));
		// After recreation the fragment manager restores the screens and back stack, so no second
		// home screen is added.
		if (savedInstanceState == null) {
			onClick(homeButton);
		}
	}

	private Button[] tabs() {
		return new Button[] { homeButton, villageButton, escalateButton, childrenButton };
	}

	/**
	 * Opens the tab's screen. The tabs stay disabled until the screen has loaded (its enable()).
	 */
	public void onClick(View v) {
		Fragment screen;
		String name;
		if (v == villageButton) {
			screen = new VillageMainFragment();
			name = "VillageFragment";
		} else if (v == escalateButton) {
			screen = new EscalateFragment();
			name = "EscalateFragment";
		} else if (v == childrenButton) {
			screen = new ChildrenFragment();
			name = "ChildrenFragment";
		} else {
			screen = new EvrelorHomeScreenFragment();
			name = "EvrelorFragment";
		}
		// The opened screen turns them back on when loaded (VillageMainFragment.enable). Until
		// then a second tap cannot stack another screen.
		for (Button tab : tabs()) {
			tab.setEnabled(false);
		}
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.content_layout_appnowactive, screen);
		// select() and the screens' popBackStack look for this name. It must match the strings in
		// select().
		fragmentTransaction.addToBackStack(name);
		fragmentTransaction.commit();
	}

	/** Shows the tab of the named screen green and not clickable, the others grey. */
	private void select(String name) {
		Button selected = "EvrelorFragment".equals(name) ? homeButton
				: "VillageFragment".equals(name) ? villageButton
				: "EscalateFragment".equals(name) ? escalateButton
				: "ChildrenFragment".equals(name) ? childrenButton : null;
		if (selected == null) {
			return;
		}
		// Indexed like tabs(): home, village, escalate, children.
		int[] green = { R.drawable.homegreen, R.drawable.villagegreen, R.drawable.escalategreen, R.drawable.beargreen };
		int[] grey = { R.drawable.homegrey, R.drawable.villagegrey, R.drawable.escalategrey, R.drawable.beargrey };
		Button[] tabs = tabs();
		for (int i = 0; i < tabs.length; i++) {
			boolean on = tabs[i] == selected;
			tabs[i].setTextColor(getResources().getColor(on ? R.color.evrelor_green : R.color.evrelor_gray));
			tabs[i].setCompoundDrawablesWithIntrinsicBounds(0, on ? green[i] : grey[i], 0, 0);
			tabs[i].setClickable(!on);
		}
	}

	/** The first screen is on the back stack too (the screens pop to it): back from it leaves. */
	@Override
	public void onBackPressed() {
		// With only the first screen left, popping would empty the container.
		if (getFragmentManager().getBackStackEntryCount() > 1) {
			super.onBackPressed();
		} else {
			finish();
		}
	}
}
