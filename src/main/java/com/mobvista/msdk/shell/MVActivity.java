/*
 * Hosts an app-wall fragment in a full-screen FrameLayout configured from the launching intent.
 * onCreate can show it over the lock screen, then hands the "unit_id" extra to setupWall.
 * setupWall calls the superclass onCreate, builds the root view, tints the system bars on API 19
 * and later, and finishes if the SDK is not ready or no fragment is created. Otherwise it copies
 * the wall styling extras into the fragment's arguments and adds the fragment. Key events reach
 * the fragment first, and onDestroy clears the image cache and broadcasts a close for the unit.
 */
package com.mobvista.msdk.shell;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.mobvista.msdk.MVSdkConfig;
import com.mobvista.msdk.SdkStatus;
import com.mobvista.msdk.appwall.statusbar.StatusBarTinter;
import com.mobvista.msdk.appwall.factory.WallFragmentFactory;
import com.mobvista.msdk.base.cache.image.ImageCache;
import com.mobvista.msdk.base.config.AppConfig;
import com.mobvista.msdk.base.fragment.BaseFragment;
import com.mobvista.msdk.base.log.Logger;
import com.mobvista.msdk.core.impl.SdkStatusHolder;
import com.mobvista.msdk.out.MvSdk;

import java.util.HashMap;
import java.util.Map;

public class MVActivity extends FragmentActivity {
	public boolean initialized = false;
	public static Object sharedInstance = null;

