/*
 * Runs the check-for-update screen. First it builds a checking layout that holds a wallpaper image
 * or a short video and the product name. When callers push update data through the UpdateView
 * callbacks, it inflates an info layout on demand and plays a chained intro animation. In that
 * animation the wallpaper shrinks into two rect images that frame the version details.
 * fitFoldableScreen picks dimensions for long, large, foldable and pad-style screens: it runs once
 * before the info layout exists and again right after it is inflated. onAttach must run first,
 * since almost every method reaches resources, dialogs and finishing through mActivity.
 */
package com.evmerel.updater.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.PathInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.evmerel.updater.R;
import com.evmerel.updater.RegionUtils;
import com.evmerel.updater.cota.CotaView;
import com.evmerel.updater.smartinstall.SmartInstallUtils;
import com.evmerel.updater.rx.event.ClickEvent;
import com.evmerel.updater.ui.UpdateActivity;
import com.evmerel.updater.ui.UpdateView;
import com.evmerel.updater.ui.basefragment.BaseFragment;
import com.evmerel.updater.ui.widget.CheckIndicatorView;
import com.evmerel.updater.ui.widget.CoolTextView;
import com.evmerel.updater.ui.widget.DownloadControllerView;
import com.evmerel.updater.ui.widget.DownloadIndicatorView;
import com.evmerel.updater.ui.widget.LogView;
import com.evmerel.updater.ui.widget.RectView13;
import com.evmerel.updater.utils.APIVersionUtils;
import com.evmerel.updater.utils.CommonUtils;
import com.evmerel.updater.utils.ConstantsUtils;
import com.evmerel.updater.utils.JumpUtils;
import com.evmerel.updater.utils.LogUtils;
import com.evmerel.updater.utils.StringUtils;
import com.evmerel.updater.utils.UiUtils;
import com.evmerel.updater.utils.VersionUtils;
import com.vivo.playersdk.common.Constants;
import com.vivo.playersdk.common.PlaySDKConfig;
import com.vivo.playersdk.model.PlayerParams;
import com.vivo.playersdk.player.UnitedPlayer;
import com.vivo.playersdk.player.base.IPlayerListener;
import com.vivo.playersdk.ui.VivoPlayerView;
import com.vivo.updaterbaseframe.rx.RxBus;

import java.io.File;
import java.util.Map;

/**
 * Implements the UpdateView callbacks by changing its own views, and forwards clicks as bus
 * events. Most data callbacks call initInfoLayout first, so whichever of them arrives first
 * inflates the info layout and starts the intro animation.
 */
public class UpdateFragment13 extends BaseFragment implements View.OnClickListener, UpdateView {

    private static final String TAG = "Updater/UpdateFragment13";

    private static String FROM_PARAM = "from_param_key";

    /**
     * Created in onCreate, so it posts to the looper of the thread that created the fragment. Its
     * only use is the delayed log view teardown in changeToNoVersion.
     */
    protected Handler mHandler;

    /**
     * Set in onAttach by casting the context, so attaching to anything but an UpdateActivity
     * throws ClassCastException. It stays null until then, and getContext returns it.
     */
    private UpdateActivity mActivity;

    private ViewGroup mRoot;

    private ScrollView mCheckingLayout;

    private RelativeLayout mWallPaperParentLayout;
    private RelativeLayout mWallPaperLayout;

    private RectView13 mRectView;
    private RelativeLayout mRectLayout;
    private ImageView mLeftRect;
    private ImageView mRightRect;

    private TextView mAlreadyNewest;
    private TextView mExplore;
    private CheckIndicatorView mCheckIndicatorView;
    private CoolTextView mCurrentVersionTextView;
    private CotaView mCotaView;
    private ImageView mOriginDesign;
    private ImageView mOriginAliasLogo;
    private ImageView mWallPaper;
    private UnitedPlayer mPlayer;
    private VivoPlayerView mVideoView;
    /**
     * Counts onTrackChanged events across every listener attached to the player. Once the count
     * passes MAX_PLAY_COUNT, the video is paused for good.
     */
    private long mPlayCount = 0;
    private final long MAX_PLAY_COUNT = 1;
    /**
     * Set when playback completes or the track-change cap is hit. From then on onResume no longer
     * restarts the player.
     */
    private boolean mPlayFinished = false;

    private RelativeLayout mInfoLayout;

    private RelativeLayout mVersionInfoLayout;

    private TextView mOsAliasTop;
    private TextView mOsAliasBottom;

    private TextView mVersionSize;
    /**
     * Pixel width of the size text, measured when the red-line animation starts. That animation
     * uses this number directly as the line's final scaleX.
     */
    private float mVersionSizeTextWidth = 0f;

    private TextView mNewTitle;

    private ImageView mRedLine;
    /**
     * Tint for both rect images, the red line and the new-title background, and the final colour
     * handed to mRectView. recordCrossVersion replaces this default, but the colour is applied
     * only while initInfoLayout inflates the info layout, so a later change has no effect.
     */
    private int mStyleColor = -43418;

    private CheckIndicatorView mLoadingLogView;
    private LogView mLogView;

    private ImageView mDivideLine;

    private DownloadControllerView mDownloadControllerView;

    /**
     * Alias text from recordCrossVersion. When the info layout is inflated it is split at its
     * first space into the top and bottom alias lines.
     */
    private String mCrossVersion;
    /**
     * Stored by recordOSVersion; the only reader is the log line in initInfoLayoutViewState.
     */
    private String mOsVersionAliasText;

    /**
     * Cached once in initView. It selects the pad file names for wallpaper and video, and the pad
     * dimensions in the layout and animation code.
     */
    private boolean mIsPadOcean;
    /**
     * Playback position saved in onPause. onResume seeks back to it only when it is greater than
     * 0.
     */
    private long mPosition;
    /**
     * Product-name width measured once, while the field is still 0. Every later call to
     * adaptProductMarketNameUI, such as those from fitFoldableScreen on foldables, reuses that
     * first measurement.
     */
    private float mMarketWidth;

