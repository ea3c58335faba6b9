/*
 * Plays a video playlist full screen in a TV player view and picks the starting quality from the
 * user's saved choice, the measured bandwidth, the playlist's default entry or the first available
 * URL. initPlayer reads the playlist, file item and title from the launching intent, fills the
 * five quality URLs and chooses a quality index; ijkPlayerPlay then starts playback near the
 * stored view offset. One Handler receives the replies from the subtitle, quality and position
 * requests. It also drives two self-rescheduling loops: one decides after start whether to show
 * the Blu-ray privilege dialog, and the other saves the play position every 10 seconds while the
 * video plays. Privileges are read from the session's user info on every check, and onDestroy
 * clears and nulls the handler.
 */
package com.cyveto.pantv.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.baidu.cloud.media.player.BDCloudMediaPlayer;
import com.cyveto.pantv.R;
import com.cyveto.pantv.SessionCache;
import com.cyveto.pantv.api.video.SubtitleListRequest;
import com.cyveto.pantv.api.video.VideoP1080Request;
import com.cyveto.pantv.api.video.DefaultVideoOptRequest;
import com.cyveto.pantv.api.video.VideoViewSaveRequest;
import com.cyveto.pantv.api.video.SubtitleSelectTask;
import com.cyveto.pantv.entity.VideoAudioSelectInfo;
import com.cyveto.pantv.support.NoPrivilegeDialog;
import com.cyveto.pantv.support.VideoAudioSelectStore;
import com.dl7.player.media.IjkPlayerViewTV;
import com.valvavia.base.entity.FSGetVideo;
import com.valvavia.base.entity.FileItem;
import com.valvavia.base.entity.SubtitleListInfo;
import com.valvavia.base.entity.UserGetInfo;
import com.valvavia.base.entity.VideoPlayListInfo;
import com.valvavia.base.util.BroadcastUtil;
import com.valvavia.base.util.DateUtil;
import com.valvavia.base.util.LogUtil;
import com.valvavia.base.util.NetworkChangeReceiver;
import com.valvavia.base.util.StringUtils;
import com.valvavia.base.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class IjkFullscreenActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = IjkFullscreenActivity.class.getSimpleName();
    /**
     * Playback resumes this many milliseconds before the saved offset. For example, a saved offset
     * of 60000 starts at 53000, and an offset of 7000 or less starts from the beginning.
     */
    private static int SKIP_TIP_MILLIS = 7000;

    private String videoTitle;
    ArrayList<VideoPlayListInfo> playlist;
    IjkPlayerViewTV playerView;
    View loadingLayout;
    FileItem fileItem;
    SubtitleListInfo subtitleList;

    /**
     * These two codes share one switch with the numeric cases in activityHandler and with
     * IjkPlayerViewTV.MSG_AUDIO_SWITCHED, so they must stay distinct from all of them.
     */
    private final int MSG_SENDTO_PAUSE = 859059283;
    private final int MSG_SENDTO_POSITION = 859059284;

    /**
     * Holds the stream URL for each of the five quality names, filled by parsePlaylistUrls. A null
     * value means no playlist entry with that name has been seen. mediaQuality indexes these in
     * this order, 0 through 4, which is the argument order of setQualityUrls.
     */
    private String originalUrl = null, standardUrl = null, highUrl = null;
    private String superUrl = null, blueRayUrl = null;
    public static final int QUALITY_UNSET = -1;

    /**
     * Holds an index 0 to 4 into the URLs above, or QUALITY_UNSET until parseQuality or
     * selectQualityIndex assigns one.
     */
    @SuppressLint("WrongConstant")
    int mediaQuality = QUALITY_UNSET;

    private Context activityContext;
    private Dialog dialog;
    Button confirmButton;
    private View dialogView;
    private FSGetVideo videoInfo;
    /**
     * qualityName is the quality name taken from the video info's bitrate id or from
     * onDefinitionChanged, and an empty value means no choice was made. bandwidth comes from the
     * video info and stays 0 when that info is absent.
     */
    private String qualityName = "";
    private long bandwidth = 0;
    /**
     * With firstResume set, onResume requests subtitles and hands the handler to the player only
     * once. Later resumes restart playback only if onPause recorded in playerWasPlaying that the
     * video was running.
     */
    private boolean firstResume = true;
    boolean playerWasPlaying = false;
    /**
     * Limits the Blu-ray privilege dialog to one showing per activity instance.
     */
    private boolean privilegeDialogShown = false;


    /**
     * The extra keys must match the ones initPlayer reads back. The list and file item travel as
     * Serializable values.
     */
    public static Intent createIntent(Context context, String title, ArrayList<VideoPlayListInfo> list, String userID, FileItem fileItem) {
        Intent intent = new Intent(context, IjkFullscreenActivity.class);
        Bundle args = new Bundle();
        args.putSerializable("playlist", list);
        args.putSerializable("fileitem", fileItem);
        args.putString("videoTitle", title);
        args.putString("userID", userID);
        intent.putExtras(args);
        return intent;
    }

    public static void start(Context context, String title, ArrayList<VideoPlayListInfo> list, String userID, FileItem fileItem) {
        context.startActivity(createIntent(context, title, list, userID, fileItem));
    }

    /**
     * Returns false when the user info, its data or its privilege object is missing, so a session
     * whose user info is not loaded counts as having no Blu-ray privilege.
     */
    private boolean hasBluRayPrivilege() {
        UserGetInfo userGetInfo = SessionCache.getInstance().userInfo;
        if (userGetInfo != null && userGetInfo.getData() != null && userGetInfo.getData().getPrivilege() != null) {
            return userGetInfo.getData().getPrivilege().isCloudVideoBD();
        }
        return false;
    }

    /**
     * Callbacks the player view uses to drive the loading overlay, ask about privileges and report
     * the user's subtitle, quality and audio choices. Each privilege check returns false when the
     * user info is incomplete.
     */
    IjkPlayerViewTV.MainUiListener mainUIListener = new IjkPlayerViewTV.MainUiListener() {
        @Override
        public void showLoading() {
            loadingLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public void hideLoading() {
            loadingLayout.setVisibility(View.GONE);
        }

        @Override
        public boolean isPlayLocked() {
            return loadingLayout.getVisibility() == View.VISIBLE;
        }

        /** 是否能使用蓝光 */
        @Override
        public boolean canUseBlueRay() {
            return hasBluRayPrivilege();
        }

        /** 是否能使用多倍速度 */
        @Override
        public boolean canUseSpeed() {
            UserGetInfo userGetInfo = SessionCache.getInstance().userInfo;
            if (userGetInfo != null && userGetInfo.getData() != null && userGetInfo.getData().getPrivilege() != null) {
                return userGetInfo.getData().getPrivilege().isMultiplesPlay();
            }
            return false;
        }

        @Override
        public void showBlueRayVipTip() {
            openPurchasePage();
        }

        @Override
        public void showSpeedVipTip() {
            NoPrivilegeDialog.getInstance().showPrivilegeDialog(IjkFullscreenActivity.this, NoPrivilegeDialog.PRIVILEGE_SPEED);
        }

        /** 是否能使用字幕 */
        @Override
        public boolean canUseSubtitle() {
            UserGetInfo userGetInfo = SessionCache.getInstance().userInfo;
            if (userGetInfo != null && userGetInfo.getData() != null && userGetInfo.getData().getPrivilege() != null) {
                return userGetInfo.getData().getPrivilege().isSubtitlesPlay();
            }
            return false;
        }

        @Override
        public void showSubtitleVipTip() {
            NoPrivilegeDialog.getInstance().showPrivilegeDialog(IjkFullscreenActivity.this, NoPrivilegeDialog.PRIVILEGE_SUBTITLE);
        }

        @Override
        public void onSubtitleFirstUse() {
            new SubtitleSelectTask(fileItem, SubtitleSelectTask.TYPE_ON).start(activityHandler);
        }

        @Override
        public void closeSubtitle() {
            new SubtitleSelectTask(fileItem, SubtitleSelectTask.TYPE_OFF).start(activityHandler);
        }

        @Override
        public void onSubtitleSelected(String subtitleName) {
            SubtitleSelectTask subtitleTask = new SubtitleSelectTask(fileItem, SubtitleSelectTask.TYPE_SPECIFIC_FILE);
            if (subtitleList != null && subtitleList.getData().size() > 0) {
                for (int i = 0; i < subtitleList.getData().size(); i++) {
                    if (subtitleList.getData().get(i).getName().equalsIgnoreCase(subtitleName)) {
                        subtitleTask.setSubtitleFileId(subtitleList.getData().get(i).getSubtitlesFileId());
                        subtitleTask.start(activityHandler);
                        playerView.setShowToastSubtitleLoad(true); //显示一个字幕切换成功的toast
                        break;
                    }
                }
            }
        }

        /** 切换到某一个清晰度 */
        @Override
        public void onDefinitionChanged(String definition) {
            saveQuality(definition);
        }

        @Override
        public int getSavedAudioTrack() {
            UserGetInfo userGetInfo = SessionCache.getInstance().userInfo;
            if (userGetInfo != null && userGetInfo.getData() != null) {
                List<VideoAudioSelectInfo> listInfo = VideoAudioSelectStore.getInstance().query(fileItem.getResourceId(), userGetInfo.getData().getUserId());
                if (listInfo != null && listInfo.size() > 0) {
                    return listInfo.get(0).getVideo_audio_index();
                }
            }
            return -1;
        }
    };


    /**
     * Chooses the index in four stages, and each later stage runs only while the index is still
     * unset. The stages check, in order, the entry named qualityName, the first entry cheaper than
     * bandwidth, the entry flagged as default, and finally the first non-empty URL. If
     * mediaQuality was already set before the call, only the first stage can change it.
     */
    @SuppressLint("WrongConstant")
    private void parseQuality() {
        LogUtil.info(TAG, "<parseQuality> enter");
        if (playlist != null && playlist.size() > 0) {
            if (!StringUtils.isNullOrEmpty(qualityName)) {
                for (int i = 0; i < playlist.size(); i++) {
                    // The first stage keeps looping after a match, so if several entries match,
                    // the last one wins. A qualityName that is not one of the five names leaves
                    // the index unset.
                    if (playlist.get(i).getName().equalsIgnoreCase("原画") && playlist.get(i).getName().equalsIgnoreCase(qualityName)) {
                        mediaQuality = 0;
                    }
                    if (playlist.get(i).getName().equalsIgnoreCase("标清") && playlist.get(i).getName().equalsIgnoreCase(qualityName)) {
                        mediaQuality = 1;
                    }
                    if (playlist.get(i).getName().equalsIgnoreCase("高清") && playlist.get(i).getName().equalsIgnoreCase(qualityName)) {
                        mediaQuality = 2;
                    }
                    if (playlist.get(i).getName().equalsIgnoreCase("超清") && playlist.get(i).getName().equalsIgnoreCase(qualityName)) {
                        mediaQuality = 3;
                    }
                    if (playlist.get(i).getName().equalsIgnoreCase("蓝光") && playlist.get(i).getName().equalsIgnoreCase(qualityName)) {
                        mediaQuality = 4;
                    }
                }
            }

            // Takes the first entry, in list order, whose bandwidth is below the bandwidth field.
            // For example, with bandwidth 3000 and entry bandwidths 5000 then 2000, the second
            // entry is taken. The loop breaks even when that entry's name is not one of the five,
            // which leaves the index unset.
            if (mediaQuality == QUALITY_UNSET) {
                for (int i = 0; i < playlist.size(); i++) {
                    if (playlist.get(i).getBandwidth() < bandwidth) {
                        LogUtil.info(TAG, "bandwidth :" + bandwidth + ",getBandwidth:" + playlist.get(i).getBandwidth());
                        if (playlist.get(i).getName().equalsIgnoreCase("原画")) {
                            mediaQuality = 0;
                        }
                        if (playlist.get(i).getName().equalsIgnoreCase("标清")) {
                            mediaQuality = 1;
                        }
                        if (playlist.get(i).getName().equalsIgnoreCase("高清")) {
                            mediaQuality = 2;
                        }
                        if (playlist.get(i).getName().equalsIgnoreCase("超清")) {
                            mediaQuality = 3;
                        }
                        if (playlist.get(i).getName().equalsIgnoreCase("蓝光")) {
                            mediaQuality = 4;
                        }
                        break;
                    }
                }
            }

            // Among the entries flagged as default, the last one with a known name wins.
            if (mediaQuality == QUALITY_UNSET) {
                for (int i = 0; i < playlist.size(); i++) {
                    if (playlist.get(i).getName().equalsIgnoreCase("原画") && playlist.get(i).isDefault()) {
                        mediaQuality = 0;
                    }
                    if (playlist.get(i).getName().equalsIgnoreCase("标清") && playlist.get(i).isDefault()) {
                        mediaQuality = 1;
                    }
                    if (playlist.get(i).getName().equalsIgnoreCase("高清") && playlist.get(i).isDefault()) {
                        mediaQuality = 2;
                    }
                    if (playlist.get(i).getName().equalsIgnoreCase("超清") && playlist.get(i).isDefault()) {
                        mediaQuality = 3;
                    }
                    if (playlist.get(i).getName().equalsIgnoreCase("蓝光") && playlist.get(i).isDefault()) {
                        mediaQuality = 4;
                    }
                }
            }

            // The last resort follows URL order, so a non-empty originalUrl always gives index 0
            // at this stage.
            if (mediaQuality == QUALITY_UNSET) {
                if (!StringUtils.isNullOrEmpty(originalUrl)) {
                    mediaQuality = 0;
                } else if (!StringUtils.isNullOrEmpty(standardUrl)) {
                    mediaQuality = 1;
                } else if (!StringUtils.isNullOrEmpty(highUrl)) {
                    mediaQuality = 2;
                } else if (!StringUtils.isNullOrEmpty(superUrl)) {
                    mediaQuality = 3;
                } else if (!StringUtils.isNullOrEmpty(blueRayUrl)) {
                    mediaQuality = 4;
                }
            }
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the activity, so
     * every reply and loop tick runs on that thread.
     */
    Handler activityHandler = new Handler() {
        @Override
        @SuppressLint("WrongConstant")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 536871184:
                    LogUtil.info(TAG, "VALVAVIAProtoConst.MSG_SUBTITLE_GET_LIST_OK");
                    // The list is applied only when both the message payload and the session video
                    // are present. The subtitle on or off state comes from the session's video
                    // data.
                    if (msg.obj != null && SessionCache.getInstance().fsVideo != null) {
                        subtitleList = (SubtitleListInfo) msg.obj;
                        //这里要给字幕列表赋值
                        playerView.setSubtitleList(subtitleList, SessionCache.getInstance().fsVideo.getData().getSubtitlesSwitch());
                    }
                    break;
                case 536871185:
                    LogUtil.info(TAG, "VALVAVIAProtoConst.MSG_SUBTITLE_GET_LIST_FAIL");
                    break;
                case 536871186:
                    LogUtil.info(TAG, "VALVAVIAProtoConst.MSG_SUBTITLE_SELECT_OK");
                    // Fetches the list again after a selection so the player receives the updated
                    // list through the first case above.
                    new SubtitleListRequest(fileItem).start(activityHandler);
                    break;
                case 536871187:
                    LogUtil.info(TAG, "VALVAVIAProtoConst.MSG_SUBTITLE_SELECT_FAIL");
                    break;

                case 536871002: {
                    // Replaces the playlist with the session cache's copy, reparses the URLs and
                    // forces index 4 before restarting playback. Names missing from the new list
                    // keep the URLs from the previous one, because parsePlaylistUrls does not
                    // clear them.
                    playlist = SessionCache.getInstance().videoPlayLists;
                    parsePlaylistUrls();
                    mediaQuality = 4;
                    playerView.setPlaylist(playlist);
                    ijkPlayerPlay();
                    break;
                }

                // Polls every 500 ms while the player is neither playing nor showing its reload
                // layout. Once either becomes true, it shows the privilege dialog at most once,
                // pauses only if the dialog was shown now, and stops rescheduling.
                case MSG_SENDTO_PAUSE:
                    if (!playerView.isPlaying() && playerView.reloadLayout.getVisibility() != View.VISIBLE) {
                        LogUtil.info(TAG, "<handleMessage>,sendEmptyMessageDelayed(MSG_SENDTO_PAUSE, 500)");
                        sendDelayedMessage(MSG_SENDTO_PAUSE, 500);
                    } else {
                        LogUtil.info(TAG, "<handleMessage>,showConformDialog");
                        if (showNoPrivilegeDialogOnce()) {
                            playerView.pauseIfPlaying();
                        }
                    }
                    break;
                case MSG_SENDTO_POSITION:
                    // A tick that finds the player stopped ends the loop, and onResume starts it
                    // again.
                    if (playerView.isPlaying()) {
                        LogUtil.info(TAG, "<handleMessage>,MSG_SENDTO_POSITION");
                        savePlayPosition();
                        sendDelayedMessage(MSG_SENDTO_POSITION, 10000); //每10秒记录一次播放位置
                    }
                    break;
                case IjkPlayerViewTV.MSG_AUDIO_SWITCHED://获取蓝光视频音轨信息 AudioTrackInfo
                    UserGetInfo userGetInfo = SessionCache.getInstance().userInfo;
                    if (userGetInfo != null && userGetInfo.getData() != null) {
                        VideoAudioSelectInfo info = new VideoAudioSelectInfo();
                        info.setUser_id(userGetInfo.getData().getUserId());
                        info.setFile_resource_id(fileItem.getResourceId());
                        // The payload is a boxed Integer that the cast unboxes. It is stored per
                        // user and file resource, and getSavedAudioTrack reads it back.
                        info.setVideo_audio_index((int) msg.obj);
                        VideoAudioSelectStore.getInstance().save(info);
                    }
                    break;
                default: {
                    LogUtil.info(TAG, "<handleMessage> msg.what:0x" + Integer.toHexString(msg.what));
                    break;
                }
            }
        }
    };

    private void sendDelayedMessage(int msgType, int delay) {
        if (activityHandler != null) {
            activityHandler.sendEmptyMessageDelayed(msgType, delay);
        }
    }

    /**
     * Returns true only when index 4 is selected, a Blu-ray URL exists, the user lacks the
     * privilege and the dialog has not been shown before. The caller pauses playback only in that
     * case.
     */
    private boolean showNoPrivilegeDialogOnce() {
        //如果是蓝光地址并且用户没有蓝光播放权限，不播放视频，弹窗显示
        if (mediaQuality == 4 && !StringUtils.isNullOrEmpty(blueRayUrl) && !hasBluRayPrivilege() && !privilegeDialogShown) {
            showNoPrivilegeDialog();
            privilegeDialogShown = true;
            return true;
        }
        return false;
    }

    /**
     * First refreshes qualityName and bandwidth from the video info, which needs the playlist
     * already assigned for getNameById. If several entries share a name, the last entry's URL
     * wins.
     */
    private void parsePlaylistUrls() {
        loadBitrateFromVideo();
        if (playlist != null && playlist.size() > 0) {
            for (int i = 0; i < playlist.size(); i++) {
                if (playlist.get(i).getName().equalsIgnoreCase("原画")) {
                    originalUrl = playlist.get(i).getUrl();
                }
                if (playlist.get(i).getName().equalsIgnoreCase("标清")) {
                    standardUrl = playlist.get(i).getUrl();
                }
                if (playlist.get(i).getName().equalsIgnoreCase("高清")) {
                    highUrl = playlist.get(i).getUrl();
                }
                if (playlist.get(i).getName().equalsIgnoreCase("超清")) {
                    superUrl = playlist.get(i).getUrl();
                }
                if (playlist.get(i).getName().equalsIgnoreCase("蓝光")) {
                    blueRayUrl = playlist.get(i).getUrl();
                }
            }
        }
    }

    /**
     * This method and the dialog's dismiss listener both null the field, so the next
     * showNoPrivilegeDialog builds a new dialog.
     */
    private void closeDialog() {
        if (null != dialog && dialog.isShowing()) {
            LogUtil.debug(TAG, "closeDialog");
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * The three lookups below match the first entry, ignoring case. When nothing matches or the
     * playlist is empty, they fall back to 0, "0" and "" respectively.
     */
    private long getBandwidthByName(String name) {
        if (playlist != null && playlist.size() > 0) {
            for (int i = 0; i < playlist.size(); i++) {
                if (playlist.get(i).getName().equalsIgnoreCase(name)) {
                    return playlist.get(i).getBandwidth();
                }
            }
        }
        return 0;
    }

    private String getIdByName(String name) {
        if (playlist != null && playlist.size() > 0) {
            for (int i = 0; i < playlist.size(); i++) {
                if (playlist.get(i).getName().equalsIgnoreCase(name)) {
                    return playlist.get(i).getId();
                }
            }
        }
        return "0";
    }

    private String getNameById(int id) {
        if (playlist != null && playlist.size() > 0) {
            for (int i = 0; i < playlist.size(); i++) {
                // Compares the entry id text with the decimal form of the id, so id 3 matches an
                // entry whose id is "3".
                if (playlist.get(i).getId().equalsIgnoreCase("" + id)) {
                    return playlist.get(i).getName();
                }
            }
        }
        return "";
    }


    /**
     * qualityName must be set before selectQualityIndex, because that method reads it. For a name
     * not in the playlist, the request carries id "0" and bandwidth "0".
     */
    private void saveQuality(String name) {
        LogUtil.info(TAG, "saveQualityInfo:" + name);
        qualityName = name;
        selectQualityIndex();
        new DefaultVideoOptRequest(getIdByName(name), "" + getBandwidthByName(qualityName)).start(activityHandler);
    }

    @SuppressLint("WrongConstant")
    private void selectQualityIndex() {
        if (!StringUtils.isNullOrEmpty(qualityName)) {
            for (int i = 0; i < playlist.size(); i++) {
                if (playlist.get(i).getName().equalsIgnoreCase("原画") && playlist.get(i).getName().equalsIgnoreCase(qualityName)) {
                    mediaQuality = 0;
                }
                if (playlist.get(i).getName().equalsIgnoreCase("标清") && playlist.get(i).getName().equalsIgnoreCase(qualityName)) {
                    mediaQuality = 1;
                }
                if (playlist.get(i).getName().equalsIgnoreCase("高清") && playlist.get(i).getName().equalsIgnoreCase(qualityName)) {
                    mediaQuality = 2;
                }
                if (playlist.get(i).getName().equalsIgnoreCase("超清") && playlist.get(i).getName().equalsIgnoreCase(qualityName)) {
                    mediaQuality = 3;
                }
                if (playlist.get(i).getName().equalsIgnoreCase("蓝光") && playlist.get(i).getName().equalsIgnoreCase(qualityName)) {
                    mediaQuality = 4;
                }
            }
        }
    }

    /**
     * Saves only when the position is above 0, a resource id is set, and the position is more than
     * one second before the end. For example, with a duration of 120000, a position of 119500 is
     * not saved. The id comes from the static VideoP1080Request.resourceId, not from fileItem.
     */
    private void savePlayPosition() {
        LogUtil.info(TAG, "<savePlayPosition> enter");
        if (playerView.getCurPosition() > 0 && !StringUtils.isNullOrEmpty(VideoP1080Request.resourceId)) {
            if (playerView.getCurPosition() < (playerView.getDuration() - 1000)) {
                new VideoViewSaveRequest(VideoP1080Request.resourceId, playerView.getCurPosition(), playerView.getDuration()).start(activityHandler);
            }
        } else {
            LogUtil.info(TAG, "getCurPosition is: 0");
        }
        LogUtil.info(TAG, "<savePlayPosition> end");
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Both the saved offset and the end check are in milliseconds; the play duration arrives in
     * seconds and is multiplied by 1000. For example, an offset of 60000 in a 100 s video passes
     * both checks (60000 > 7000 and 40000 > 1000), so playback skips to 53000. Without video info,
     * both values stay 0 and no skip happens.
     */
    @SuppressLint("WrongConstant")
    private void ijkPlayerPlay() {
        LogUtil.info(TAG, "<ijkPlayerPlay> enter");
        if (playlist != null && playlist.size() > 0) {
            LogUtil.info(TAG, "mMediaQulity:" + mediaQuality);
            long msPosition = 0;
            long videoLength = 0;
            if (videoInfo != null && videoInfo.getData() != null) {
                msPosition = videoInfo.getData().getViewOffsetMills();
                videoLength = videoInfo.getData().getPlayDuration() * 1000L;
            }
            playerView.setQualityUrls(originalUrl, standardUrl, highUrl, superUrl, blueRayUrl)
                    .switchQuality(mediaQuality).startPlayback();
            if (msPosition > SKIP_TIP_MILLIS && (videoLength - msPosition) > 1000) {
                LogUtil.info(TAG, "setSkipTip:" + DateUtil.formatClock((int)msPosition - SKIP_TIP_MILLIS));
                playerView.skipToPosition((int)msPosition - SKIP_TIP_MILLIS);
            }
        } else {
            LogUtil.info(TAG, "<ijkPlayerPlay> mPlaylist is null");
        }
    }

    /**
     * Must run after setContentView, because it looks up views. videoInfo is assigned before
     * parsePlaylistUrls, which reads it through loadBitrateFromVideo. The URLs are parsed before
     * parseQuality, whose last stage reads them. The view returned by initListeners replaces the
     * field, and the pause-check loop starts 500 ms later.
     */
    private void initPlayer() {

        BDCloudMediaPlayer.setAppId("YOUR_BAIDU_APP_ID");
        BDCloudMediaPlayer.setAK("YOUR_BAIDU_ACCESS_KEY");

        videoInfo = SessionCache.getInstance().fsVideo;
        playerView = findViewById(R.id.ijkplayer);
        loadingLayout = findViewById(R.id.loadingLayout);

        Bundle args = getIntent().getExtras();
        if (args != null) {
            videoTitle = args.getString("videoTitle");
            playlist = (ArrayList<VideoPlayListInfo>) args.getSerializable("playlist");
            fileItem = (FileItem) args.getSerializable("fileitem");
            parsePlaylistUrls();
            parseQuality();
        }
        playerView = playerView.initListeners();
        playerView.setPlaylist(playlist); //TODO 备份播放列表如果为null，是不是就没有办法了？
        playerView.setMainUIListener(mainUIListener);
        registerNetworkReceiver();

        sendDelayedMessage(MSG_SENDTO_PAUSE, 500); //延迟0.5秒，检查视频播放是否异常
    }

    /**
     * When the video info or its data is missing, the previous qualityName and bandwidth are kept.
     */
    private void loadBitrateFromVideo() {
        if (videoInfo != null && videoInfo.getData() != null) {
            qualityName = getNameById(videoInfo.getData().getBitrateId());
            bandwidth = videoInfo.getData().getBandwidth();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.info(TAG, "<onCreate> enter");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ijkplayer);
        activityContext = this;
        // initPlayer fills the URLs and the index that ijkPlayerPlay then uses.
        initPlayer();
        ijkPlayerPlay();
    }

    @Override
    protected void onPause() {
        LogUtil.info(TAG, "<onPause>");
        super.onPause();
        // Only sets the flag, and onResume clears it, so playback restarts only if it was running
        // at the moment of pausing.
        if (playerView.isPlaying()) {
            playerWasPlaying = true;
        }
        playerView.pausePlayback();
    }

    @Override
    protected void onResume() {
        LogUtil.info(TAG, "<onResume> enter");
        super.onResume();
        // Removes any pending tick first so that repeated resumes never run two position loops at
        // once.
        activityHandler.removeMessages(MSG_SENDTO_POSITION);
        activityHandler.sendEmptyMessageDelayed(MSG_SENDTO_POSITION, 10000);
        if (firstResume) {
            new SubtitleListRequest(fileItem).start(activityHandler);
            playerView.setActivityHandler(activityHandler);
            firstResume = false;
        } else if (playerWasPlaying) {
            LogUtil.info(TAG, "<onResume> mbPlayerViewPause is true");
            playerWasPlaying = false;
            playerView.startPlayback();
        }
    }

    /**
     * The receiver is registered in initPlayer and unregistered in onDestroy, so it stays active
     * while the activity is paused too.
     */
    private void registerNetworkReceiver() {
        IntentFilter intentFilter = new IntentFilter(NetworkChangeReceiver.MOBILE_CONNECTED_ACTION);
        intentFilter.addAction(NetworkChangeReceiver.WIFI_CONNECTED_ACTION);
        intentFilter.addAction(NetworkChangeReceiver.NET_DISCONNECTED_ACTION);
        BroadcastUtil.registerReceiver(this, networkReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        LogUtil.info(TAG, "<onDestroy>");
        NoPrivilegeDialog.getInstance().dismissDialog();
        super.onDestroy();
        // Runs before releasePlayer, because it reads the position and duration from the player.
        savePlayPosition();
        BroadcastUtil.unregisterReceiver(this, networkReceiver);
        playerView.releasePlayer();
        // Queued messages are dropped, and with the handler nulled, sendDelayedMessage drops any
        // further scheduling.
        activityHandler.removeCallbacksAndMessages(null);
        activityHandler = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (playerView != null) {
            LogUtil.info("TAG_TEST1", "IjkFullscreenActivity <onKeyDown> enter");
            // The player view handles keys first, and the activity's default handling gets only
            // the keys the player view does not consume.
            if (playerView.onKeyDown(keyCode, event)) {
                return true;
            }
            return super.onKeyDown(keyCode, event);
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        LogUtil.info(TAG, "<onConfigurationChanged>,enter");
        // Calls getResources only so that it resets the font scale before the superclass handles
        // the new configuration.
        if (configuration.fontScale != 1) {
            getResources();
        }
        super.onConfigurationChanged(configuration);
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        if (configuration.fontScale != 1) {
            configuration.fontScale = 1;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return resources;
    }

    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.info(TAG, "<networkChangeReceiver> onReceive action:" + intent.getAction());
            // ACTION_MOBILE_CONNECTED is registered but only logged. Wi-Fi reconnection restarts
            // playback if it is stopped while the screen is in front; onResume restarts it after.
            if (intent.getAction().equalsIgnoreCase(NetworkChangeReceiver.NET_DISCONNECTED_ACTION)) {
                ToastUtil.show(IjkFullscreenActivity.this, "网络已断开，请检查网络！",0);
            } else if (intent.getAction().equalsIgnoreCase(NetworkChangeReceiver.WIFI_CONNECTED_ACTION)) {
                if (!playerView.isPlaying() && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    playerView.startPlayback();
                }
            }
        }
    };

    /**
     * Builds the dialog once and reuses it while the field is non-null. Because the dialog cannot
     * be cancelled, the confirm button is the only way to close it.
     */
    public void showNoPrivilegeDialog() {
        if (dialog == null) {
            dialog = new Dialog(this, R.style.dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_no_privilege_bd, null);
            confirmButton = dialogView.findViewById(R.id.btn_confirm);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeDialog();
                    // With a single playlist entry and a Blu-ray URL present, the activity
                    // finishes; otherwise, it resumes playback if stopped.
                    if (playlist.size() == 1 && !StringUtils.isNullOrEmpty(blueRayUrl)) {
                        finish();
                    } else {
                        if (!playerView.isPlaying()) {
                            playerView.startPlayback();
                        }
                    }
                }
            });
            dialog.setContentView(dialogView);
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.width = (int) getResources().getDimension(R.dimen.w_1000);
            lp.height = (int) getResources().getDimension(R.dimen.w_800);
            lp.gravity = Gravity.CENTER;
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Clears the field on any dismissal so a later call builds a new dialog.
                    if (dialog != null) {
                        dialog = null;
                    }
                }
            });
        }
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // When the player view reports that it handled back, the activity stays open.
        if (playerView.onBackPressedHandled()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Shows the shared NoPrivilegeDialog for the Blu-ray privilege rather than this activity's own
     * dialog.
     */
    private void openPurchasePage() {
        NoPrivilegeDialog.getInstance().showPrivilegeDialog(this, NoPrivilegeDialog.PRIVILEGE_BLUE_RAY);
    }

}