	private FrameLayout rootLayout;
	private SdkStatusHolder sdkStatus;
	BaseFragment wallFragment;
	/**
	 * The type, msg and unit_id values from which WallFragmentFactory picks the fragment.
	 */
	Map<String, Object> wallParams;
	private String unitId;
	StatusBarTinter statusBarTinter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (MVSdkConfig.showOnLockScreen) {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
							| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		}
		this.unitId = this.getIntent().getStringExtra("unit_id");
		// setupWall also makes the superclass onCreate call, so onCreate does not call it itself.
		setupWall(savedInstanceState, this.unitId);
	}

	public void setupWall(Bundle savedInstanceState, final String unitId) {
		// The type defaults to "wall" when the extra is absent; msg defaults to null.
		final String type = getIntent().hasExtra("type") ? getIntent()
				.getStringExtra("type") : "wall";
		String msg = getIntent().hasExtra("msg") ? getIntent().getStringExtra(
				"msg") : null;
		wallParams = new HashMap<String, Object>();
		wallParams.put("type", type);
		wallParams.put("msg", msg);
		wallParams.put("unit_id", unitId);
		try {
			// Fragment.InstantiationException arises when saved fragments cannot be recreated.
			// finish only schedules the close, and the setup below still runs.
			super.onCreate(savedInstanceState);
		} catch (Fragment.InstantiationException e) {
			finish();
		}
		try {
			rootLayout = new FrameLayout(this);
			rootLayout.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// This id is the container that the fragment transaction below adds the wall to.
			rootLayout.setId(android.R.id.primary);
			// Requested before setContentView, since the window rejects feature requests once
			// content is set.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(rootLayout);

			if (Build.VERSION.SDK_INT >= 19) {
				// Tint the status and navigation bars.
				rootLayout.setFitsSystemWindows(true);
				rootLayout.setClipToPadding(true);
				Intent intent = this.getIntent();
				if (intent != null) {
					statusBarTinter = new StatusBarTinter(this);
					if (intent.hasExtra("wall_status_color")) {
						// The extra holds a color resource id, which is resolved here. An unknown
						// id throws, and the outer catch logs it.
						int statusColor = getResources().getColor(
								intent.getIntExtra("wall_status_color", 0));
						statusBarTinter.setStatusBarColor(statusColor);
						statusBarTinter.applyStatusBarColor();
					}
					if (intent.hasExtra("wall_navigation_color")) {
						int navigationColor = getResources().getColor(
								intent.getIntExtra("wall_navigation_color", 0));
						statusBarTinter.setNavigationBarColor(navigationColor);
						statusBarTinter.applyNavigationBarColor();
					}
				}
			}

			sdkStatus = MvSdk.getStatusHolder();
			// If the SDK is not ready, initialization is started and the activity closes. The wall
			// is shown only on a later launch, after initialization has finished.
			if (sdkStatus.getStatus() != SdkStatus.State.COMPLETED) {
				MvSdk.getStatusHolder().init(getApplication());
				finish();
				return;
			}
			wallFragment = WallFragmentFactory
					.createFragment(wallParams);
			if (wallFragment == null) {
				finish();
				return;
			}
			// Each resource id, color and size extra is copied only when it is greater than zero,
			// and each string only when it is non-empty. Otherwise the key is left out of the
			// fragment's arguments. The two bitmaps are copied as given.
			Bundle arg = new Bundle();
			if (getIntent().hasExtra("wall_title_background")) {
				Bitmap titleBackground = getIntent().getParcelableExtra(
						"wall_title_background");
				arg.putParcelable("wall_title_background", titleBackground);
			}
			if (getIntent().hasExtra("wall_title_logo")) {
				Bitmap titleLogo = getIntent().getParcelableExtra(
						"wall_title_logo");
				arg.putParcelable("wall_title_logo", titleLogo);
			}

			if (getIntent().hasExtra("wall_title_logo_id")) {
				int logoId = getIntent().getIntExtra("wall_title_logo_id", 0);
				if (logoId > 0) {
					arg.putInt("wall_title_logo_id", logoId);
				}
			}
			if (getIntent().hasExtra("wall_title_background_id")) {
				int titleBack = getIntent().getIntExtra(
						"wall_title_background_id", 0);
				if (titleBack > 0) {
					arg.putInt("wall_title_background_id", titleBack);
				}
			}
			if (getIntent().hasExtra("wall_main_background_id")) {
				int mainBack = getIntent().getIntExtra(
						"wall_main_background_id", 0);
				if (mainBack > 0) {
					arg.putInt("wall_main_background_id", mainBack);
				}
			}
			if (getIntent().hasExtra("wall_tab_background_id")) {
				int tabBack = getIntent().getIntExtra(
						"wall_tab_background_id", 0);
				if (tabBack > 0) {
					arg.putInt("wall_tab_background_id", tabBack);
				}
			}
			if (getIntent().hasExtra("wall_tab_line_background_id")) {
				int tabLineBack = getIntent().getIntExtra(
						"wall_tab_line_background_id", 0);
				if (tabLineBack > 0) {
					arg.putInt("wall_tab_line_background_id", tabLineBack);
				}
			}
			if (getIntent().hasExtra("wall_button_background_id")) {
				int btnBack = getIntent().getIntExtra(
						"wall_button_background_id", 0);
				if (btnBack > 0) {
					arg.putInt("wall_button_background_id", btnBack);
				}
			}
			if (getIntent().hasExtra("wall_load_id")) {
				int loadId = getIntent().getIntExtra(
						"wall_load_id", 0);
				if (loadId > 0) {
					arg.putInt("wall_load_id", loadId);
				}
			}

			if (getIntent().hasExtra("wall_title_background_color")) {
				int titleIntColor = getIntent().getIntExtra(
						"wall_title_background_color", 0);
				if (titleIntColor > 0) {
					arg.putInt("wall_title_background_color", titleIntColor);
				}
			}
			if (getIntent().hasExtra("wall_facebook_placement_id")) {
				String placementId = getIntent().getStringExtra(
						"wall_facebook_placement_id");
				if (!TextUtils.isEmpty(placementId)) {
					arg.putString("wall_facebook_placement_id", placementId);
				}
			}

			if (getIntent().hasExtra("wall_current_tab_id")) {
				int tabId = getIntent().getIntExtra(
						"wall_current_tab_id", 0);
				if (tabId > 0) {
					arg.putInt("wall_current_tab_id", tabId);
				}
			}
			if (getIntent().hasExtra("wall_title_logo_text")) {
				String titleText = getIntent().getStringExtra("wall_title_logo_text");
				if (!TextUtils.isEmpty(titleText)) {
					arg.putCharSequence("wall_title_logo_text", titleText);
				}
			}
			if (getIntent().hasExtra("wall_title_logo_text_color")) {
				int textColorId = getIntent().getIntExtra(
						"wall_title_logo_text_color", 0);
				if (textColorId > 0) {
					arg.putInt("wall_title_logo_text_color", textColorId);
				}
			}
			if (getIntent().hasExtra("wall_title_logo_text_size")) {
				int textSize = getIntent().getIntExtra(
						"wall_title_logo_text_size", 0);
				if (textSize > 0) {
					arg.putInt("wall_title_logo_text_size", textSize);
				}
			}
			if (getIntent().hasExtra("wall_title_logo_text_typeface")) {
				int textTypefaceId = getIntent().getIntExtra(
						"wall_title_logo_text_typeface", 0);
				if (textTypefaceId > 0) {
					arg.putInt("wall_title_logo_text_typeface", textTypefaceId);
				}
			}

			// Arguments must be attached before the transaction commits, since the fragment reads
			// them after it is added.
			wallFragment.setArguments(arg);
			FragmentTransaction trans = this.getSupportFragmentManager()
					.beginTransaction();
			trans.add(android.R.id.primary, wallFragment);
			trans.commit();
		} catch (Exception e) {
			Log.e("MVActivity", "", e);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Falls back to false on any exception, for example when setup returned before
		// wallFragment was assigned.
		boolean handled = false;
		try {
			// The wall fragment may consume key events before the activity does.
			handled = wallFragment.interceptsKeyEvents();
			if (!handled) {
				handled = super.dispatchKeyEvent(event);
			}
		} catch (Exception e) {
			e.printStackTrace();
			handled = false;
		}
		return handled;
	}

	@Override
	protected void onDestroy() {

		try {
			// The image cache is shared, so closing the wall clears it. The broadcast action is
			// "<prefix>_<unitId>_close"; for example, a prefix "p" and unit "123" give
			// "p_123_close", and a missing unit id gives "p_null_close".
			ImageCache.getInstance(this).clear();
			Intent intent = new Intent();
			StringBuilder sb = new StringBuilder();
			sb.append(AppConfig.getInstance().getActionPrefix());
			sb.append("_");
			sb.append(unitId);
			sb.append("_close");
			intent.setAction(sb.toString());
			this.sendBroadcast(intent);
		} catch (Exception e) {
			Logger.d("M_SDK", "AppWall imageCache clear fail");
		}
		super.onDestroy();
	}
}
