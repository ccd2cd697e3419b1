/*
 * Shows a modal dialog with an indeterminate spinning progress bar and a message, both taken from
 * the progress_dialog layout. The views only exist after onCreate, so setMessage and
 * setProgressDrawable store their arguments in fields while the progress bar is still null.
 * onCreate then inflates the layout and replays those stored values, and after that both setters
 * write straight to the views.
 */
package com.evmerel.updater.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evmerel.updater.R;
import com.evmerel.updater.utils.UiUtils;

public class VerticalProgressDialog extends AlertDialog {
    private ProgressBar mProgress;
    private CharSequence mMessage;
    private TextView mMessageView;
    private Drawable mProgressDrawable;

    public VerticalProgressDialog(Context context) {
        super(context);
    }

    public VerticalProgressDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.progress_dialog, null);
        mProgress = (ProgressBar) view.findViewById(R.id.progress);
        mMessageView = (TextView) view.findViewById(R.id.message);
        mProgress.setIndeterminate(true);
        // The custom view must be attached before super.onCreate, which is where AlertDialog
        // installs its content.
        setView(view);
        if (null != mProgressDrawable) {
            setProgressDrawable(mProgressDrawable);
        }

        if (null != mMessage) {
            setMessage(mMessage);
        }
        // This runs after any stored progress drawable is applied and replaces only the
        // indeterminate animation, and only when the UiUtils flag is set.
        if (UiUtils.isSupportMaterialYou()) {
            mProgress.setIndeterminateDrawable(getContext().getDrawable(R.drawable.progress_bar_v31));
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Sets the current progress drawable
     *
     * @param d A {@link Drawable} instance. The new progress drawable to use
     */
    public void setProgressDrawable(Drawable d) {
        if (mProgress != null) {
            mProgress.setProgressDrawable(d);
        } else {
            mProgressDrawable = d;
        }
    }

    /**
     * Sets the message to be displayed in the progress dialog.
     *
     * @param message The message to be displayed in the progress dialog.
     */
    @Override
    public void setMessage(CharSequence message) {
        // The progress bar and the message view are assigned together in onCreate, so checking the
        // progress bar also tells whether the message view exists.
        if (mProgress != null) {
            mMessageView.setText(message);
        } else {
            mMessage = message;
        }
    }

}