    /**
     * Returns a fragment with an empty argument bundle; nothing in this class reads the arguments
     * back.
     */
    public static UpdateFragment13 newInstance() {
        LogUtils.i(TAG, "newInstance");

        Bundle args = new Bundle();

        UpdateFragment13 fragment = new UpdateFragment13();
        fragment.setArguments(args );

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        LogUtils.i(TAG, "onAttach");

        mActivity = (UpdateActivity)context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.i(TAG, "onCreate");

        mHandler = new Handler();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogUtils.i(TAG, "onCreateView");

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.main_fragment_13, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        LogUtils.i(TAG, "onViewCreated");
        // The checking layout, cota view and first screen fit are built before super.onViewCreated
        // is called.
        initView(view);
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * The order matters. The checking layout must exist before resetCotaView and fitFoldableScreen
     * look up its views. The info layout is not inflated yet, so this fit only adjusts the
     * wallpaper and cota parts and leaves the done flag unset for the later fit from
     * initInfoLayout.
     */
    private void initView(View view) {
        mRoot = (ViewGroup) view;
        mIsPadOcean = APIVersionUtils.isPadOcean();
        initCheckingLayout(mRoot);
        resetCotaView();
        initLayoutParams();
        if (APIVersionUtils.isFoldable() || mIsPadOcean) {
            fitFoldableScreen(safeGetResources().getConfiguration());
        }
    }

    /**
     * Inflates the checking stub only once. A ViewStub replaces itself in the hierarchy when
     * inflated, so a second lookup would find nothing; the null check on mCheckingLayout makes
     * repeat calls return at once.
     */
    private void initCheckingLayout(ViewGroup root) {
        if (mCheckingLayout != null) {
            return;
        }

        ViewStub stub = root.findViewById(R.id.checking_layout);
        mCheckingLayout = (ScrollView) stub.inflate();
        // Passes the vertical scroll offset to the activity so it can update its title bar while
        // this layout scrolls. The log view's scroll listener does the same later.
        mCheckingLayout.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View view, int x, int y, int oldX, int oldY) {
                mActivity.refreshTitleView(y);
            }
        });

        mWallPaperParentLayout = (RelativeLayout) mCheckingLayout.findViewById(R.id.wallpaper_layout_parent);
        RelativeLayout.LayoutParams wallpaperParentParams = (RelativeLayout.LayoutParams) mWallPaperParentLayout.getLayoutParams();
        // Initial top margin for the wallpaper block; fitFoldableScreen may replace it for long,
        // large or pad screens.
        wallpaperParentParams.topMargin = getDimensById(R.dimen.wallpaper_layout_margin_top_rom13);
        mWallPaperLayout = (RelativeLayout) mCheckingLayout.findViewById(R.id.wallpaper_layout);

        mRectView = (RectView13) mCheckingLayout.findViewById(R.id.rect_view);
        mExplore = (TextView) mCheckingLayout.findViewById(R.id.explore);
        mCheckIndicatorView = (CheckIndicatorView) mCheckingLayout.findViewById(R.id.check_indicator_view);
        mAlreadyNewest = (TextView) mCheckingLayout.findViewById(R.id.already_newest);
        mCurrentVersionTextView = (CoolTextView) mCheckingLayout.findViewById(R.id.current_version_text_view);
        mOriginDesign = (ImageView) mCheckingLayout.findViewById(R.id.origin_design);
        mOriginAliasLogo = (ImageView) mCheckingLayout.findViewById(R.id.ic_alias_ocean);
        UiUtils.setNightMode(mOriginAliasLogo, 0);
        UiUtils.setNightMode(mRectView, 0);
        // Needs mCheckingLayout and mWallPaperParentLayout already set: it looks up the name view
        // in the former and sets the latter's content description.
        adaptProductMarketNameUI();
        mExplore.setOnClickListener(this);
        mCurrentVersionTextView.setOnClickListener(this);

        mWallPaper = (ImageView) mCheckingLayout.findViewById(R.id.wallpaper);
        if (APIVersionUtils.isFoldable()) {
            mWallPaper.setBackground(null);
        }

        // Font weights are set first, then the wallpaper, which also starts the video when a video
        // file is found.
        initCheckingLayoutViewState();
        initWallpaper();
    }

    /**
     * Builds the product-name line. It strips brand words from the market name, spans the text per
     * character, then scales the text size, brand icon bounds and icon padding by one shared
     * factor so that name plus icon fit a maximum width. Worked case: name width 600px, icon 100px
     * and margin 20px sum to 720px; with a 540px limit the factor is 0.75, so the icon, padding
     * and text size all shrink to three quarters.
     */
    private void adaptProductMarketNameUI() {
        LogUtils.i(TAG, "<adaptProductMarketNameUI>");
        boolean isForest = APIVersionUtils.isForest();
        String market = VersionUtils.getMarketName();
        boolean showMark = true;
        boolean isIqoo = VersionUtils.isIqoo();
        boolean isNex = VersionUtils.isNex();
        // On the two sub-brands the brand is drawn as an icon, so showMark turns off and the main
        // brand word is removed from the text as well.
        if (isIqoo || isNex) {
            showMark = false;
        }
        // Both sub-brand words are removed on every device, and trim drops the spaces this leaves
        // at either end.
        String model = market.replace("iQOO", "").replace("NEX", "").trim();
        // The main brand word is also removed when the setting read by showVivoMarketName turns it
        // off, even on devices that keep showMark.
        if (!showMark || !VersionUtils.showVivoMarketName(mActivity.getApplicationContext())) {
            model = model.replace("vivo", "").trim();
        }

        TextView marketTv = (TextView) mCheckingLayout.findViewById(R.id.product_market_name);
        SpannableString spannableModel = getProductMarketName(model, showMark);
        marketTv.setText(spannableModel);
        marketTv.setTypeface(UiUtils.getHanYiTypeface(65, 0));
        // Measured with the weight-65 typeface set just above and before any scaled size is
        // applied. Because it is taken only once, the cached width stays the unscaled one across
        // reruns.
        if (mMarketWidth == 0) {
            mMarketWidth = marketTv.getPaint().measureText(spannableModel.toString());
        }
        // Forest builds switch to a tinted colour, a heavier typeface and their own margins around
        // the name.
        if (isForest) {
            marketTv.setTextColor(getResources().getColor(R.color.rect_view_origin_color_forest));
            marketTv.setTypeface(UiUtils.getHanYiTypeface(75, 0));
            RelativeLayout.LayoutParams marketTvParams = (RelativeLayout.LayoutParams) marketTv.getLayoutParams();
            marketTvParams.setMargins(getDimensById(R.dimen.product_market_margin_left_rom13),
                    0,
                    getDimensById(R.dimen.product_market_margin_right_rom13),
                    getDimensById(R.dimen.product_market_margin_bottom_rom13_5));
        }

        float brandWidth = 0;
        // Both icon widths come from fixed dimensions. The value only counts toward the total when
        // one of the two sub-brands applies.
        brandWidth = (float) safeGetResources().getDimension(isNex ? R.dimen.brand_nex_rom13_width : R.dimen.brand_iqoo_rom13_width);
        int brandMargin = safeGetResources().getDimensionPixelSize(R.dimen.brand_model_margin);
        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
        float aspectRatio = screenHeight / screenWidth;
        boolean isEmbedded = UiUtils.isActivityEmbedded(mActivity);
        int orientation = getResources().getConfiguration().orientation;
        // The embedded-land case needs all three conditions: the activity is embedded, portrait is
        // reported and the height-to-width ratio is below 2. In that case the land maximum width
        // is used.
        boolean isActivityEmbeddedLand = isEmbedded && aspectRatio < 2.0f && orientation == Configuration.ORIENTATION_PORTRAIT;
        float maxWidth = (float) safeGetResources().getDimension(isActivityEmbeddedLand ? R.dimen.product_market_layout_max_width_land : R.dimen.product_market_layout_max_width);
        float sumWidth = mMarketWidth + (isIqoo || isNex ? brandMargin + brandWidth : 0);
        // Capped at 1, so short names are never enlarged. With an empty name and no icon, maxWidth
        // divided by 0 gives positive infinity, and the min still yields 1.
        float scale = Math.min(1.0f, maxWidth / sumWidth);
        LogUtils.i(TAG,
                "width:" + mMarketWidth + "   maxWidth:" + maxWidth + "  scale:" + scale + ",textSize:" + marketTv.getTextSize());

        // Reads the plain text back from the view. The sub-brand word is put back in front only
        // for the spoken description at the end.
        String newModel = marketTv.getText().toString();
        if (isIqoo) {
            Drawable drawable = (Drawable) safeGetResources().getDrawable(R.drawable.ic_brand_iqoo_rom13, null);
            if (isForest) {
                drawable = (Drawable) safeGetResources().getDrawable(R.drawable.ic_brand_iqoo_rom_13_5, null);
                DrawableCompat.setTint(drawable, getResources().getColor(R.color.rect_view_origin_color_forest));
            }
            // The bounds must be set by hand, because setCompoundDrawables uses the drawable's
            // current bounds instead of its intrinsic size. The scaled minimum width and height
            // keep the icon in proportion with the text.
            drawable.setBounds(0, 0, (int) (drawable.getMinimumWidth() * scale), (int) (drawable.getMinimumHeight() * scale));
            marketTv.setCompoundDrawablePadding((int) (brandMargin * scale));
            marketTv.setCompoundDrawables(drawable, null, null, null);
            newModel = "iQOO " + newModel;
        } else if (isNex) {
            Drawable drawable = (Drawable) safeGetResources().getDrawable(R.drawable.ic_brand_nex_rom13, null);
            if (isForest) {
                drawable = (Drawable) safeGetResources().getDrawable(R.drawable.ic_brand_nex_rom_13_5, null);
                DrawableCompat.setTint(drawable, getResources().getColor(R.color.rect_view_origin_color_forest));
            }
            drawable.setBounds(0, 0, (int) (drawable.getMinimumWidth() * scale), (int) (drawable.getMinimumHeight() * scale));
            marketTv.setCompoundDrawablePadding((int) (brandMargin * scale));
            marketTv.setCompoundDrawables(drawable, null, null, null);
            newModel = "NEX " + newModel;
        }

        // The Forest size set below replaces this value instead of compounding it; both use the
        // same scale factor.
        marketTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) getDimensById(R.dimen.model_text_size_rom13) * scale);
        if (isForest) {
            marketTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) getDimensById(R.dimen.model_text_size_rom13_5) * scale);
        }
        UiUtils.setNightMode(marketTv, 0);
        // The spoken description combines the model text, with any sub-brand prefix restored, and
        // the OS alias.
        mWallPaperParentLayout.setContentDescription(StringUtils.getResFormatString(getContext(), R.string.tb_model_rom, newModel, VersionUtils.getOsAlias()));
    }


    /**
     * 根据所含中英文不同，设置字体
     *
     * @param mString 原始字符串
     */
    private SpannableString getProductMarketName(String mString, boolean isVivo) {
        // Adds one span per character. Space characters get a fixed 12dp size, characters that
        // StringUtils classes as Chinese get the weight-55 typeface, and all others get weight 65.
        // For example, a name of two Latin letters, a space and a digit gets weight 65, 65, the
        // 12dp size, then 65.
        SpannableString mSpan = new SpannableString(mString);
        for (int i = 0; i < mString.length(); i++) {
            char current = mString.charAt(i);
            // isSpaceChar tests for Unicode space separators, so non-breaking and other wide
            // spaces also get the small size.
            if (Character.isSpaceChar(current)) {
                mSpan.setSpan(new AbsoluteSizeSpan(12, true), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (StringUtils.isChineseChar(current)) {
                mSpan.setSpan(new TypefaceSpan(UiUtils.getHanYiTypeface(55, 0)), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                mSpan.setSpan(new TypefaceSpan(UiUtils.getHanYiTypeface(65, 0)), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return mSpan;
    }

    private void initCheckingLayoutViewState() {
        UiUtils.setFontWeight(mExplore, 70);
        UiUtils.setFontWeight(mAlreadyNewest, 80);
    }

    /**
     * Finds the image folder in three steps. First a customize subfolder under the model folder,
     * if a name is set and the folder exists. Otherwise the model folder, if it exists as a
     * directory. Otherwise the base folder. The flag file switches the image to webp and lets a
     * loaded image hide the logo views. The same folder is then handed to initVideoView.
     */
    private void initWallpaper() {
        File flagFile = new File("system/media/updater/logo_inside_flag");
        boolean logoInside = flagFile.exists();
        String imagePath;
        File customizeFiles;
        File modelNameFiles;
        String modelPath = "system/media/updater/";
        modelPath = modelPath + VersionUtils.getModelRo();
        String customizePath = modelPath + "/" + VersionUtils.getThemdCustomize();
        customizeFiles = new File(customizePath);
        modelNameFiles = new File(modelPath);
        // An empty customize value skips the subfolder test outright; a subfolder that is missing
        // or is a plain file also falls through to the model-folder check.
        if (TextUtils.isEmpty(VersionUtils.getThemdCustomize()) || (!customizeFiles.exists()) || (!customizeFiles.isDirectory())) {
            if (!modelNameFiles.exists() || !modelNameFiles.isDirectory()) {
                modelPath = "system/media/updater";
            }
        } else {
            modelPath = customizePath;
        }

        imagePath = modelPath + "/ocean.png";
        if (logoInside) {
            imagePath = modelPath + "/ocean.webp";
        }
        // On pads the file name encodes fullscreen and orientation. For example, outside break
        // mode in landscape the name is ocean_full_land.webp; break mode in portrait, not
        // embedded-land, gives ocean_port.webp.
        if (mIsPadOcean) {
            int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
            int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
            int orientation = mActivity.getResources().getConfiguration().orientation;
            float aspectRatio = screenHeight / screenWidth;
            boolean isActivityEmbeddedLand = UiUtils.isActivityEmbedded(mActivity) && aspectRatio < 2.0f && orientation == Configuration.ORIENTATION_PORTRAIT;
            boolean isFull = UiUtils.isBreakMode(mActivity) ? false : true;
            imagePath = modelPath + "/ocean_" +
                    (isFull ? "full_" : "") +
                    ((orientation == Configuration.ORIENTATION_PORTRAIT && !isActivityEmbeddedLand) ? "port.webp" : "land.webp");
        }

        File wallpaperFile = new File(imagePath);
        // If the file is missing, the image view keeps whatever the layout gave it, and the logos
        // stay visible.
        if (wallpaperFile.exists()) {
            mWallPaper.setImageBitmap(BitmapFactory.decodeFile(imagePath));
            if (logoInside) {
                invisibleLogoView();
            }
        }

        LogUtils.i(TAG, "initWallpaper " + " logoInside:" + logoInside + "  imgPath:" + imagePath);
        // Runs whether or not an image was found; the video checks its own file under the same
        // folder.
        initVideoView(modelPath, logoInside);
    }

    /**
     * Hides both logo images. The null checks cover calls from player callbacks that can arrive at
     * any time after setup.
     */
    private void invisibleLogoView() {
        if (mOriginDesign != null) {
            mOriginDesign.setVisibility(View.GONE);
        }
        if (mOriginAliasLogo != null) {
            mOriginAliasLogo.setVisibility(View.GONE);
        }
    }

    /**
     * Plays ocean.mp4 from the given folder once, or on pads a file named with the same
     * full/orientation rule as the image. The player is created once and reused by later calls,
     * for example forced pad fits; each call attaches one more listener and opens the clip again.
     * If the file or the video view is missing, the video view is removed so only the still image
     * remains.
     */
    private void initVideoView(String modelPath, boolean logoInside) {
        mVideoView = mCheckingLayout.findViewById(R.id.live_wallpaper);
        String path = modelPath + "/ocean.mp4";
        if (mIsPadOcean) {
            int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
            int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
            int orientation = mActivity.getResources().getConfiguration().orientation;
            float aspectRatio = screenHeight / screenWidth;
            boolean isActivityEmbeddedLand = UiUtils.isActivityEmbedded(mActivity) && aspectRatio < 2.0f && orientation == Configuration.ORIENTATION_PORTRAIT;
            boolean isFull = UiUtils.isBreakMode(mActivity) ? false : true;
            path = modelPath + "/ocean_" +
                    (isFull ? "full_" : "") +
                    ((orientation == Configuration.ORIENTATION_PORTRAIT && !isActivityEmbeddedLand) ? "port.mp4" : "land.mp4");
        }
        LogUtils.i(TAG, "initWallpaper " + " logoInside:" + logoInside + "  path:" + path);
        File videoFile = new File(path);
        if (videoFile.exists() && mVideoView != null) {
            if (mPlayer == null) {
                // SDK setup runs only when a new player is built, right before the EXO player type
                // is created and bound to the view.
                PlaySDKConfig.getInstance().init(getContext());// 初始化
                mPlayer = new UnitedPlayer(getContext(), Constants.PlayerType.EXO_PLAYER);
                mVideoView.setPlayer(mPlayer);
            }

            PlayerParams params = new PlayerParams(path);
            mPlayer.addPlayListener(new IPlayerListener() {

                // Kept per listener. Once an error arrives, a later BEGIN_PLAY no longer hides the
                // logos.
                private boolean error = false;

                @Override
                public void onReleased() {
                    LogUtils.i(TAG, "onReleased:");
                    // A released player drops the video view and both references through
                    // destroyVideoView.
                    destroyVideoView();
                }

                @Override
                public void onCmd(Constants.PlayCMD playCMD) {
                    LogUtils.i(TAG, "onCmd:" + playCMD.toString());
                }

                @Override
                public void onBufferingUpdate(int percent) {
                    LogUtils.i(TAG, "onBufferingUpdate:" + percent);
                }

                @Override
                public void onError(int errorCode, String s, Map<String, Object> map) {
                    LogUtils.i(TAG, "onError:s:" + s);
                    destroyVideoView();
                    error = true;
                }

                @Override
                public void onStateChanged(Constants.PlayerState playerState) {
                    LogUtils.i(TAG, "onStateChanged playerState:" + playerState);
                    // Completion only sets the finished flag, so onResume will not start the clip
                    // again.
                    if (playerState == Constants.PlayerState.PLAYBACK_COMPLETED) {
                        LogUtils.i(TAG, "onCompletion:" + mPlayCount);
                        if (mPlayer != null && !mPlayFinished) {
                            mPlayFinished = true;
                        }
                    } else if (playerState == Constants.PlayerState.BEGIN_PLAY) {
                        // The logos are hidden only for the flag-file layout, and only when the
                        // video really begins without an earlier error; otherwise the still
                        // image's logos stay.
                        if (!error && logoInside) {
                            invisibleLogoView();
                        }
                    }
                }

                @Override
                public void onVideoSizeChanged(int width, int height) {
                    LogUtils.i(TAG, "onVideoSizeChanged:" + width + "  " + height);
                }

                @Override
                public void onTrackChanged(int index) {
                    // With MAX_PLAY_COUNT at 1, the first track change leaves playback alone. The
                    // second turns looping off, pauses the player and marks playback finished.
                    mPlayCount++;
                    LogUtils.i(TAG, "onTrackChanged:" + mPlayCount);
                    if (mPlayer != null && !mPlayFinished && mPlayCount > MAX_PLAY_COUNT) {
                        mPlayFinished = true;
                        mPlayer.setLooping(false);
                        mPlayer.pause();
                        LogUtils.i(TAG, "stop:" + mPlayCount);
                    }
                }

                @Override
                public void onBufferingSpeedUpdate(long speed) {
                    LogUtils.i(TAG, "onBufferingSpeedUpdate:" + speed);
                }
            });
            // The listener is attached before openPlay, so state changes from opening the clip,
            // such as BEGIN_PLAY, reach it.
            mPlayer.openPlay(params);
            mPlayer.setLooping(false);

        } else {
            // Without a playable file or view, the video view is detached from the wallpaper
            // layout and the player, if any, is released.
            destroyVideoView();
        }
    }

    /**
     * Inflates the info layout on the first callback that needs it, fits it to the screen and
     * starts the intro animation. The null check on mInfoLayout makes later calls no-ops, and a
     * stub that cannot be found returns without inflating. Values from recordCrossVersion are
     * applied here once; later calls to it are not re-applied.
     */
    private void initInfoLayout(ViewGroup root) {
        if (mInfoLayout != null) {
            return;
        }

        ViewStub stub = root.findViewById(R.id.info_layout);
        if (stub == null) {
            return;
        }
        mInfoLayout = (RelativeLayout) stub.inflate();

        mVersionInfoLayout = (RelativeLayout) mInfoLayout.findViewById(R.id.version_info_layout);

        mRectLayout = (RelativeLayout) mInfoLayout.findViewById(R.id.rect_layout);
        mLeftRect = (ImageView) mInfoLayout.findViewById(R.id.left_rect);
        mRightRect = (ImageView) mInfoLayout.findViewById(R.id.right_rect);

        mOsAliasTop = (TextView) mInfoLayout.findViewById(R.id.os_alias_top);
        mOsAliasBottom = (TextView) mInfoLayout.findViewById(R.id.os_alias_bottom);
        // Pads start with a fixed bottom alias line; the cross-version split below can still
        // replace or hide it.
        if (mIsPadOcean) {
            mOsAliasBottom.setText("HD");
        }
        mVersionSize = (TextView) mInfoLayout.findViewById(R.id.version_size);

        mRedLine = (ImageView) mInfoLayout.findViewById(R.id.red_line);

        mLoadingLogView = mInfoLayout.findViewById(R.id.loading_log_view);
        // Starts hidden. The end handler of the log view animation and the log load callbacks set
        // its status later.
        mLoadingLogView.setVisibility(View.GONE);

        mLogView = (LogView) mInfoLayout.findViewById(R.id.log_view);

        mDivideLine = (ImageView) mInfoLayout.findViewById(R.id.divide_line);

        mDownloadControllerView = (DownloadControllerView) mInfoLayout.findViewById(R.id.download_controller_view);

        mNewTitle = (TextView) mInfoLayout.findViewById(R.id.new_title);
        UiUtils.setNightMode(mNewTitle, 0);

        // Splits at the first space. "Abc 4" gives top "Abc" and bottom "4"; "Abc " keeps top
        // "Abc" and hides the bottom; "Abc" with no space puts everything on top and hides the
        // bottom. A leading space, index 0, matches neither branch and leaves both lines as the
        // layout had them.
        if (CommonUtils.isOsUp(mCrossVersion)) {
            int index = mCrossVersion.indexOf(" ");
            if (index > 0) {
                mOsAliasTop.setText(mCrossVersion.substring(0, index));
                if (mCrossVersion != null && mCrossVersion.length() > index + 1) {
                    mOsAliasBottom.setText(mCrossVersion.substring(index + 1));
                } else if (mCrossVersion != null && mCrossVersion.length() == index + 1) {
                    mOsAliasBottom.setVisibility(View.GONE);
                }
            } else if (index < 0) {
                mOsAliasTop.setText(mCrossVersion);
                mOsAliasBottom.setVisibility(View.GONE);
            }

            // All three images and the title are tinted with mStyleColor. The rect view gets it as
            // its final colour, so the colours change only when a cross-version was recorded
            // first.
            Drawable oceanRectBg = ContextCompat.getDrawable(mActivity, R.color.vivo_red_13);
            Drawable leftRectBg = ContextCompat.getDrawable(mActivity, R.drawable.ic_left_rect);
            Drawable rightRectBg = ContextCompat.getDrawable(mActivity, R.drawable.ic_right_rect);
            UiUtils.tintView(mLeftRect, leftRectBg, mStyleColor, true);
            UiUtils.tintView(mRightRect, rightRectBg, mStyleColor, true);
            UiUtils.tintView(mRedLine, oceanRectBg, mStyleColor, true);
            mNewTitle.setBackgroundColor(mStyleColor);
            mRectView.setFinalColor(mStyleColor);
        }

        // Forest builds replace both alias lines with one fixed, per-character weighted alias,
        // then move the title and size text to match it.
        if (APIVersionUtils.isForest()) {
            // OriginOS 3
            if (mOsAliasBottom != null && mOsAliasTop != null) {
                mOsAliasBottom.setVisibility(View.GONE);
                SpannableString osAlias = getOSAliasText();
                mOsAliasTop.setText(osAlias);
                RelativeLayout.LayoutParams osAliasTopParams = (RelativeLayout.LayoutParams) mOsAliasTop.getLayoutParams();
                osAliasTopParams.height = getDimensById(R.dimen.os_alias_height_rom13_5);
                osAliasTopParams.setMargins(getDimensById(R.dimen.title_flag_margin_left_rom13_5),
                        getDimensById(R.dimen.os_alias_margin_top_rom13),
                        0,
                        0);
            }
            if (mNewTitle != null) {
                RelativeLayout.LayoutParams newTitleParams = (RelativeLayout.LayoutParams) mNewTitle.getLayoutParams();
                newTitleParams.setMargins(getDimensById(R.dimen.title_flag_margin_left_rom13_5), getDimensById(R.dimen.title_flag_margin_top_rom13_5), 0, 0);
            }
            if (mVersionSize != null) {
                RelativeLayout.LayoutParams mVersionSizeParams = (RelativeLayout.LayoutParams) mVersionSize.getLayoutParams();
                mVersionSizeParams.topMargin = getDimensById(R.dimen.os_alias_margin_bottom_rom13_5);
                // The size text is anchored below the top alias line, since the bottom line was
                // hidden above.
                mVersionSizeParams.addRule(RelativeLayout.BELOW, R.id.os_alias_top);
            }
        }

        // 适配field屏幕
        initLayoutParams();
        // This second fit runs with mVersionInfoLayout set. It adjusts the info-part views and
        // sets the done flag, which the earlier call from initView could not do.
        if (APIVersionUtils.isFoldable() || mIsPadOcean) {
            fitFoldableScreen(safeGetResources().getConfiguration());
        }

        // Starts the intro animation, so every layout change above must already be applied. The
        // scroll listener is attached after the animation is started.
        initInfoLayoutViewState();
        // Scrolling the log moves the version block, the rect layout and a visible cota view up by
        // the same offset, and updates the activity title. The comparison skips redundant work
        // when the offset is unchanged.
        mLogView.setLogViewScrollListener(new LogView.LogViewScrollListener() {
            @Override
            public void onScroll(int y) {
                if (-(int) mVersionInfoLayout.getTranslationY() != y) {
                    mVersionInfoLayout.setTranslationY(-y);
                    mRectLayout.setTranslationY(-y);
                    if (mCotaView != null && mCotaView.getVisibility() == View.VISIBLE) {
                        mCotaView.setTranslationY(-y);
                    }
                    mActivity.refreshTitleView(y);
                }
            }
        });
    }

    /**
     * Weights are set per index over the fixed ten-character string: indices 6 to 8 get weight 40
     * and all others weight 90. The loop bound has to match the string length, since setSpan past
     * the end throws IndexOutOfBoundsException.
     */
    private SpannableString getOSAliasText() {
        String osVersion = "OriginOS 3";
        SpannableString mSpan = new SpannableString(osVersion);
        for (int i = 0; i < 10; i++) {
            if (i >= 6 && i != 9) {
                mSpan.setSpan(new TypefaceSpan(UiUtils.getHanYiTypeface(40, 0)), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                mSpan.setSpan(new TypefaceSpan(UiUtils.getHanYiTypeface(90, 0)), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return mSpan;
    }


    /**
     * Scrolls the log back to its top. Before the info layout is inflated, mLogView is null and
     * this does nothing.
     */
    public void toTop() {
        if (mLogView != null) {
            mLogView.toTop();
        }
    }

    /**
     * Besides setting font weights, picks the wallpaper, version-block and margin sizes for the
     * device class and starts the intro. The wallpaper shrinks and fades toward rect size while
     * two rect images slide apart to the corners of the version block. The version text, divider,
     * log view and red line then fade, slide or grow in.
     */
    private void initInfoLayoutViewState() {
        LogUtils.i(TAG, "initViewState:" + mOsVersionAliasText);
        UiUtils.setFontWeight(mOsAliasTop, 55);
        UiUtils.setFontWeight(mOsAliasBottom, 90);
        UiUtils.setFontWeight(mVersionSize, 80);

        Configuration configuration = safeGetResources().getConfiguration();
        boolean isFoldable = APIVersionUtils.isFoldable();
        boolean isLong = UiUtils.isScreenLong(configuration);
        boolean isFoldLarge = APIVersionUtils.isFoldable() && !UiUtils.isScreenLong(configuration) ? true : false;
        boolean isBreakMode = UiUtils.isBreakMode(mActivity);
        int orientation = mActivity.getResources().getConfiguration().orientation;
        // 1.0 on API 33 and later, 0.5 below. Non-pad devices in break mode use it as their width
        // factor.
        float originScale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? 1.0f : 0.5f;
        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
        float aspectRatio = screenHeight / screenWidth;
        boolean isActivityEmbedded = UiUtils.isActivityEmbedded(mActivity);
        boolean isActivityEmbeddedLand = isActivityEmbedded && aspectRatio < 2.0f && orientation == Configuration.ORIENTATION_PORTRAIT;
        LogUtils.i(TAG, "aspectRatio:" + aspectRatio + ", isActivityEmbeddedLand:" + isActivityEmbeddedLand);
        float padScreenDensity = 0;
        // Width factor applied in break mode: 1.0 for embedded pads, 0.6 portrait or 0.662
        // landscape for other pads, and originScale for everything else. Example: a 2000px-wide
        // pad in portrait break mode, not embedded, gives screenWidthPx 1200.
        if (mIsPadOcean) {
            if (isActivityEmbedded) {
                // split mode
                padScreenDensity = 1.0f;
            } else {
                //full/break-mode
                padScreenDensity = orientation == Configuration.ORIENTATION_PORTRAIT ? 0.6f : 0.662f;
            }
        } else {
            padScreenDensity = originScale;
        }
        int screenWidthPx = (int) (getActivity().getWindowManager().getDefaultDisplay().getWidth());

        screenWidthPx = isBreakMode ? (int) (screenWidthPx * padScreenDensity) : screenWidthPx;
        float wallpaperWidth = (float) safeGetResources().getDimension(R.dimen.wallpaper_layout_width_rom13);
        float wallpaperHeight = (float) safeGetResources().getDimension(R.dimen.wallpaper_layout_height_rom13);
        float wpMarginTop = (float) safeGetResources().getDimension(R.dimen.wallpaper_layout_margin_top_rom13);
        if (mIsPadOcean) {
            wpMarginTop = (float) safeGetResources().getDimension(R.dimen.wallpaper_layout_margin_top_pad_rom13);
        }
        float versionLayoutMarginTop = (float) safeGetResources().getDimension(R.dimen.version_info_layout_margin_top_rom13);
        float infoMarginTop = (float) safeGetResources().getDimension(R.dimen.info_layout_margin_top_rom13);
        float versionLayoutHeight = (float) safeGetResources().getDimension(R.dimen.version_info_layout_height_rom13);
        // Pads outside break mode use the taller full version block.
        if (mIsPadOcean && !isBreakMode) {
            versionLayoutHeight = (float) safeGetResources().getDimension(R.dimen.version_info_layout_height_rom13_full);
        }
        // Foldables override the defaults. Long screens take the _long set. Otherwise both inner
        // branches pick the same normal/large values, except that the land variants are used when
        // isFoldLarge, break mode and isActivityEmbeddedLand all hold.
        if (isFoldable) {
            if (isLong) {
                wallpaperWidth = (float) safeGetResources().getDimension(R.dimen.wallpaper_layout_width_rom13_long);
                wallpaperHeight = (float) safeGetResources().getDimension(R.dimen.wallpaper_layout_height_rom13_long);
                wpMarginTop = (float) safeGetResources().getDimension(R.dimen.wallpaper_layout_margin_top_rom13_long);
                versionLayoutMarginTop = (float) safeGetResources().getDimension(R.dimen.version_info_layout_margin_top_rom13);
                infoMarginTop = (float) safeGetResources().getDimension(R.dimen.info_layout_margin_top_rom13);
                versionLayoutHeight = (float) safeGetResources().getDimension(R.dimen.version_info_layout_height_rom13_long);
            } else {
                int width = R.dimen.wallpaper_layout_width_rom13_normal;
                int height = R.dimen.wallpaper_layout_height_rom13_normal;
                int margin_top = R.dimen.wallpaper_layout_margin_top_rom13_large;
                if (isFoldLarge && isBreakMode) {
                    width = R.dimen.wallpaper_layout_width_rom13_normal;
                    height = R.dimen.wallpaper_layout_height_rom13_normal;
                    margin_top = R.dimen.wallpaper_layout_margin_top_rom13_large;
                    if (isActivityEmbeddedLand) {
                        width = R.dimen.wallpaper_layout_width_rom13_normal_land;
                        height = R.dimen.wallpaper_layout_height_rom13_normal_land;
                        margin_top = R.dimen.wallpaper_layout_margin_top_rom13_large_land;
                    }
                    wallpaperWidth = (float) safeGetResources().getDimension(width);
                    wallpaperHeight = (float) safeGetResources().getDimension(height);
                    wpMarginTop = (float) safeGetResources().getDimension(margin_top);
                    versionLayoutMarginTop = (float) safeGetResources().getDimension(R.dimen.version_info_layout_margin_top_rom13_large);
                    infoMarginTop = (float) safeGetResources().getDimension(R.dimen.info_layout_margin_top_rom13);
                    versionLayoutHeight = (float) safeGetResources().getDimension(R.dimen.version_info_layout_height_rom13_large);
                } else {
                    int normalWidth = R.dimen.wallpaper_layout_width_rom13_normal;
                    int normalHeight = R.dimen.wallpaper_layout_height_rom13_normal;
                    int normalMt = R.dimen.wallpaper_layout_margin_top_rom13_large;
                    wallpaperWidth = (float) safeGetResources().getDimension(normalWidth);
                    wallpaperHeight = (float) safeGetResources().getDimension(normalHeight);
                    wpMarginTop = (float) safeGetResources().getDimension(normalMt);
                    versionLayoutMarginTop = (float) safeGetResources().getDimension(R.dimen.version_info_layout_margin_top_rom13_large);
                    infoMarginTop = (float) safeGetResources().getDimension(R.dimen.info_layout_margin_top_rom13);
                    versionLayoutHeight = (float) safeGetResources().getDimension(R.dimen.version_info_layout_height_rom13_large);
                }
            }
        }

        // Pads override only the wallpaper width and height after the foldable block. Their top
        // margin was already chosen above.
        if (mIsPadOcean) {
            if (UiUtils.isBreakMode(mActivity)) {
                int widthId = orientation == Configuration.ORIENTATION_PORTRAIT ? R.dimen.wallpaper_layout_width_pad_rom13_port : R.dimen.wallpaper_layout_width_pad_rom13_land;
                wallpaperWidth = getResources().getDimension(isActivityEmbeddedLand ? R.dimen.wallpaper_layout_width_pad_rom13_land :
                        widthId);
                int heightId = orientation == Configuration.ORIENTATION_PORTRAIT ? R.dimen.wallpaper_layout_height_pad_rom13_port : R.dimen.wallpaper_height_pad_land_rom13;
                wallpaperHeight = getResources().getDimension(isActivityEmbeddedLand ? R.dimen.wallpaper_height_pad_land_rom13 :
                        heightId);
            } else {
                int widthId = orientation == Configuration.ORIENTATION_PORTRAIT ? R.dimen.wallpaper_width_pad_port_rom13 : R.dimen.wallpaper_width_pad_land_rom13;
                wallpaperWidth = getResources().getDimension(widthId);
                int heightId = orientation == Configuration.ORIENTATION_PORTRAIT ? R.dimen.wallpaper_height_pad_port_rom13 : R.dimen.wallpaper_height_pad_land_rom13;
                wallpaperHeight = getResources().getDimension(heightId);
            }
        }


        // The rect size is the target the wallpaper shrinks to. The translation below equals
        // (wpMarginTop + wallpaperHeight/2) - (infoMarginTop + versionLayoutMarginTop +
        // versionLayoutHeight/2), the gap between the wallpaper's centre and the version block's
        // centre. Example: 30 + 400 against 50 + 100 + 200 gives 80, so the wallpaper ends 80px
        // higher.
        float rectWidth = (float) safeGetResources().getDimension(R.dimen.rect_width_rom13);
        float rectHeight = (float) safeGetResources().getDimension(R.dimen.rect_height_rom13);


        // 开始动画初始状态
        float wallpaperLayoutTranslationY =
                wallpaperHeight / 2f - (versionLayoutMarginTop + infoMarginTop - wpMarginTop + versionLayoutHeight / 2f);
        // The scale targets make the wallpaper end at rect size. For example, a 900px-wide
        // wallpaper with a 300px rect ends at scaleX 1/3.
        float wallpaperScaleX = rectWidth / wallpaperWidth;
        float wallpaperScaleY = rectHeight / wallpaperHeight;

        // One 0-to-1 fraction drives translation, both scales and alpha together over 783ms, so
        // all three reach their end values in the same frame.
        ValueAnimator wallpaperAnimator = ValueAnimator.ofFloat(0f, 1f);
        wallpaperAnimator.setDuration(783).setInterpolator(new PathInterpolator(0.4f, 0.37f, 0f, 1f));
        wallpaperAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float percent = (float) animation.getAnimatedValue();
                mWallPaperParentLayout.setTranslationY(-wallpaperLayoutTranslationY * percent);
                mWallPaperLayout.setScaleX(1f - (1f - wallpaperScaleX) * percent);
                mWallPaperLayout.setScaleY(1f - (1f - wallpaperScaleY) * percent);
                mWallPaperLayout.setAlpha(1f - percent);
            }
        });
        // At the start the rect view begins its own animation and any playing video is stopped. At
        // the end the rect images appear and the checking layout is removed from layout;
        // changeToNoVersion reverses both.
        wallpaperAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                mRectView.startAnim();
                if (mPlayer != null && mPlayer.isPlaying()) {
                    mPlayer.stop();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mLeftRect.setVisibility(View.VISIBLE);
                mRightRect.setVisibility(View.VISIBLE);
                mWallPaperParentLayout.setVisibility(View.INVISIBLE);
                mCheckingLayout.setVisibility(View.GONE);
            }
        });
        // Started on its own, at the same time as the set below. The 783ms delay on
        // leftRectAnimator makes the rects begin moving when this shrink ends.
        wallpaperAnimator.start();


        // 红色块出现动画
        float overExtend = (float) safeGetResources().getDimension(R.dimen.rect_anim_over_x_rom13);
        float overUpExtend = (float) safeGetResources().getDimension(R.dimen.rect_anim_over_y_rom13);
        // The version block's current scale is the start value. It grows to 1 while the rects
        // slide.
        float originScaleX = mVersionInfoLayout.getScaleX();
        float originScaleY = mVersionInfoLayout.getScaleY();

        // Side margins are chosen per device class like the sizes above. They decide where the
        // rect edges land.
        float uiMagrinStart = safeGetResources().getDimension(R.dimen.ui_margin_start_and_end_rom13);
        float uiMagrinEnd = safeGetResources().getDimension(R.dimen.ui_margin_start_and_end_rom13);
        if (isFoldable) {
            if (isLong) {
                uiMagrinStart = (float) safeGetResources().getDimension(R.dimen.ui_margin_start_and_end_rom13_long);
                uiMagrinEnd = (float) safeGetResources().getDimension(R.dimen.ui_margin_start_and_end_rom13_long);
            } else {
                int uiMagrinStartAndEndId = R.dimen.ui_margin_start_and_end_rom13_large;
                if (isFoldLarge && isBreakMode) {
                    uiMagrinStartAndEndId = R.dimen.ui_margin_start_and_end_rom13_normal;
                }
                uiMagrinStart = (float) safeGetResources().getDimension(uiMagrinStartAndEndId);
                uiMagrinEnd = (float) safeGetResources().getDimension(uiMagrinStartAndEndId);
            }
        } else if (mIsPadOcean) {
            if (UiUtils.isBreakMode(mActivity)) {
                uiMagrinStart = getResources().getDimension(orientation == Configuration.ORIENTATION_PORTRAIT && !isActivityEmbeddedLand ? R.dimen.ui_margin_start_and_end_rom13 : R.dimen.ui_margin_start_and_end_pad_rom13_land);
                uiMagrinEnd = getResources().getDimension(orientation == Configuration.ORIENTATION_PORTRAIT && !isActivityEmbeddedLand ? R.dimen.ui_margin_start_and_end_rom13 : R.dimen.ui_margin_start_and_end_pad_rom13_land);
            } else {
                uiMagrinStart = getResources().getDimension(orientation == Configuration.ORIENTATION_PORTRAIT ? R.dimen.ui_margin_start_and_end_rom13_full : R.dimen.ui_margin_start_and_end_pad_rom13_full_land);
                uiMagrinEnd = getResources().getDimension(orientation == Configuration.ORIENTATION_PORTRAIT ? R.dimen.ui_margin_start_and_end_rom13_full : R.dimen.ui_margin_start_and_end_pad_rom13_full_land);
            }
        }
        // Measured from a horizontally centred rect, the left one moves so its left edge meets
        // uiMagrinStart, then overshoots. Example: screen 1080, rect 200, margin 60, overshoot 20
        // gives left x = 60 - (540 - 100) - 20 = -400 and right x = 1080 - 60 - (540 + 100) + 20 =
        // 400. rectOverAnimator then pulls each one back to -380 and 380.
        float leftRectTranslationX =  uiMagrinStart - (screenWidthPx / 2f - rectWidth / 2f) - overExtend;
        // Vertically the left rect rises and the right one drops by half the block height minus
        // half the rect height, plus the overshoot. From a centred start this reaches the block's
        // top and bottom.
        float leftRectTranslationY = -versionLayoutHeight / 2f + rectHeight / 2f - overUpExtend;
        float rightRectTranslationX =  screenWidthPx - uiMagrinEnd - (screenWidthPx / 2f + rectWidth / 2f) + overExtend;
        float rightRectTranslationY = versionLayoutHeight - (versionLayoutHeight / 2f + rectHeight / 2f) + overUpExtend;
        // Starts after its 783ms delay and runs 333ms. It also grows the version block from its
        // starting scale to 1.
        ValueAnimator leftRectAnimator = ValueAnimator.ofFloat(0f, 1f);
        leftRectAnimator.setDuration(333).setStartDelay(783);
        leftRectAnimator.setInterpolator(new PathInterpolator(0.38f, 0.19f, 0.2f, 1f));
        leftRectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float percent = (float) animation.getAnimatedValue();
                mLeftRect.setTranslationX(leftRectTranslationX * percent);
                mLeftRect.setTranslationY(leftRectTranslationY * percent);
                mRightRect.setTranslationX(rightRectTranslationX * percent);
                mRightRect.setTranslationY(rightRectTranslationY * percent);
                mVersionInfoLayout.setScaleX(originScaleX + (1f - originScaleX) * percent);
                mVersionInfoLayout.setScaleY(originScaleY + (1f - originScaleY) * percent);
            }
        });


        // 多余红色消散动画
        ValueAnimator rectOverAnimator = ValueAnimator.ofFloat(0f, 1f);
        // Starts when leftRectAnimator ends and removes the overshoot. It writes absolute values,
        // so its first frame matches leftRectAnimator's last frame.
        rectOverAnimator.setDuration(317).setInterpolator(new PathInterpolator(0.3f, 0f, 0.3f, 1f));
        rectOverAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float percent = (float) animation.getAnimatedValue();
                mLeftRect.setTranslationX(leftRectTranslationX + (overExtend) * percent);
                mLeftRect.setTranslationY(leftRectTranslationY + (overUpExtend) * percent);
                mRightRect.setTranslationX(rightRectTranslationX - (overExtend) * percent);
                mRightRect.setTranslationY(rightRectTranslationY - (overUpExtend) * percent);
            }
        });

        // 红色线条出现动画
        ValueAnimator redLineAnimator = ValueAnimator.ofFloat(0f, 1f);
        // The scale is the measured text width in pixels times the fraction; with pivot 0 the line
        // grows from its start edge. For example, a text width of 240 ends at scaleX 240.
        redLineAnimator.setDuration(383).setInterpolator(new PathInterpolator(0.3f, 0f, 0.4f, 1f));
        redLineAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float percent = (float) animator.getAnimatedValue();
                mRedLine.setScaleX(mVersionSizeTextWidth * percent);
            }
        });
        redLineAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                mRedLine.setPivotX(0);
                mRedLine.setVisibility(View.VISIBLE);
                // Measured at start, about 1.1s after the set begins, so a size set by
                // recordTotalSize before then is included.
                String versionText = mVersionSize.getText().toString();
                Paint mPaint = mVersionSize.getPaint();
                mVersionSizeTextWidth = mPaint.measureText(versionText);
            }
        });


        // 版本信息层出现动画
        ValueAnimator versionInfoAnimator = ValueAnimator.ofFloat(0f, 1f);
        // Fades the version block in from 767ms to 934ms after the set starts, overlapping the end
        // of the wallpaper shrink.
        versionInfoAnimator.setDuration(167).setStartDelay(767);
        versionInfoAnimator.setInterpolator(new PathInterpolator(0.17f, 0.14f, 0.41f, 1f));
        versionInfoAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float percent = (float) animator.getAnimatedValue();
                mVersionInfoLayout.setAlpha(percent);
            }
        });

        // 分割线出现动画
        ValueAnimator dividerDeLineAnimator = ValueAnimator.ofFloat(0f, 1f);
        // Fades the divider in between 400ms and 517ms after the set starts.
        dividerDeLineAnimator.setDuration(117).setStartDelay(400);
        dividerDeLineAnimator.setInterpolator(new PathInterpolator(0.1f, 0.11f, 0.38f, 1f));
        dividerDeLineAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float percent = (float) animator.getAnimatedValue();
                mDivideLine.setAlpha(percent);
            }
        });

        // logview 动画
        float translationY = (float) safeGetResources().getDimension(R.dimen.log_view_origin_translation_y_rom13);
        // Slides the log from its starting offset down to 0 while it fades in, between 133ms and
        // 883ms.
        ValueAnimator logViewAnimator = ValueAnimator.ofFloat(0f, 1f);
        logViewAnimator.setDuration(750).setStartDelay(133);
        logViewAnimator.setInterpolator(new PathInterpolator(0.1f, 0.11f, 0.38f, 1f));
        logViewAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float percent = (float) animator.getAnimatedValue();
                mLogView.setTranslationY(translationY * (1 - percent));
                mLogView.setAlpha(percent);
            }
        });
        logViewAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The log is enabled only after its intro ends. If the log has not finished
                // loading by then, the loading view switches to its getting-log state; a
                // LOAD_SUCCEED status from an earlier load is kept.
                mLogView.setEnabled(true);

                if (mLoadingLogView != null
                        && mLoadingLogView.getStatus() != CheckIndicatorView.CheckIndicatorStatus.LOAD_SUCCEED) {
                    mLoadingLogView.setStatus(CheckIndicatorView.CheckIndicatorStatus.GETTING_LOG);
                }
            }
        });

        AnimatorSet set = new AnimatorSet();
        // play(a).before(b) makes b start when a ends, and with(c) makes c start together with a.
        // So rectOver and redLine follow leftRect, while versionInfo, divider and logView begin
        // with the set and wait only for their own delays.
        set.play(leftRectAnimator).before(rectOverAnimator).before(redLineAnimator).with(versionInfoAnimator).with(dividerDeLineAnimator).with(logViewAnimator);
        set.start();
    }


    /********** 适配field屏幕*************/
    private boolean alreadyFitFoldableInfoLayout = false;


    /**
     * Fit without force: skipped once a fit has reached the info layout.
     */
    private void fitFoldableScreen(Configuration configuration) {
        fitFoldableScreen(false, configuration);
    }

    /**
     * Applies screen-class dimensions to whichever views exist so far. After a fit that reached
     * the info layout, later calls return early unless force is true; on pads force also reloads
     * the wallpaper and video. Long screens get the _long set, and all others, pads included, take
     * the large branch. Info-layout views are touched only when mVersionInfoLayout is non-null,
     * and only that case sets the done flag.
     */
    public void fitFoldableScreen(boolean force, Configuration configuration) {

        if (alreadyFitFoldableInfoLayout && !force) {
            return;
        }

        // Long screens use fixed _long sizes: a centred wallpaper, a vertically centred logo, and
        // explore and check-layout margins for the narrow case.
        if (UiUtils.isScreenLong(configuration)) {
            LogUtils.d(TAG, "fitFoldableScreen phone+" + mVersionInfoLayout);
            if (mWallPaperParentLayout != null) {
                RelativeLayout.LayoutParams wallpaperParams = (RelativeLayout.LayoutParams) mWallPaperParentLayout.getLayoutParams();
                wallpaperParams.width = getDimensById(R.dimen.wallpaper_layout_width_rom13_long);
                wallpaperParams.height = getDimensById(R.dimen.wallpaper_layout_height_rom13_long);
                wallpaperParams.topMargin = getDimensById(R.dimen.wallpaper_layout_margin_top_rom13_long);
                wallpaperParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                RelativeLayout.LayoutParams oceanLogoParams = (RelativeLayout.LayoutParams) mOriginAliasLogo.getLayoutParams();
                oceanLogoParams.topMargin = 0;
                oceanLogoParams.addRule(RelativeLayout.CENTER_VERTICAL);
                mOriginAliasLogo.setImageResource(R.drawable.ic_alias_ocean);
                ((RelativeLayout.LayoutParams) mExplore.getLayoutParams()).topMargin = getDimensById(R.dimen.explore_margin_top_rom13);
                ViewGroup checkLayout = (ViewGroup) mAlreadyNewest.getParent();
                float normalTopMargin = getDimensById(R.dimen.check_layout_margin_top_rom13);
                ((RelativeLayout.LayoutParams) checkLayout.getLayoutParams()).topMargin = (int) normalTopMargin;
            }

            // The cota view is resized to the wallpaper's long width and centred, with its own
            // start and end margins set inside it.
            if (mCotaView != null) {
                RelativeLayout.LayoutParams cotaParams = (RelativeLayout.LayoutParams) mCotaView.getLayoutParams();
                cotaParams.width = getDimensById(R.dimen.wallpaper_layout_width_rom13_long);
                cotaParams.topMargin = getDimensById(R.dimen.cota_ui_margin_top_default_long);
                cotaParams.setMarginStart(0);
                cotaParams.setMarginEnd(0);
                cotaParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                mCotaView.setMarginStartEnd(getDimensById(R.dimen.cota_ui_margin_start_end_foldable), getDimensById(R.dimen.cota_ui_margin_start_end_foldable));
            }

            if (mVersionInfoLayout != null) {
                RelativeLayout.LayoutParams versionParams = (RelativeLayout.LayoutParams) mVersionInfoLayout.getLayoutParams();
                versionParams.height = getDimensById(R.dimen.version_info_layout_height_rom13_long);
                versionParams.setMargins(0, getDimensById(R.dimen.version_info_layout_margin_top_rom13), 0, 0);
                versionParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                RelativeLayout.LayoutParams osAliasTopParams = (RelativeLayout.LayoutParams) mOsAliasTop.getLayoutParams();
                osAliasTopParams.setMargins(0, getDimensById(R.dimen.os_alias_margin_top_rom13), 0, 0);
                osAliasTopParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                RelativeLayout.LayoutParams newTitleParams = (RelativeLayout.LayoutParams) mNewTitle.getLayoutParams();
                newTitleParams.setMargins(0, getDimensById(R.dimen.title_flag_margin_top_rom13_long), 0, 0);
                newTitleParams.addRule(RelativeLayout.ALIGN_START, R.id.os_alias_top);
                RelativeLayout.LayoutParams mVersionSizeParams = (RelativeLayout.LayoutParams) mVersionSize.getLayoutParams();
                mVersionSizeParams.addRule(RelativeLayout.ALIGN_START, R.id.os_alias_top);
                RelativeLayout.LayoutParams redlineParams = (RelativeLayout.LayoutParams) mRedLine.getLayoutParams();
                redlineParams.setMarginStart(0);
                redlineParams.addRule(RelativeLayout.ALIGN_START, R.id.os_alias_top);

                int screenWidthPx = (int) (getActivity().getWindowManager().getDefaultDisplay().getWidth());
                float rectWidth = (float) safeGetResources().getDimension(R.dimen.rect_width_rom13);
                float rectHeight = (float) safeGetResources().getDimension(R.dimen.rect_height_rom13);
                float uiMagrinStart = (float) safeGetResources().getDimension(R.dimen.ui_margin_start_and_end_rom13_long);
                float uiMagrinEnd = (float) safeGetResources().getDimension(R.dimen.ui_margin_start_and_end_rom13_long);
                ((RelativeLayout.LayoutParams) mRectLayout.getLayoutParams()).height = getDimensById(R.dimen.rect_layout_height_rom13_long);
                // The rects are placed straight at their resting offsets, without the overshoot
                // the intro animation adds and then removes.
                mLeftRect.setTranslationX(uiMagrinStart - (screenWidthPx / 2f - rectWidth / 2f));
                mLeftRect.setTranslationY(-getDimensById(R.dimen.version_info_layout_height_rom13_long) / 2f + rectHeight / 2f);
                mRightRect.setTranslationX(screenWidthPx - uiMagrinEnd - (screenWidthPx / 2f + rectWidth / 2f));
                mRightRect.setTranslationY(getDimensById(R.dimen.version_info_layout_height_rom13) - (getDimensById(R.dimen.version_info_layout_height_rom13) / 2f + rectHeight / 2f));

                if (mLogView != null) {
                    RelativeLayout.LayoutParams diffParams = (RelativeLayout.LayoutParams) mLogView.getLayoutParams();
                    diffParams.setMarginEnd(getDimensById(R.dimen.newversion_padding_start_diff_rom13_long));
                    diffParams.setMarginStart(getDimensById(R.dimen.newversion_padding_start_diff_rom13_long));
                }

                RelativeLayout.LayoutParams dividerParams = (RelativeLayout.LayoutParams) mDivideLine.getLayoutParams();
                dividerParams.setMarginEnd(getDimensById(R.dimen.ui_margin_start_and_end_rom13_long));
                dividerParams.setMarginStart(getDimensById(R.dimen.ui_margin_start_and_end_rom13_long));
                RelativeLayout.LayoutParams controllerParams = (RelativeLayout.LayoutParams) mDownloadControllerView.getLayoutParams();
                controllerParams.height = getDimensById(R.dimen.divide_line_margin_bottom_rom13_long);
                controllerParams.bottomMargin = getDimensById(R.dimen.download_controller_margin_bottom_rom13_long);
                controllerParams.setMarginEnd(getDimensById(R.dimen.controller_view_margin_h_long));
                controllerParams.setMarginStart(getDimensById(R.dimen.controller_view_margin_h_long));
                // The done flag is set only inside the info-layout branch, so the earlier fit from
                // initView does not block this one.
                alreadyFitFoldableInfoLayout = true;
                // The loading log view's top margin changes only on non-pad devices.
                if (!mIsPadOcean) {
                    ((RelativeLayout.LayoutParams) mLoadingLogView.getLayoutParams()).topMargin = getDimensById(R.dimen.loading_log_view_top);
                }
            }
        } else {
            // Non-long screens. The wallpaper ids start from the normal set, or its land variants
            // when embedded-land; pads then override them by break mode and orientation.
            int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
            int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
            int orientation = mActivity.getResources().getConfiguration().orientation;
            float aspectRatio = screenHeight / screenWidth;
            boolean isEmbedded = UiUtils.isActivityEmbedded(mActivity);
            boolean isActivityEmbeddedLand = isEmbedded && aspectRatio < 2.0f && orientation == Configuration.ORIENTATION_PORTRAIT;
            LogUtils.i(TAG, "aspectRatio:" + aspectRatio + ", isActivityEmbeddedLand:" + isActivityEmbeddedLand);
            boolean isBreakMode = UiUtils.isBreakMode(mActivity);
            int wpWidthId = isActivityEmbeddedLand ? R.dimen.wallpaper_layout_width_rom13_normal_land : R.dimen.wallpaper_layout_width_rom13_normal;
            int wpHeightId = isActivityEmbeddedLand ? R.dimen.wallpaper_layout_height_rom13_normal_land : R.dimen.wallpaper_layout_height_rom13_normal;
            int wpMarginTopId = isActivityEmbeddedLand ? R.dimen.wallpaper_layout_margin_top_rom13_large_land : R.dimen.wallpaper_layout_margin_top_rom13_large;
            LogUtils.d(TAG, "fitFoldableScreen SIZE_LARGE isBreakMode: " + isBreakMode + ", " + mVersionInfoLayout + ", orientation:" + orientation);
            if (mWallPaperParentLayout != null) {
                if (mIsPadOcean) {
                    if (UiUtils.isBreakMode(mActivity)) {
                        wpWidthId = orientation == Configuration.ORIENTATION_PORTRAIT && !isActivityEmbeddedLand ? R.dimen.wallpaper_layout_width_pad_rom13_port : R.dimen.wallpaper_layout_width_pad_rom13_land;
                        wpHeightId = orientation == Configuration.ORIENTATION_PORTRAIT && !isActivityEmbeddedLand ? R.dimen.wallpaper_layout_height_pad_rom13_port : R.dimen.wallpaper_height_pad_land_rom13;
                        if (mAlreadyNewest != null) {
                            RelativeLayout.LayoutParams alreadyNewestParam = (RelativeLayout.LayoutParams) mAlreadyNewest.getLayoutParams();
                            alreadyNewestParam.setMarginStart(getDimensById(R.dimen.ui_margin_start_and_end));
                            alreadyNewestParam.setMarginEnd(getDimensById(R.dimen.ui_margin_start_and_end));
                        }
                        if (mCurrentVersionTextView != null) {
                            RelativeLayout.LayoutParams currentVersionParam = (RelativeLayout.LayoutParams) mCurrentVersionTextView.getLayoutParams();
                            currentVersionParam.setMarginStart(getDimensById(R.dimen.ui_margin_start_and_end));
                            currentVersionParam.setMarginEnd(getDimensById(R.dimen.ui_margin_start_and_end));
                        }
                        wpMarginTopId = R.dimen.wallpaper_layout_margin_top_pad_rom13;
                        if (mExplore != null) {
                            ((RelativeLayout.LayoutParams) mExplore.getLayoutParams()).topMargin = getDimensById(R.dimen.explore_margin_top_pad_rom13_1);
                        }
                        ViewGroup checkLayout = (ViewGroup) mAlreadyNewest.getParent();
                        int normalTopMargin = getDimensById(R.dimen.check_layout_margin_top_pad_rom13_1);
                        ((RelativeLayout.LayoutParams) checkLayout.getLayoutParams()).topMargin = (int) normalTopMargin;
                    } else {
                        wpHeightId = orientation == Configuration.ORIENTATION_PORTRAIT ? R.dimen.wallpaper_height_pad_port_rom13 : R.dimen.wallpaper_height_pad_land_rom13;
                        wpWidthId = orientation == Configuration.ORIENTATION_PORTRAIT ? R.dimen.wallpaper_width_pad_port_rom13 : R.dimen.wallpaper_width_pad_land_rom13;
                        wpMarginTopId = R.dimen.wallpaper_layout_margin_top_pad_rom13;
                        int exploreMarginId = orientation == Configuration.ORIENTATION_PORTRAIT ? R.dimen.explore_margin_top_pad_rom13_2 : R.dimen.explore_margin_top_pad_rom13_1;
                        if (mExplore != null) {
                            ((RelativeLayout.LayoutParams) mExplore.getLayoutParams()).topMargin = getDimensById(exploreMarginId);
                        }
                        int checkLayoutTopMarginId = orientation == Configuration.ORIENTATION_PORTRAIT ? R.dimen.check_layout_margin_top_pad_rom13_2 : R.dimen.check_layout_margin_top_pad_rom13_1;
                        ViewGroup checkLayout = (ViewGroup) mAlreadyNewest.getParent();
                        int normalTopMargin = getDimensById(checkLayoutTopMarginId);
                        ((RelativeLayout.LayoutParams) checkLayout.getLayoutParams()).topMargin = (int) normalTopMargin;
                    }
                    // A forced fit on pads reloads the wallpaper and video, whose file names
                    // depend on orientation and break mode.
                    if (force) {
                        initWallpaper();
                    }
                }
                RelativeLayout.LayoutParams wallpaperParams = (RelativeLayout.LayoutParams) mWallPaperParentLayout.getLayoutParams();
                wallpaperParams.width = getDimensById(wpWidthId);
                wallpaperParams.height = getDimensById(wpHeightId);
                wallpaperParams.topMargin = getDimensById(wpMarginTopId);
                wallpaperParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                // Foldables run the product-name layout again. It rereads the embedded-land state
                // and the maximum width, but reuses the cached name width.
                if (APIVersionUtils.isFoldable()) {
                    adaptProductMarketNameUI();
                }
            }

            if (mCotaView != null) {
                RelativeLayout.LayoutParams cotaParams = (RelativeLayout.LayoutParams) mCotaView.getLayoutParams();
                cotaParams.width = getDimensById(R.dimen.wallpaper_layout_width_rom13_normal);
                cotaParams.topMargin = getDimensById(R.dimen.cota_ui_margin_top_default_large);
                cotaParams.setMarginStart(0);
                cotaParams.setMarginEnd(0);
                cotaParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                int marginId = isActivityEmbeddedLand ? R.dimen.cota_ui_margin_start_end_foldable_land : R.dimen.cota_ui_margin_start_end_foldable;
                mCotaView.setMarginStartEnd(getDimensById(marginId), getDimensById(marginId));
            }

            if (mVersionInfoLayout != null) {
                alreadyFitFoldableInfoLayout = true;
                ViewGroup infoLayout = (ViewGroup) mVersionInfoLayout.getParent();
                // Pads outside break mode also push the whole info layout down by the info margin.
                if (mIsPadOcean && !isBreakMode && infoLayout instanceof RelativeLayout) {
                    ((RelativeLayout.LayoutParams) infoLayout.getLayoutParams()).topMargin = getDimensById(R.dimen.info_layout_margin_top_rom13);
                }
                int widthId = isBreakMode ? R.dimen.version_info_layout_width_rom13_normal : R.dimen.version_info_layout_width_rom13_large;
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mVersionInfoLayout.getLayoutParams();
                params.width = getDimensById(widthId);
                params.height = getDimensById(mIsPadOcean && !isBreakMode ? R.dimen.version_info_layout_height_rom13_full : R.dimen.version_info_layout_height_rom13_large);
                params.setMargins(0, getDimensById(mIsPadOcean ? R.dimen.version_info_layout_margin_top_rom13 : R.dimen.version_info_layout_margin_top_rom13_large), 0, 0);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                RelativeLayout.LayoutParams osAliasTopParams = (RelativeLayout.LayoutParams) mOsAliasTop.getLayoutParams();
                osAliasTopParams.setMargins(0, getDimensById(R.dimen.os_alias_margin_top_rom13_large), 0, 0);
                osAliasTopParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                RelativeLayout.LayoutParams newTitleParams = (RelativeLayout.LayoutParams) mNewTitle.getLayoutParams();
                newTitleParams.setMargins(0, getDimensById(R.dimen.title_flag_margin_top_rom13), 0, 0);
                // Later setMargins calls replace earlier ones: the pad margin wins over the Forest
                // foldable break-mode margin, which wins over the default.
                if (APIVersionUtils.isForest() && APIVersionUtils.isFoldable() && isBreakMode) {
                    newTitleParams.setMargins(0, getDimensById(R.dimen.title_flag_margin_top_rom13_5), 0, 0);
                }
                newTitleParams.addRule(RelativeLayout.ALIGN_START, R.id.os_alias_top);
                if (mIsPadOcean) {
                    newTitleParams.setMargins(0, getDimensById(R.dimen.title_flag_margin_top_pad_rom13), 0, 0);
                    mNewTitle.setCompoundDrawablePadding(0);
                }
                RelativeLayout.LayoutParams mVersionSizeParams = (RelativeLayout.LayoutParams) mVersionSize.getLayoutParams();
                mVersionSizeParams.setMargins(0, getDimensById(R.dimen.os_alias_margin_bottom_rom13_large), 0, 0);
                mVersionSizeParams.addRule(RelativeLayout.ALIGN_START, R.id.os_alias_top);
                RelativeLayout.LayoutParams redlineParams = (RelativeLayout.LayoutParams) mRedLine.getLayoutParams();
                redlineParams.setMarginStart(0);
                redlineParams.addRule(RelativeLayout.ALIGN_START, R.id.os_alias_top);
                if (!mIsPadOcean) {
                    ((RelativeLayout.LayoutParams) mLoadingLogView.getLayoutParams()).topMargin = getDimensById(isActivityEmbeddedLand ? R.dimen.loading_log_view_top_land : R.dimen.loading_log_view_top);
                }

                // Width factor for break mode: 1.0 for embedded pads, 0.6442 portrait or 0.6625
                // landscape for other pads, otherwise 1.0 from API 33 or 0.5 below.
                float originScale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? 1.0f : 0.5f;
                float padScreenDensity = 0;
                if (mIsPadOcean) {
                    if (isEmbedded) {
                        // split mode
                        padScreenDensity = 1.0f;
                    } else {
                        //full/break-mode
                        padScreenDensity = orientation == Configuration.ORIENTATION_PORTRAIT ? 0.6442f : 0.6625f;
                    }
                } else {
                    padScreenDensity = originScale;
                }
                // For example, a phone below API 33 that reports 1600px in break mode uses 800px.
                // Outside break mode the full width is used.
                int screenWidthPx = isBreakMode ? (int) (getActivity().getWindowManager().getDefaultDisplay().getWidth() * padScreenDensity) : getActivity().getWindowManager().getDefaultDisplay().getWidth();
                float rectWidth = (float) safeGetResources().getDimension(R.dimen.rect_width_rom13);
                float rectHeight = (float) safeGetResources().getDimension(R.dimen.rect_height_rom13);
                float uiMagrinStart = (float) safeGetResources().getDimension(isBreakMode ? R.dimen.ui_margin_start_and_end_rom13_normal : R.dimen.ui_margin_start_and_end_rom13_large);
                float uiMagrinEnd = (float) safeGetResources().getDimension(isBreakMode ? R.dimen.ui_margin_start_and_end_rom13_normal : R.dimen.ui_margin_start_and_end_rom13_large);
                int marginStartEnd = R.dimen.ui_margin_start_and_end_rom13;
                if (mIsPadOcean) {
                    if (UiUtils.isBreakMode(mActivity)) {
                        int padMarginId = orientation == Configuration.ORIENTATION_PORTRAIT && !isActivityEmbeddedLand ? R.dimen.ui_margin_start_and_end_rom13 : R.dimen.ui_margin_start_and_end_pad_rom13_land;
                        uiMagrinStart = getResources().getDimension(padMarginId);
                        uiMagrinEnd = getResources().getDimension(padMarginId);
                    } else {
                        int padMarginId = orientation == Configuration.ORIENTATION_PORTRAIT ? R.dimen.ui_margin_start_and_end_rom13_full : R.dimen.ui_margin_start_and_end_pad_rom13_full_land;
                        uiMagrinStart = getResources().getDimension(padMarginId);
                        uiMagrinEnd = getResources().getDimension(padMarginId);
                    }
                }
                ((RelativeLayout.LayoutParams) mRectLayout.getLayoutParams()).height = getDimensById(mIsPadOcean && !isBreakMode ? R.dimen.rect_layout_height_rom13_full : R.dimen.rect_layout_height_rom13);
                // The rects go directly to their resting offsets, computed as in the intro but
                // without overshoot. The vertical offsets use the full block height on pads
                // outside break mode.
                mLeftRect.setTranslationX(uiMagrinStart - (screenWidthPx / 2f - rectWidth / 2f));
                mLeftRect.setTranslationY(-getDimensById(mIsPadOcean && !isBreakMode ? R.dimen.version_info_layout_height_rom13_full : R.dimen.version_info_layout_height_rom13_large) / 2f + rectHeight / 2f);
                mRightRect.setTranslationX(screenWidthPx - uiMagrinEnd - (screenWidthPx / 2f + rectWidth / 2f));
                mRightRect.setTranslationY(getDimensById(mIsPadOcean && !isBreakMode ? R.dimen.version_info_layout_height_rom13_full : R.dimen.version_info_layout_height_rom13_large)
                        - (getDimensById(mIsPadOcean && !isBreakMode ? R.dimen.version_info_layout_height_rom13_full : R.dimen.version_info_layout_height_rom13_large) / 2f + rectHeight / 2f));
                // Log side margins depend on break mode, and on pads also on orientation. Pads
                // additionally get a top padding inside the log content.
                if (mLogView != null) {
                    int padding = getDimensById(isBreakMode ? R.dimen.newversion_padding_start_diff_rom13_long : R.dimen.newversion_padding_start_diff_rom13_large);
                    RelativeLayout.LayoutParams diffParams = (RelativeLayout.LayoutParams) mLogView.getLayoutParams();
                    if (mIsPadOcean) {
                        if (UiUtils.isBreakMode(mActivity)) {
                            padding = getDimensById(orientation == Configuration.ORIENTATION_PORTRAIT && !isActivityEmbeddedLand ?
                                    R.dimen.newversion_padding_start_diff_pad_rom13_long_port : R.dimen.newversion_padding_start_diff_pad_rom13_long_land);
                        } else {
                            padding = getDimensById(orientation == Configuration.ORIENTATION_PORTRAIT ?
                                    R.dimen.newversion_padding_start_diff_no_break_pad_rom13_large_port : R.dimen.newversion_padding_start_diff_no_break_pad_rom13_large_land);
                        }
                        mLogView.setLogContentPaddingTop(getDimensById(R.dimen.log_view_margin_top_rom13));
                    }
                    diffParams.setMarginEnd(padding);
                    diffParams.setMarginStart(padding);
                }

                // Divider margins: break mode uses the common margin; otherwise portrait uses the
                // full value and landscape the line-specific landscape value.
                int diffPixel = getDimensById(isBreakMode ? marginStartEnd : (orientation == Configuration.ORIENTATION_PORTRAIT ?
                        R.dimen.ui_margin_start_and_end_rom13_full : R.dimen.line_margin_start_and_end_rom13_full_land));
                RelativeLayout.LayoutParams dividerParams = (RelativeLayout.LayoutParams) mDivideLine.getLayoutParams();
                dividerParams.setMarginEnd(diffPixel);
                dividerParams.setMarginStart(diffPixel);

                int controllerPadding = getDimensById(isBreakMode ? R.dimen.controller_view_margin_h_normal : R.dimen.controller_view_margin_h_large);
                RelativeLayout.LayoutParams controllerParams = (RelativeLayout.LayoutParams) mDownloadControllerView.getLayoutParams();
                controllerParams.height = getDimensById(R.dimen.divide_line_margin_bottom_rom13_large);
                controllerParams.bottomMargin = getDimensById(R.dimen.download_controller_margin_bottom_rom13_large);
                controllerParams.setMarginEnd(controllerPadding);
                controllerParams.setMarginStart(controllerPadding);
                // On pads the controller's button row gets its own horizontal padding:
                // embedded-land, break mode or full.
                if (mIsPadOcean) {
                    int controllerBtPadding = getDimensById(isBreakMode ? isActivityEmbeddedLand ?
                            R.dimen.controller_bt_margin_h_pad_land : R.dimen.controller_bt_margin_h_pad :
                            R.dimen.controller_bt_margin_h_pad_full);
                    LinearLayout btLayout = mDownloadControllerView.findViewById(R.id.controller_layout);
                    if (btLayout != null) {
                        btLayout.setPadding(controllerBtPadding, 0, controllerBtPadding, 0);
                    }
                }
                alreadyFitFoldableInfoLayout = true;
            }
        }
    }

    /**
     * Converts a dimension to pixels through the activity's resources and truncates toward zero,
     * so 23.7px becomes 23. The direct getDimension calls elsewhere keep the float.
     */
    private int getDimensById(int id) {
        return (int) mActivity.getResources().getDimension(id);
    }

    /** *******************适配field屏幕****************************/
    public void fitMultiDisplay(int width, int height) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogUtils.i(TAG, "onActivityCreated");
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtils.i(TAG, "onPause");
        // The position is saved only while playing. A paused or finished clip keeps the last saved
        // value.
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
            mPosition = mPlayer.getCurrentPosition();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.i(TAG, "onResume");
        // Restarts the clip unless it has finished. A saved position of 0 skips the seek, so
        // playback resumes from wherever the player is.
        if (mPlayer != null && !mPlayer.isPlaying() && !mPlayFinished) {
            if (mPosition > 0) {
                mPlayer.seekTo(mPosition);
            }
            mPlayer.start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.i(TAG, "onDestroy");

        // The log view is torn down first, then the player is released and the video view
        // detached, then the root is emptied.
        if (mLogView != null) {
            mLogView.onDestroy();
        }
        destroyVideoView();
        if (mRoot != null) {
            mRoot.removeAllViews();
        }
    }

    /**
     * Releases the player, detaches the video view from the wallpaper layout and drops both
     * references. mWallPaperLayout has to be set already, which holds once the checking layout is
     * inflated. It is reached from onDestroy, from the player's release and error callbacks, and
     * when no video file exists.
     */
    private void destroyVideoView() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer.setOnInfoListener(null);
        }
        mWallPaperLayout.removeView(mVideoView);
        mVideoView = null;
        mPlayer = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogUtils.i(TAG, "onSaveInstanceState");
    }



    @Override
    public void onClick(View v) {
        // Clicks become bus events instead of direct navigation: explore posts TO_TIPS, the
        // current-version text posts TO_LOG_ACTIVITY, and other ids are ignored.
        switch (v.getId()) {
            case R.id.explore:
                RxBus.getInstance().post(new ClickEvent(ClickEvent.TO_TIPS));
                break;
            case R.id.current_version_text_view:
                RxBus.getInstance().post(new ClickEvent(ClickEvent.TO_LOG_ACTIVITY));
                break;
            default:
                break;
        }
    }

    //---------------------------
    // UIhandler
    //---------------------------
    @Override
    public void showUpdateLog(String mLogString) {
        // Makes sure the info layout exists; if it could not be inflated, mLogView stays null and
        // the log text is dropped.
        initInfoLayout(mRoot);
        if (mLogView == null) {
            return;
        }
        // With the screen reader on, the log view switches to its talk-back mode with the value
        // 400.
        if (CommonUtils.isTalkBackServiceOn(getContext())) {
            mLogView.setTalkBackMode(true, 400);
        }
        // Load start reports GETTING_LOG, which setCheckIndicatorStatus shows as LOAD_SUCCEED.
        // Success and failure both mark the loading view LOAD_SUCCEED, so the intro's end handler
        // leaves it alone. Only success opens the smart-install dialog.
        mLogView.setLogContent(mLogString, new LogView.OnLogLoadListener() {
            @Override
            public void loadStart() {
                LogUtils.i(TAG, "loadStart");
                setCheckIndicatorStatus(CheckIndicatorView.CheckIndicatorStatus.GETTING_LOG);
            }

            @Override
            public void loadFailed(int reason) {
                LogUtils.i(TAG, "loadFailed");
                // A failed load fades the log view out over 500ms, leaving the version block
                // visible.
                UiUtils.disappearView(500, new View[]{mLogView});
                if (reason == 1) {
                    setCheckIndicatorStatus(CheckIndicatorView.CheckIndicatorStatus.LOAD_SUCCEED);
                } else {
                    setCheckIndicatorStatus(CheckIndicatorView.CheckIndicatorStatus.LOAD_SUCCEED);
                }
                if (mLoadingLogView != null) {
                    mLoadingLogView.setStatus(CheckIndicatorView.CheckIndicatorStatus.LOAD_SUCCEED);
                }
            }

            @Override
            public void loadSucceed() {
                LogUtils.i(TAG, "loadSucceed");
                setCheckIndicatorStatus(CheckIndicatorView.CheckIndicatorStatus.LOAD_SUCCEED);
                SmartInstallUtils.popSmartInduceDialog(mActivity);
                if (mLoadingLogView != null) {
                    mLoadingLogView.setStatus(CheckIndicatorView.CheckIndicatorStatus.LOAD_SUCCEED);
                }
            }
        });
    }

    @Override
    public void recordTotalSize(long totalSize) {
        LogUtils.i(TAG, "recordTotalSize:" + totalSize);
        // The size text feeds the red-line width and the version block's spoken description. It
        // should therefore be set before recordVersion and before the red line starts.
        initInfoLayout(mRoot);
        if (mVersionSize == null || mDownloadControllerView == null) {
            return;
        }
        String sizeString = CommonUtils.getPackageSize(totalSize);
        mVersionSize.setText(sizeString);
        mDownloadControllerView.recordTotalLength(totalSize);
        // The spoken size is built from the formatted string, so screen readers read the number
        // instead of the raw text.
        mVersionSize.setContentDescription(StringUtils.getTTSNum(getContext(), sizeString));
    }

    @Override
    public void recordVersion(String version, String sinceVersion) {
        LogUtils.i(TAG, "recordVersion:" + version);
        initInfoLayout(mRoot);
        if (mLogView == null || mVersionInfoLayout == null) {
            return;
        }
        // The description combines the log view's version with the size text set at this moment; a
        // later recordTotalSize does not update it.
        mLogView.recordVersion(version);
        mLogView.recordFotaVersion(sinceVersion);
        mVersionInfoLayout.setContentDescription(StringUtils.getResFormatString(getContext(), R.string.tb_find_new_ver_size, mLogView.getVersion(), StringUtils.getTTSNum(getContext(), mVersionSize.getText().toString())));
    }

    @Override
    public void recordCrossVersion(String osVersion, int styleColor) {
        // Only stored here. initInfoLayout reads both values once at inflation, so this must come
        // before the first callback that inflates the info layout.
        mCrossVersion = osVersion;
        mStyleColor = styleColor;
        LogUtils.i(TAG, "osVersion:" + osVersion + ", styleColor:" + styleColor);
    }

    @Override
    public void recordOSVersion(String osVersion) {
        // Stored for logging only; no view shows this value.
        mOsVersionAliasText = osVersion;
        LogUtils.i(TAG, "osVersion:" + osVersion);
    }

    @Override
    public void recordIsFullPackage(boolean isFullPackage) {
        LogUtils.i(TAG, "recordIsFullPackage:" + isFullPackage);
        initInfoLayout(mRoot);
        if (mLogView == null) {
            return;
        }
        // Forwarded to the log view once the info layout exists.
        mLogView.recordIsFullPackage(isFullPackage);
    }


    @Override
    public boolean isResumeNow() {
        return isResumed();
    }

    @Override
    public void changeToNoVersion() {
        // Fades out explore, log and info layout. If the info layout was inflated, it reverses the
        // intro's end state: the checking layout shows again, the rect view rebounds, and the
        // wallpaper's translation, scale and alpha return to their start values. All three
        // statuses go back to CHECKING, and the log view is torn down 300ms later, while the 500ms
        // fade is still running. mInfoLayout stays set, so the info layout is not inflated again.
        LogUtils.i(TAG, "changeToNoVersion");
        UiUtils.disappearView(500, new View[]{mExplore, mLogView, mInfoLayout});
        if (mInfoLayout != null) {
            mCheckingLayout.setVisibility(View.VISIBLE);
            mRectView.rebound();
            mWallPaperParentLayout.setTranslationY(0);
            mWallPaperParentLayout.setVisibility(View.VISIBLE);
            mWallPaperLayout.setScaleY(1f);
            mWallPaperLayout.setScaleX(1f);
            mWallPaperLayout.setAlpha(1f);
            mLogView.resetPosition();
            setDownloadControllerStatus(DownloadControllerView.DownloadControllerStatus.CHECKING);
            setDownloadIndicatorStatus(DownloadIndicatorView.DownloadIndicatorStatus.CHECKING);
            setCheckIndicatorStatus(CheckIndicatorView.CheckIndicatorStatus.CHECKING);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mLogView.onDestroy();
                }
            }, 300);
        }
    }

    @Override
    public void setCheckIndicatorStatus(CheckIndicatorView.CheckIndicatorStatus status) {
        LogUtils.i(TAG, "setCheckIndicatorStatus:" + status);

        // When up to date, explore fades in only on that OS family. On export builds it also needs
        // the tips package installed and an India or ID region. The version text then shows and
        // showAlreadyNewest plays its entry animation.
        if (status == CheckIndicatorView.CheckIndicatorStatus.UP_TO_DATE) {
            if (APIVersionUtils.isOriginOs()
                    && (!ConstantsUtils.ISEXPORT
                    || (CommonUtils.isAppAvailable(mActivity, "com.vivo.Tips", true)
                    && (RegionUtils.isIndia() || "ID".equals(VersionUtils.getCountryRegion()))))) {
                UiUtils.appearView(500, new View[]{mExplore});
            }
            mCurrentVersionTextView.showVersion();
            UiUtils.appearView(0, new View[]{mAlreadyNewest});
            showAlreadyNewest();
        } else {
            UiUtils.disappearView(0, new View[]{mAlreadyNewest});
            // A finished check whose log has not arrived yet is shown with the finished state on
            // the check indicator.
            if (status == CheckIndicatorView.CheckIndicatorStatus.GETTING_LOG) {
                // 检测完成但未获取到版本内容时，按照完成状态显示
                status = CheckIndicatorView.CheckIndicatorStatus.LOAD_SUCCEED;
            }
            mCheckIndicatorView.setStatus(status);
            // Any status other than up-to-date hides the version text and explore at once, with no
            // fade.
            UiUtils.disappearView(0, new View[]{mCurrentVersionTextView, mExplore});
        }

    }

    /**
     * Over 300ms the indicator moves up by overY while the up-to-date text and version line rise
     * from overY to 0. The indicator switches to UP_TO_DATE only when the animation ends. Each
     * listener reads overY once when the animation is built.
     */
    private void showAlreadyNewest() {
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1f);
        animator.setDuration(300).setInterpolator(new PathInterpolator(0.25f, 0.1f, 0.25f, 1f));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            float overY = safeGetResources().getDimension(R.dimen.newest_origin_translationY_rom13);

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float percent = (float) animator.getAnimatedValue();
                mCheckIndicatorView.setTranslationY(-overY * percent);
                mAlreadyNewest.setTranslationY(overY * (1 - percent));
                mCurrentVersionTextView.setTranslationY(overY * (1 - percent));
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {

            float overY = safeGetResources().getDimension(R.dimen.newest_origin_translationY_rom13);
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                mCheckIndicatorView.setTranslationY(0);
                mAlreadyNewest.setTranslationY(overY);
                mCurrentVersionTextView.setTranslationY(overY);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mCheckIndicatorView.setStatus(CheckIndicatorView.CheckIndicatorStatus.UP_TO_DATE);
            }
        });
        animator.start();
    }

    @Override
    public void setDownloadIndicatorStatus(DownloadIndicatorView.DownloadIndicatorStatus status) {
        LogUtils.i(TAG, "setDownloadIndicatorStatus:" + status);
        // Ensures the info layout exists. Only the integrity-check success status has an effect
        // here: it starts the activity's install animation.
        initInfoLayout(mRoot);
        if (status == DownloadIndicatorView.DownloadIndicatorStatus.NTEGRITY_CHECK_SUCCEED) {
            mActivity.startInstallAnimation();
        }
    }

    @Override
    public void setDownloadControllerStatus(DownloadControllerView.DownloadControllerStatus status) {
        LogUtils.i(TAG, "setDownloadControllerStatus:" + status);
        initInfoLayout(mRoot);
        // Status is forwarded to the controller view once the info layout has provided it; the
        // switch below does nothing for any status.
        if (mDownloadControllerView != null) {
            mDownloadControllerView.setStatus(status);
        }
        switch (status) {
            case RUNNING:
                break;
            default:
                break;
        }
    }

    @Override
    public void refreshProgress(float progress) {
        LogUtils.i(TAG, "refreshProgress:" + progress);
        initInfoLayout(mRoot);
        // Progress reaches the controller view only after the info layout is inflated; earlier
        // values would have nowhere to go, so inflation happens first.
        if (mDownloadControllerView != null) {
            mDownloadControllerView.refreshProgress(progress);
        }
    }

    @Override
    public void showOneDialog(int dialogId) {
        LogUtils.i(TAG, "showOneDialog:" + dialogId);
        // Dialogs are owned by the activity; this fragment only passes the id through.
        mActivity.showOneDialog(dialogId);
    }

    @Override
    public void dismissOneDialog(int dialogId) {
        LogUtils.i(TAG, "dismissOneDialog:" + dialogId);
        mActivity.dismissOneDialog(dialogId);
    }

    @Override
    public void finishJob() {
        // The isFinishing check keeps repeated calls from finishing the activity twice.
        if (!mActivity.isFinishing()) {
            mActivity.finish();
        }
    }

    @Override
    public void finishJobToSetting() {
        // Same guard as finishJob, but the activity closes through its settings-return path.
        if (!mActivity.isFinishing()) {
            mActivity.finishToSetting();
        }
    }

    @Override
    public void showNightInstallPlanTips(String planTips, boolean enable, boolean update, boolean forceUpgrade) {
        // Unlike the other data callbacks, this one does not call initInfoLayout, so an earlier
        // callback must have inflated the info layout.
        mDownloadControllerView.showNightInstallPlanTips(planTips, enable, update, forceUpgrade);
    }

    /**
     * Inflates the cota stub once and wires its click to start an activity in another package by
     * explicit class name, with the system_has_updater flag, through JumpUtils. The view is
     * refreshed on every call. Needs mRoot, so it can run only after initView has stored it.
     */
    @Override
    public void resetCotaView() {
        if (mCotaView == null) {
            ViewStub stub = mRoot.findViewById(R.id.cota_view);
            mCotaView = (CotaView) stub.inflate();
            mCotaView.setOnClickListener(new CotaView.OnCotaClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClassName("com.vivo.cota", "com.vivo.cota.update.UpdateActivity");
                    intent.putExtra("system_has_updater", true);
                    JumpUtils.startActivitySafety(mActivity, intent);
                }
            });
        }
        mCotaView.refresh();
    }

    @Override
    public void toast(String mString) {
        // Toasts only while resumed, so messages that arrive in the background are dropped.
        if (isResumed()) {
            CommonUtils.postToast(mActivity, mString, Toast.LENGTH_SHORT);
        }
    }

    private void initLayoutParams() {
    }

    /**
     * Returns the attached activity instead of the base implementation. It is null before
     * onAttach, and every getContext lookup in this class resolves resources through the activity.
     */
    @Override
    public Context getContext() {
        return mActivity;
    }
}
