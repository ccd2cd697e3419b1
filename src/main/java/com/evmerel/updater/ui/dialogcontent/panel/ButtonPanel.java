/*
 * Three-button bar for a dialog whose text colors, divider images and filled-button background are
 * chosen per platform in the constructor and applied once the layout is inflated. The constructor
 * picks resources from the isTier and isOverRom checks, then replaces the text color list when
 * Material You is supported. onFinishInflate looks up the child views, wires each button's click
 * to its own listener field and calls adaptForRom. Callers then use the setter overloads, which do
 * nothing until inflation has filled the view fields. adaptForNightInstallInduce restyles the bar
 * for a two-choice layout and dereferences the views directly, so it needs inflation first.
 */
package com.evmerel.updater.ui.dialogcontent.panel;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evmerel.updater.R;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.UiUtils;

public class ButtonPanel extends RelativeLayout {
    private Button mPositiveButton;
    private Button mNeutralButton;
    private Button mNegativeButton;
    private ImageView mDivideLine1;
    private ImageView mDivideLine2;
    private ImageView mDivideLine3;
    private ButtonClickInterface mPositiveListener;
    private ButtonClickInterface mNeutralListener;
    private ButtonClickInterface mNegativeListener;
    /**
     * Text colors shared by all three buttons; null when the platform is not tier and no isOverRom
     * branch matches, unless Material You replaces it.
     */
    private ColorStateList mButtonColorList;
    private int mDivideLineColorId;
    /**
     * Background drawable id, read only by the non-Material You branch of
     * adaptForNightInstallInduce.
     */
    private int mBgId;
    /**
     * Evaluated once per instance as a field initializer, which runs after super() and before the
     * constructor body, so the check at the end of the constructor already sees it.
     */
    private boolean isSupportMaterialYou = UiUtils.isSupportMaterialYou();

    public ButtonPanel(Context context) {
        this(context, null);
    }

