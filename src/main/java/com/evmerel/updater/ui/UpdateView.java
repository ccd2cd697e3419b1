package com.evmerel.updater.ui;

import com.evmerel.updater.ui.widget.CheckIndicatorView;
import com.evmerel.updater.ui.widget.DownloadControllerView;
import com.evmerel.updater.ui.widget.DownloadIndicatorView;
import com.vivo.updaterbaseframe.mvp.BaseView;

/**
 * Contract between the update presenter and its screen for version details, progress, indicators,
 * dialogs and page exit.
 */
public interface UpdateView extends BaseView {

    /**
     * Default animation duration in milliseconds used by views of this contract.
     */
    int DEFAULT_DURATION = 500;

    /**
     * 更新流程对外提供的状态，包括版本检查、日志获取、下载、校验和安装等阶段
     */
    enum Status {
        ERROR_SERVER_RESPONSE, // 服务器返回解析错误,
        ERROR_CONNECT_TO_SERVER, // 连接服务器异常,
        FETCHING, // 显示正在检查更新,
        UP_TO_DATE, // 显示当前检查版本是最新版本
        FETCHED_NEW_INFO_WITHOUT_DOWNLOADED,
        LOAD_LOG, // 显示正在获取日志,
        LOAD_LOG_SUCCEED, // 获取日志成功
        LOAD_LOG_REDOWNLOAD, // 获取日志失败
        DOWNLOAD_PROCESSING, // 显示正在下载文件
        DOWNLOAD_PREPARING,
        DOWNLOAD_RUNNING,
        DOWNLOAD_SUCCEED,
        DOWNLOAD_PAUSED,
        DOWNLOAD_WAITING_TO_RETRY,
        DOWNLOAD_ERROR, // 显示出现下载错误
        INTEGRITY_CHECKING,
        INSTALL_PREPARING,
        INTEGRITY_CHECK_FAILED,
        INTEGRITY_CHECK_SUCCEED,
        NETWORK_DISABLED, // 显示连接网络有问题,
        INSUFFICIENT_SPACE, // 显示存储空间不足
        CANNOT_CONNECT_SERVER_TO_DOWNLOAD, // 显示不能连接到服务器下载
        RE_DOWNLOAD, // 显示需要重新下载
        AB_INSTALLING, // 正在安装
        AB_INSTALL_SUCCEED, // 安装成功
        AB_INSTALL_FAILED // 安装失败
    }

    /**
     * Lower-case names mirror the activity lifecycle callbacks they represent.
     */
    enum LifeStatus {
        onCreated,
        onResumed,
        onPaused,
        onStopped,
        onDestroyed
    }

    /**
     * 在COTA检查更新成功后，通过此接口设置检查结果
     * @param newVersion cota检查中版本号
     * @param crossVersion 版本差值
     */
    void recordCrossVersion(String newVersion ,int crossVersion);

    /**
     * 设置获取的本次更新包新版本号
     * @param version 新版本号
     * @param mMakeVersion 新版本详细信息显示
     */
    void recordVersion(String version , String mMakeVersion);

    /**
     * 设置本地系统版本号
     * @param sysVersion 本地系统版本号
     */
    void recordOSVersion(String sysVersion);

    /**
     * 设置是否为全量更新包
     * @param isFullPackage true 全量更新包，false 差量更新包
     */
    void recordIsFullPackage(boolean isFullPackage);

    /**
     * 设置本次更新包的整包大小
     * @param totalSize 整个更新包的大小
     */
    void recordTotalSize(long totalSize);

    /**ota更新时，通过此接口将日志设置到日志页面
     * @param updateLog 更新内容，可能为HTML
     */
    void showUpdateLog(String updateLog);

    /**
     * 设置顶部更新按钮的状态
     * @param status 下载状态
     */
    void setDownloadIndicatorStatus(DownloadIndicatorView.DownloadIndicatorStatus status);

    /**
     * 设置检测指示器状态
     * @param status 检测指示器的状态
     */
    void setCheckIndicatorStatus(CheckIndicatorView.CheckIndicatorStatus status);

    /**
     * 设置按钮状态
     * @param status 此时按钮的状态
     */
    void setDownloadControllerStatus(DownloadControllerView.DownloadControllerStatus status);

    /**
     * 用来设置下载与更新过程中的进度，用在指示器上
     * @param progress 下载进度
     */
    void refreshProgress( float progress);

    /**
     * 此方法在显示夜间安装时间，以及取消安装时调用
     * @param time 时间
     * @param isNightInstall 当前是否在夜间安装
     * @param isPreInstall 是否开启预下载
     * @param isUserSetted 用户是否设置过时间
     */
    void showNightInstallPlanTips(String time , boolean isNightInstall, boolean isPreInstall, boolean isUserSetted);

    /**
     * 此页面退出前的各种退出方式都会调用的方法
     */
    void finishJob();

    /**
     * 此方法结束当前页面退出
     */
    void finishJobToSetting();

    /**
     * 清除当前UI里显示更新数据
     */
    void resetCotaView();

    /**
     * 当前页面是否处于 resume 状态
     */
    boolean isResumeNow();

    /**
     * 显示一个对话框
     * @param which 弹窗类型
     */
    void showOneDialog(int which);

    /**
     * 关闭一个dialog
     * @param which 关闭的弹窗类型
     */
    void dismissOneDialog(int which);

    /**
     * Switches the screen to the state where no new version is available.
     */
    void changeToNoVersion();

    void toast(String msg);
}
