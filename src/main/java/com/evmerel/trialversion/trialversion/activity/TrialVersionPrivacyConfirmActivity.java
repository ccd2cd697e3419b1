/*
 * Shows a trial-version privacy confirmation screen with a title, a logo that depends on the
 * system UI, a consent checkbox, agree and disagree buttons, and two tappable links to documents.
 * initView finds the views and routes every click and checkbox change back to this activity.
 * onClick hands each action to the presenter: agreeing records consent, opens the trial screen and
 * closes this one, while disagreeing records refusal and closes. The agree button's enabled state
 * follows the checkbox. The logo's top margin is recomputed on display moves and configuration
 * changes, and lastDisplayId/lastOrientation let repeat calls with unchanged values return early.
 */
package com.evmerel.trialversion.trialversion.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evmerel.mvp.base.CustomBaseActivity;
import com.evmerel.trialversion.trialversion.contract.ITrialPrivacyConfirmContract;
import com.evmerel.trialversion.trialversion.contract.TrialView;
import com.evmerel.trialversion.trialversion.presenter.TrialPrivacyConfirmPresenter;
import com.evmerel.updater.R;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.VersionUtils;
import com.vivo.updaterbaseframe.mvp.BasePresenter;

public class TrialVersionPrivacyConfirmActivity extends CustomBaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, TrialView {
    private final String logTag = "Updater/TrialVersionPrivacyConfirmActivity";
    /**
     * Starting at -1, which is not one of Configuration's orientation constants, means the first
     * adjustLogoMargin call with a real orientation never matches and so always sets the margin.
     */
    private int lastDisplayId = -1;
    private int lastOrientation = -1;

    private RelativeLayout logoLayout;

    private CheckBox agreeCheckBox;
    private Button agreeButton;
    private Button disagreeButton;

    private TextView disclaimerNotesView;
    private TextView privacyTermsView;

    public TrialVersionPrivacyConfirmActivity() {
    }

