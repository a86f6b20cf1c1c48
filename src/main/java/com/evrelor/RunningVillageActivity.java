package com.evrelor;

import android.app.Activity;

// placeholder until the villager app lands
public class RunningVillageActivity extends Activity {}
