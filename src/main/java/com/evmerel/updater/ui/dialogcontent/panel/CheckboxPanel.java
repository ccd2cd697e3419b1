/*
 * Optional checkbox row for a dialog that reports each checked-state change to one registered
 * listener. onFinishInflate finds the row, box and tip text, forwards changes from the box to
 * mCheckboxChangedListener, adjusts spacing on isOcean platforms and tints the box under Material
 * You. The row is made visible only when setOnCheckboxChangedListener is called, which must happen
 * after inflation.
 */
package com.evmerel.updater.ui.dialogcontent.panel;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evmerel.updater.R;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.UiUtils;

public class CheckboxPanel extends RelativeLayout {
    private CheckBox mCheckbox;
    private TextView mCheckboxTips;
    private RelativeLayout mCheckboxLayout;
    private CheckboxChangedListener mCheckboxChangedListener;

    public CheckboxPanel(Context context) {
        this(context, null);
    }

    public CheckboxPanel(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public CheckboxPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, -1);
    }

    public CheckboxPanel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mCheckboxLayout = findViewById(R.id.checkbox_panel);
        mCheckbox = findViewById(R.id.check_box);
        mCheckboxTips = findViewById(R.id.check_box_tips);
        // The listener field is read on each change, so changes made before a listener is
        // registered are not reported; programmatic setChecked calls trigger it as well as taps.
        mCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mCheckboxChangedListener != null) {
                    mCheckboxChangedListener.onCheckChanged(isChecked);
                }
            }
        });
        adaptRom();
        if (UiUtils.isSupportMaterialYou()) {
            ColorStateList colorStateList = getResources().getColorStateList(R.color.checkbox_color_v31);
            mCheckbox.setButtonTintList(colorStateList);
        }
    }

    private void adaptRom() {
        // Layout params are edited in place with no requestLayout, which relies on this running
        // from onFinishInflate before the first layout pass; one side margin goes on the box's
        // start and the tips' end.
        if (APIVersionUtils.isOcean()) {
            int paddingSide = getResources().getDimensionPixelSize(R.dimen.dialog_content_margin_horizontal_rom13);
            RelativeLayout.LayoutParams checkBoxLayoutParams = (RelativeLayout.LayoutParams) mCheckbox.getLayoutParams();
            checkBoxLayoutParams.setMarginStart(paddingSide);
            RelativeLayout.LayoutParams tipsLayoutParams = (RelativeLayout.LayoutParams) mCheckboxTips.getLayoutParams();
            tipsLayoutParams.setMarginEnd(paddingSide);
            mCheckboxTips.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            UiUtils.setFontWeight(mCheckboxTips, 55);
        }
    }

    /**
     * Registering also reveals the row, and passing null shows it but reports nothing;
     * mCheckboxLayout is dereferenced unchecked, so call only after inflation.
     */
    public void setOnCheckboxChangedListener(CheckboxChangedListener listener) {
        mCheckboxLayout.setVisibility(VISIBLE);
        mCheckboxChangedListener = listener;
    }

    public interface CheckboxChangedListener {
        void onCheckChanged(boolean isChecked);
    }
}