    @Override
    protected BasePresenter getPresenter() {
        // Each call builds a new presenter. onClick casts mPresenter to
        // ITrialPrivacyConfirmPresenter, so createPresenter must keep returning that type.
        return createPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setStatusBarColor(0) makes the status bar fully transparent, and the two layout flags
        // let content draw behind it while keeping the insets stable.
        Window window = getWindow();
        if (window != null) {
            View decorView = window.getDecorView();
            window.setStatusBarColor(0);
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initView() {
        initTitle(R.id.bbk_title_view, getString(R.string.trial_version));

        // setupLogo must run before the click wiring below; it inflates the logo stub and sets the
        // initial margin from the current display and orientation.
        setupLogo();

        this.disclaimerNotesView = (TextView) this.findViewById(R.id.disclaimer_notes);
        this.privacyTermsView = (TextView) this.findViewById(R.id.privacy_terms);

        this.agreeCheckBox = (CheckBox) this.findViewById(R.id.agree_checkbox);

        this.agreeButton = (Button) this.findViewById(R.id.agree);
        this.disagreeButton = (Button) this.findViewById(R.id.disagree);

        // The summary format string takes two arguments, filled in order with the notes label and
        // the overseas privacy title.
        this.agreeCheckBox.setText(String.format(getString(R.string.trial_version_privacy_summary_overseas), getString(R.string.notes), getString(R.string.trial_version_privacy_overseas)));

        this.agreeButton.setOnClickListener(this);
        this.disagreeButton.setOnClickListener(this);
        this.agreeCheckBox.setOnCheckedChangeListener(this);

        this.disclaimerNotesView.setOnClickListener(this);
        this.privacyTermsView.setOnClickListener(this);
    }

    private void setupLogo() {
        // On OriginOS the origin stub is inflated as is. Otherwise the fos stub's ImageView keeps
        // its default image unless the monster/iQOO check passes. Then a display id equal to "iQOO
        // UI" gives the iQOO UI logo, and any other value gives the monster logo.
        if (APIVersionUtils.isOriginOs()) {
            ViewStub stub = findViewById(R.id.origin_logo);
            stub.inflate();
        } else {
            ViewStub stub = findViewById(R.id.fos_logo);
            ImageView logo = (ImageView) stub.inflate();
            if (CommonUtils.showMonsterUIorIqooUi()) {
                if ("iQOO UI".equals(VersionUtils.getIqooDisplayId())) {
                    logo.setImageResource(R.drawable.logo_iqoo_ui);
                } else {
                    logo.setImageResource(R.drawable.logo_iqoo_monster);
                }
            }
        }
        // logoLayout must be assigned before adjustLogoMargin, which reads its layout params.
        logoLayout = findViewById(R.id.logo_layout);

        int displayId = getWindowManager().getDefaultDisplay().getDisplayId();
        int orientation = getResources().getConfiguration().orientation;
        adjustLogoMargin(displayId, orientation);
    }

    private void adjustLogoMargin(int displayId, int orientation) {
        LogUtils.v(logTag, "fitMultiDisplay:" + displayId + ", orientation:" + orientation);
        // Nothing to do when neither the display nor the orientation changed
        if (lastDisplayId != displayId || lastOrientation != orientation) {
            // The new pair is cached before the margin is applied, so the next call with the same
            // display and orientation returns early.
            lastDisplayId = displayId;
            lastOrientation = orientation;
        } else {
            return;
        }

        WindowManager windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = windowManager.getDefaultDisplay();
        display.getRealMetrics(metrics);

        float logoTop;
        // Display.DEFAULT_DISPLAY is 0, so displayId 0 uses logo_margin_top_minus; any other id,
        // such as 1, uses the back_screen dimension.
        if (displayId == Display.DEFAULT_DISPLAY) {
            logoTop = this.getResources().getDimension(R.dimen.logo_margin_top_minus);
        } else {
            logoTop = this.getResources().getDimension(R.dimen.logo_margin_top_minus_back_screen);
        }
        RelativeLayout.LayoutParams logoLayoutParams = (RelativeLayout.LayoutParams) logoLayout.getLayoutParams();
        // The float dimension is truncated by the int cast, e.g. 12.7px becomes 12.
        logoLayoutParams.topMargin = (int) logoTop;
    }

    protected ITrialPrivacyConfirmContract.ITrialPrivacyConfirmPresenter createPresenter() {
        return new TrialPrivacyConfirmPresenter();
    }

    @Override
    public void onClick(View view) {
        ITrialPrivacyConfirmContract.ITrialPrivacyConfirmPresenter presenter;
        switch (view.getId()) {
            case R.id.agree:
                // Consent is recorded before navigating, and finish comes last. If the box is
                // unchecked, the tap only disables the button, and checking the box re-enables it
                // through onCheckedChanged.
                if (agreeCheckBox.isChecked()) {
                    presenter = (ITrialPrivacyConfirmContract.ITrialPrivacyConfirmPresenter) this.mPresenter;
                    presenter.recordPrivacyTermsAction(true);
                    presenter.toTrialVersionActivity();
                    this.finish();
                } else {
                    LogUtils.i(logTag, "checkbox not checked");
                    agreeButton.setEnabled(false);
                }
                break;
            case R.id.disagree:
                presenter = (ITrialPrivacyConfirmContract.ITrialPrivacyConfirmPresenter) this.mPresenter;
                presenter.recordPrivacyTermsAction(false);
                this.finish();
                break;
            case R.id.disclaimer_notes:
                presenter = (ITrialPrivacyConfirmContract.ITrialPrivacyConfirmPresenter) this.mPresenter;
                // These type strings must match the document types the presenter recognizes;
                // "PRIVACY_TERMS" is also used by the disclaimer list fragment.
                presenter.showTrialDisclaimer("DISCLAIMER_NOTES_OVERSEAS");
                break;
            case R.id.privacy_terms:
                presenter = (ITrialPrivacyConfirmContract.ITrialPrivacyConfirmPresenter) this.mPresenter;
                presenter.showTrialDisclaimer("PRIVACY_TERMS");
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // The agree button is enabled exactly when the checkbox is checked.
        agreeButton.setEnabled(checked);
    }

    @Override
    public void onMovedToDisplay(int displayId, Configuration config) {
        LogUtils.v(logTag, "onMovedToDisplay displayId:" + displayId);
        // Orientation comes from the new display's configuration, so a move alone or an
        // orientation change alone re-applies the margin.
        adjustLogoMargin(displayId, config.orientation);
    }

    @Override
    public void startWork() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtils.d(logTag, "onConfigurationChanged");
        // Re-syncs the agree button with the checkbox so a configuration change cannot leave the
        // two out of step.
        agreeButton.setEnabled(agreeCheckBox.isChecked());

        // The id is read from the window manager's default display, so it reflects the display
        // this activity is currently on.
        int displayId = getWindowManager().getDefaultDisplay().getDisplayId();
        adjustLogoMargin(displayId, newConfig.orientation);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_trial_privacy_confirm;
    }

    @Override
    public Context getContext() {
        return this;
    }
}
