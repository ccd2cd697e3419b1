/*
 * Marker view interface that adds nothing to BaseView, used as a view type.
 */
package com.evmerel.trialversion.trialversion.contract;

import com.vivo.updaterbaseframe.mvp.BaseView;

public interface TrialView extends BaseView {

}