    public ButtonPanel(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public ButtonPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, -1);
    }

    public ButtonPanel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Checks run in order 12.0f, 9.0f, 4.0f, so a platform passing several takes the first
        // listed; tier platforms take the same resources as the 4.0f branch.
        if (!APIVersionUtils.isTier()) {
            if (APIVersionUtils.isOverRom(12.0f)) {
                mBgId = R.drawable.install_button_bg_blue_selector_12;
                mButtonColorList = getResources().getColorStateList(R.color.selector_text_vivo_blue_12, null);
                mDivideLineColorId = R.color.divide_color_9;
            } else if (APIVersionUtils.isOverRom(9.0f)) {
                mBgId = R.drawable.install_button_bg_blue_selector_9;
                mButtonColorList = getResources().getColorStateList(R.color.selector_text_vivo_blue_9, null);
                mDivideLineColorId = R.color.divide_color_9;
            } else if (APIVersionUtils.isOverRom(4.0f)) {
                mBgId = R.drawable.install_button_bg_blue_selector;
                mButtonColorList = getResources().getColorStateList(R.color.selector_text_vivo_blue, null);
                mDivideLineColorId = R.color.divide_color_rom4;
            }
        } else {
            mBgId = R.drawable.install_button_bg_blue_selector;
            mButtonColorList = getResources().getColorStateList(R.color.selector_text_vivo_blue, null);
            mDivideLineColorId = R.color.divide_color_rom4;
        }
        // Replaces whatever the branches above chose, so on Material You the buttons use the
        // dialog primary color whatever the tier or version.
        if (isSupportMaterialYou) {
            int colorPrimary = getContext().getColor(R.color.dialog_colorPrimary);
            int pressedColor = UiUtils.getColorWithAlpha(0.2f, colorPrimary);
            // Order matters: ColorStateList returns the color of the first matching state set, and
            // the empty set matches every state, so it must come last; a pressed button gets the
            // primary color passed through getColorWithAlpha with 0.2f.
            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_pressed},
                    new int[]{}  // 默认状态
            };
            int[] colors = new int[]{
                    pressedColor, // 按下状态颜色
                    colorPrimary  // 默认状态颜色
            };
            mButtonColorList = new ColorStateList(states, colors);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // adaptForRom and adaptForNightInstallInduce dereference these fields unchecked, so the
        // inflated layout must contain all six ids.
        mDivideLine1 = findViewById(R.id.divide_line1);
        mDivideLine2 = findViewById(R.id.divide_line2);
        mDivideLine3 = findViewById(R.id.divide_line3);
        mPositiveButton = findViewById(R.id.positive_button);
        mNeutralButton = findViewById(R.id.neutral_button);
        mNegativeButton = findViewById(R.id.negative_button);
        // Each listener field is read when the tap happens, so a listener set after inflation
        // still applies and a null one makes the tap do nothing. Each button reports its own id,
        // so one ButtonClickInterface can serve all three and switch on the id.
        mPositiveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPositiveListener != null) {
                    mPositiveListener.onButtonClick(ButtonClickInterface.POSITIVE_BUTTON);
                }
            }
        });
        mNeutralButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mNeutralListener != null) {
                    mNeutralListener.onButtonClick(ButtonClickInterface.NEUTRAL_BUTTON);
                }
            }
        });
        mNegativeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mNegativeListener != null) {
                    mNegativeListener.onButtonClick(ButtonClickInterface.NEGATIVE_BUTTON);
                }
            }
        });
        adaptForRom();
    }

    private void adaptForRom() {
        // Non-tier only: the color list is applied if one was chosen, and the divider images are
        // set from mDivideLineColorId.
        if (!APIVersionUtils.isTier()) {
            if (mButtonColorList != null) {
                mPositiveButton.setTextColor(mButtonColorList);
                mNeutralButton.setTextColor(mButtonColorList);
                mNegativeButton.setTextColor(mButtonColorList);
            }
            mDivideLine1.setImageResource(mDivideLineColorId);
            mDivideLine2.setImageResource(mDivideLineColorId);
            mDivideLine3.setImageResource(mDivideLineColorId);
        }
        // Runs after the block above, so on Material You this list is what the buttons keep; it
        // also reaches tier platforms, which skip that block.
        if (isSupportMaterialYou) {
            mPositiveButton.setTextColor(mButtonColorList);
            mNeutralButton.setTextColor(mButtonColorList);
            mNegativeButton.setTextColor(mButtonColorList);
        }
    }

    /**
     * Relabels the positive and neutral buttons from string resources, hides all three dividers
     * and draws the positive button filled. Nothing here is null-checked, so it must be called
     * after onFinishInflate.
     */
    public void adaptForNightInstallInduce() {
        mPositiveButton.setText(R.string.install_at_night);
        mNeutralButton.setText(R.string.updater_install_now);
        mDivideLine1.setVisibility(INVISIBLE);
        mDivideLine2.setVisibility(INVISIBLE);
        mDivideLine3.setVisibility(INVISIBLE);
        if (isSupportMaterialYou) {
            int colorPrimary = getContext().getColor(R.color.dialog_colorPrimary);
            int colorOnPrimary = getContext().getColor(R.color.dialog_colorOnPrimary);
            float buttonRadius = getResources().getDimension(R.dimen.download_control_button_radius);
            // Rounded selector built from two drawables of the same radius, one in the primary
            // color and one in that color passed through getColorWithAlpha with 0.2f; the text
            // takes the on-primary color.
            StateListDrawable drawable = UiUtils.getSelector(
                    UiUtils.getDrawable(buttonRadius, colorPrimary, 0, 0),
                    UiUtils.getDrawable(buttonRadius,
                            UiUtils.getColorWithAlpha(0.2f, colorPrimary), 0, 0)
            );
            mPositiveButton.setTextColor(colorOnPrimary);
            mPositiveButton.setBackground(drawable);
        } else {
            // Without Material You the button gets white text on the mBgId drawable chosen in the
            // constructor.
            mPositiveButton.setTextColor(getContext().getColor(android.R.color.white));
            mPositiveButton.setBackground(getResources().getDrawable(mBgId, null));
        }
    }

    /**
     * Text only: visibility, listener and divider stay as they were, and the call is dropped
     * before inflation.
     */
    public void setPositiveButton(String text) {
        if (mPositiveButton != null) {
            mPositiveButton.setText(text);
        }
    }

    /**
     * Reveals the button and replaces any earlier listener; its divider is shown only on non-tier
     * platforms. Before inflation the whole call is dropped, so nothing is kept for later.
     */
    public void setPositiveButton(String text, ButtonClickInterface listener) {
        if (mPositiveButton != null) {
            mPositiveButton.setText(text);
            mPositiveButton.setVisibility(VISIBLE);
            mPositiveListener = listener;
            if (!APIVersionUtils.isTier()) {
                mDivideLine1.setVisibility(VISIBLE);
            }
        }
    }

    public void setNeutralButton(String text) {
        if (mNeutralButton != null) {
            mNeutralButton.setText(text);
        }
    }

    /**
     * Same pattern as the positive overload, revealing mDivideLine2 instead.
     */
    public void setNeutralButton(String text, ButtonClickInterface listener) {
        if (mNeutralButton != null) {
            mNeutralButton.setText(text);
            mNeutralButton.setVisibility(VISIBLE);
            mNeutralListener = listener;
            if (!APIVersionUtils.isTier()) {
                mDivideLine2.setVisibility(VISIBLE);
            }
        }
    }

    public void setNegativeButton(String text) {
        if (mNegativeButton != null) {
            mNegativeButton.setText(text);
        }
    }

    /**
     * Same pattern as the positive overload, revealing mDivideLine3 instead.
     */
    public void setNegativeButton(String text, ButtonClickInterface listener) {
        if (mNegativeButton != null) {
            mNegativeButton.setText(text);
            mNegativeButton.setVisibility(VISIBLE);
            mNegativeListener = listener;
            if (!APIVersionUtils.isTier()) {
                mDivideLine3.setVisibility(VISIBLE);
            }
        }
    }
}
