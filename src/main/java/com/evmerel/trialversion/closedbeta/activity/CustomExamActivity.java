/*
 * Abstract base for exam screens that adds four dialog references over CustomBaseActivity.
 * Subclasses build and show the dialogs; this class only holds them.
 */
package com.evmerel.trialversion.closedbeta.activity;

import android.app.AlertDialog;

import com.evmerel.mvp.base.BaseMVPPresenter;
import com.evmerel.mvp.base.CustomBaseActivity;

abstract public class CustomExamActivity<T extends BaseMVPPresenter> extends CustomBaseActivity<T> {

    protected AlertDialog finishedDialog; // 内测已结束弹窗
    protected AlertDialog netErrorDialog; // 网络错误弹窗
    protected AlertDialog submitFailedDialog; // 提交失败弹窗
    protected AlertDialog successDialog; // 提交成功弹窗

}
