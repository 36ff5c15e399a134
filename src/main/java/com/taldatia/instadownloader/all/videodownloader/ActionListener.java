package com.taldatia.instadownloader.all.videodownloader;

/**
 * Callbacks for a download row's actions; each id names the row acted on.
 */
public interface ActionListener {

    /**
     * 暂停
     * @param id 行id
     */
    void onPauseDownload(int id);

    /**
     * 恢复
     * @param id 行id
     */
    void onResumeDownload(int id);

    /**
     * 移除
     * @param id 行id
     */
    void onRemoveDownload(int id);

    /**
     * 重试
     * @param id 行id
     */
    void onRetryDownload(int id);

}
