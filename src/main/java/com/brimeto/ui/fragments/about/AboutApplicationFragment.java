/*
 * Shows the About screen: it inflates a fixed layout, adds a vector logo in code, and fills a
 * version label from the installed package's version name and code. On tablets the fragment wires
 * the in-layout back button and title itself. On phones the overridden nav-bar item getters supply
 * a back button and title instead. The `isTablet` check in `onViewCreated` and the same check in
 * each getter keep these two paths apart.
 */
package com.brimeto.ui.fragments.about;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caverock.androidsvg.SVGImageView;
import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.fragments.NavigationFragment;

public class AboutApplicationFragment extends NavigationFragment {

	/**
	 * Sizes are converted from dp to pixels once, when the class loads. The large pair is used on
	 * tablets and the small pair elsewhere.
	 */
	private static final int LOGO_WIDTH_SMALL = CoreUtils.dpToPx(200.0);
	private static final int LOGO_HEIGHT_SMALL = CoreUtils.dpToPx(60.0);
	private static final int LOGO_WIDTH_LARGE = CoreUtils.dpToPx(300.0);
	private static final int LOGO_HEIGHT_LARGE = CoreUtils.dpToPx(90.0);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.about_application_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		addCenterLogo();
		showVersion();
		// Only the tablet layout's pseudo nav bar is wired here. On phones the bar comes from
		// `getLeftItem`/`getCenterItem`.
		if (CoreUtils.isTablet()) {
			setupNavBar();
		}
	}

	private void setupNavBar() {
		ImageButton backButton = (ImageButton) getSelfLayout().findViewById(R.id.pseudo_navbar_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Back is delegated to the activity singleton, not to this fragment's own manager.
				NavigationActivity.getInstance().goBack();
			}
		});

		TextView titleLabel = (TextView) getSelfLayout().findViewById(R.id.pseudo_navbar_title);
		titleLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
		titleLabel.setText("О приложении");
	}

	/**
	 * The logo is built at runtime from an SVGZ asset rather than declared in the layout. It is
	 * anchored above the view with id `view` and centred horizontally inside `main_container`.
	 */
	private void addCenterLogo() {
		SVGImageView logoView = new SVGImageView(AppContextHolder.context);
		logoView.setImageAsset("images/navigationView/center_logo.svgz");
		RelativeLayout.LayoutParams logoLayoutParams;
		if (CoreUtils.isTablet()) {
			logoLayoutParams = new RelativeLayout.LayoutParams(LOGO_WIDTH_LARGE, LOGO_HEIGHT_LARGE);
		} else {
			logoLayoutParams = new RelativeLayout.LayoutParams(LOGO_WIDTH_SMALL, LOGO_HEIGHT_SMALL);
		}
		logoLayoutParams.addRule(RelativeLayout.ABOVE, R.id.view);
		logoLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		logoView.setLayoutParams(logoLayoutParams);

		RelativeLayout mainLayout = (RelativeLayout) getSelfLayout().findViewById(R.id.main_container);
		mainLayout.addView(logoView);
	}

	/**
	 * Hides the label when version data is unusable. For example, versionName "2.3" with
	 * versionCode 41 shows "v 2.3 (41)", while a null name or a code of 0 sets GONE.
	 */
	private void showVersion() {
		TextView versionTextView = (TextView) getSelfLayout().findViewById(R.id.version_application);
		versionTextView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
		try {
			PackageManager packageManager = AppContextHolder.context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(AppContextHolder.context.getPackageName(), 0);
			if (packageInfo == null || packageInfo.versionName == null || packageInfo.versionCode == 0) {
				versionTextView.setVisibility(View.GONE);
			} else {
				versionTextView.setText("v " + packageInfo.versionName + " (" + packageInfo.versionCode + ")");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so returning to this screen reports it again.
		trackScreen("О приложении");
	}

	@Override
	protected NavigationBarMode setNavigationBarMode() {
		return NavigationBarMode.TopView;
	}

	@Override
	protected View getLeftItem() {
		// Phones get a back button, while tablets defer to the base class because the in-layout
		// bar handles back there.
		return (CoreUtils.isTablet() ? super.getLeftItem() : buildBackButton());
	}

	@Override
	protected View getCenterItem() {
		return (CoreUtils.isTablet() ? super.getCenterItem() : buildTextView("О приложении"));
	}

	@Override
	protected View getRightItem() {
		// Phones get no right-hand items on this screen.
		return (CoreUtils.isTablet() ? super.getRightItem() : null);
	}

	@Override
	protected View getSecondRightItem() {
		return (CoreUtils.isTablet() ? super.getSecondRightItem() : null);
	}
}
