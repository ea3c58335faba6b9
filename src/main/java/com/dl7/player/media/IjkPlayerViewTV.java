/*
 * Wraps an IjkVideoView in a TV-remote player screen. It inflates the layout, keeps the seek bar
 * and clock labels current through a self-rescheduling handler message, and drives a sliding main
 * menu and a fading sub menu for quality, speed, subtitle and audio-track choices from D-pad keys.
 * One background thread looks up the subtitle cue for the playback position and hands it to the
 * handler for display, and a connectivity receiver feeds a three-second reconnect poll after
 * interruptions. Hosts construct the view with an AppCompatActivity, set the MainUiListener, call
 * initListeners and then setQualityUrls or playUrl, and end with releasePlayer, which unregisters
 * the receiver.
 */
package com.dl7.player.media;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.cloud.media.player.IMediaPlayer;
import com.baidu.cloud.media.player.misc.BDCloudTrackInfo;
import com.baidu.cloud.media.player.misc.ITrackInfo;
import com.dl7.player.R;
import com.dl7.player.adapter.MainMenuAdapter;
import com.dl7.player.adapter.SubMenuAdapter;
import com.dl7.player.model.AudioTrackItem;
import com.dl7.player.subtitle.AnalysisInfo;
import com.dl7.player.subtitle.SubtitleUtils;
import com.dl7.player.widgets.TVSeekBar;
import com.valvavia.base.entity.SubtitleListInfo;
import com.valvavia.base.entity.VideoPlayListInfo;
import com.valvavia.base.util.DateUtil;
import com.valvavia.base.util.LogUtil;
import com.valvavia.base.util.NetworkUtils;
import com.valvavia.base.util.StringUtils;
import com.valvavia.base.util.ToastUtil;
import com.valvavia.base.view.TvRecyclerView;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.List;

/**
 * Player view that owns every control and menu of the TV screen; all UI work runs on its handler,
 * while the subtitle poller and subtitle loading run on their own threads.
 */
public class IjkPlayerViewTV extends FrameLayout implements View.OnClickListener {
    /**
     * Only positive values are kept, so zero or a negative position leaves the earlier pending
     * seek in place; the value is used once by the next playUri or resumePlayback.
     */
    public void setCurPosition(int curPosition) {
        if (curPosition > 0) {
            pendingPosition = curPosition;
        }

    }
    private static final String TAG = IjkPlayerViewTV.class.getSimpleName();
    /**
     * Starts at 1000 and is replaced by initSeekBar once the player reports it is prepared, after
     * which one progress step equals one second of media.
     */
    public int maxProgress   = 1000;//进度条最大值
    /**
     * End time in ms of the cue last found by the poller; it is static, so every instance shares
     * it, and it is written under the view's lock and read when the cue is shown.
     */
    private static int analysisEndPosition = 0;
    private IjkVideoView videoView;
    private  Matrix frameMatrix = new Matrix();
    private  Matrix tempMatrix = new Matrix();
    private LinearLayout topBar;
    private TextView curTimeText;
    private TVSeekBar seekBar;
    private TextView endTimeText;
    private LinearLayout bottomBar;
    private ImageView playCircle;
    private TextView speedText;
    private TextView qualityText;
    private TextView audioText;
    private TextView analysisText;
    private String[] qualityNames; // 清晰度名称
    private View mainMenuLayout; // 主菜单布局
    private TvRecyclerView mainMenuRecycler; // 主菜单RecyclerView
    private RecyclerView.LayoutManager mainMenuLayoutManager; // 主菜单管理器
    private MainMenuAdapter mainMenuAdapter; // 主菜单适配器
    private View subMenuLayout; // 子菜单布局
    private TextView subMenuTitle; // 子菜单标题
    private TvRecyclerView subMenuRecycler; // 子菜单RecyclerView
    private RecyclerView.LayoutManager subMenuLayoutManager; // 子菜单管理器
    private SubMenuAdapter subMenuAdapter; // 子菜单适配器
    public View reloadLayout;
    /**
     * Stays true until startPlayback runs; while it is true setControlBarVisible toggles only the
     * play circle and the buffering-start event does not show the loading indicator.
     */
    private boolean firstPlay = true;
    private AppCompatActivity activity;
    /**
     * Reconnect poll code; onPlayerInfo starts it on an interruption, and it is removed by
     * buffering start, event 334 and releasePlayer.
     */
    private static final int MSG_RECONNECT_POLL = 10088;
    /**
     * What codes the handler routes to handleMainMenuMessage and handleSubMenuMessage; the
     * message's obj must hold a MainMenuItem or a MediaItemInfo respectively.
     */
    public static final int MSG_MAIN_MENU_ITEM = 286326801;
    public static final int MSG_SUB_MENU_ITEM = 286326802;
    public static final String LABEL_QUALITY = "清晰度";
    public static final String LABEL_SPEED = "倍速";
    public static final String LABEL_SUBTITLE = "字幕";
    public static final String LABEL_AUDIO = "音轨";
    public static final String LABEL_OFF = "关闭";
    public static final String LABEL_NOT_ENABLED = "未开启";
    public static final String LABEL_NONE = "暂无";
    public static final String LABEL_NO_PERMISSION = "无特权";
    private static final int CONTROL_HIDE_DELAY = 5 * 1000;
    /**
     * Sent to the activity handler after an audio switch, with the selected player track index
     * boxed in obj.
     */
    public static final int MSG_AUDIO_SWITCHED = 10095;
    /**
     * Whether the bars count as shown; the progress loop reschedules itself only while this is
     * true, so hiding the bars also stops the once-a-second updates.
     */
    private boolean controlsShown = true;
    /**
     * Set while a D-pad seek is held; updateProgressView then returns 0 without touching the bar,
     * so the position the user is choosing is not overwritten.
     */
    private boolean seeking;
    private AnalysisThread analysisThread;
    private String analysisName;
    private String analysisInfo;
    private Handler activityHandler;
    /**
     * One-shot flag: loadSubtitleAsync shows a success or failure toast only while it is true and
     * clears it, so each setShowToastSubtitleLoad(true) yields at most one toast.
     */
    boolean showSubtitleToast = false;
    /**
     * Target position in ms; updateProgressView mirrors playback into it and onProgressChanged
     * overwrites it during a key seek, and onKeyStopTrackingTouch seeks to it.
     */
    private long seekPosition = -1;
    /**
     * Position in ms to seek to on the next playUri or resumePlayback; INVALID_POSITION means
     * start from 0 or stay where playback is.
     */
    private int pendingPosition = INVALID_POSITION;
    private Context appContext = null;
    /**
     * Created with no Looper argument, so it runs on the thread that builds the view; menu
     * selections, subtitle display and the progress and reconnect loops all go through it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                // Each tick refreshes the bar and reschedules itself to land on the next whole
                // second: at position 12_340 ms the delay is 1000 - 340 = 660 ms. It stops while
                // seeking, while the bars are hidden or while paused.
                case IPTV_MSG_PROGRESS_UPDATE: {
                    int position = updateProgressView();
                    if (!seeking && controlsShown && videoView.isPlaying()) {
                        sendMessageDelayed(obtainMessage(IPTV_MSG_PROGRESS_UPDATE), ONE_SECOND_MS - position % ONE_SECOND_MS);
                    }
                    // The rotation check rides on each progress tick, so it is made at most about
                    // once a second while the loop runs.
                    if (videoView.isRotationNeeded()) {
                        videoView.setVideoRotation(-90);
                    }
                    break;
                }
                // This message drives reconnect polling. It reschedules itself
                // every 3 s until removed by buffering start (701), info 334 or releasePlayer, and
                // retries only while the receiver reports a connection.
                case MSG_RECONNECT_POLL:
                    // 网络恢复后重新加载，每3秒检测一次
                    if (networkConnected) {
                        retryPlayback();
                    }
                    sendMessageDelayed(obtainMessage(MSG_RECONNECT_POLL), 3000);
                    break;
                case MSG_MAIN_MENU_ITEM:
                    handleMainMenuMessage(message);
                    break;
                case MSG_SUB_MENU_ITEM:
                    handleSubMenuMessage(message);
                    break;
                case SubtitleUtils.MSG_SUBTITLE_LOADED: // 启动字幕解析线程
                    toggleAnalysisThread();
                    break;
                // Shows the cue last stored by the poller and arms the matching hide message.
                case 287454037: // 显示字幕
                    LogUtil.debug(TAG, "handleMessage: IPTV_MSG_SHOW_ANALYSIS");
                    removeMessages(287454037);
                    // The poller writes the cue fields under the same lock, so one cue is read
                    // whole.
                    synchronized (IjkPlayerViewTV.this) {
                        // Subtitles turned off or a play lock both hide the text instead of
                        // showing it.
                        if (subtitleEnabled && !mainUiListener.isPlayLocked()) {
                            // The view becomes visible only through a non-empty name; when info is
                            // present the text is replaced by the name and the info on two lines.
                            if (!TextUtils.isEmpty(analysisName)) {
                                analysisText.setVisibility(VISIBLE);
                                analysisText.setText(analysisName);
                            }
                            if (!TextUtils.isEmpty(analysisInfo)) {
                                analysisText.setText(analysisName + "\n" + analysisInfo);
                            }
                        } else {
                            analysisText.setVisibility(GONE);
                        }
                        removeMessages(287454054);
                        // Hide delay is the cue end minus the current position, e.g. end 65_000
                        // and position 62_500 give 2_500 ms; a cue already past its end gives a
                        // negative delay, which the Handler runs at once.
                        sendEmptyMessageDelayed(287454054, analysisEndPosition - getCurPosition());
                    }
                    break;
                // Hiding happens only while subtitles are on and the video plays, so a paused
                // video keeps its last cue on screen.
                case 287454054: // 隐藏字幕
                    if (subtitleEnabled && isPlaying()) {
                        analysisText.setVisibility(GONE);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Subtitle poller: every 500 ms it asks SubtitleUtils for the cue at the current position,
     * stores it and posts the show message; pause and resumeAnalysis park and wake it on its own
     * monitor, and terminate ends it.
     */
    public class AnalysisThread extends Thread{
        private boolean stopped = false;
        private boolean paused = false;



        /**
         * Blocks on the thread's own monitor until resumeAnalysis or terminate calls notify; an
         * interrupt is caught and printed here, and run's loop checks the stopped flag afterwards.
         */
        private void waitWhilePaused() {
            try {
                synchronized (this) {
                    this.wait();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * notify wakes a paused thread so it can see the stopped flag, and interrupt cuts short
         * any sleep. A finished Thread cannot be restarted, so toggleAnalysisThread creates a new
         * one once this one is stopped.
         */
        synchronized public void terminate(){
            try {
                // The notify cannot wake the waiter until this synchronized method returns, so the
                // woken loop already sees stopped set to true.
                this.notify();
                setStopped(true);
                this.interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        public boolean isStopped() {
            return stopped;
        }
        synchronized public void pause() {
            paused = true;
        }

        synchronized public void resumeAnalysis() {
            paused = false;
            this.notify();
        }
        public void setStopped(boolean stopped){
            this.stopped = stopped;
        }
        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            // An InterruptedException from sleep clears the interrupt flag, so in practice the
            // stopped flag set by terminate is what ends this loop.
            while(!stopped && !isInterrupted()) {
                if (paused) {
                    waitWhilePaused();
                    continue;
                } else {
                    // Waits in 200 ms steps until the video view exists.
                    if(videoView == null){
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                    // Looks up the cue covering the current playback position; null means no cue
                    // is active there.
                    AnalysisInfo info = SubtitleUtils.getSubtitleAt(getCurPosition());
                    if (info == null){
                        // With no active cue the thread sleeps 200 ms and continues, skipping the
                        // 500 ms sleep at the end, so gaps between cues are polled faster.
                        try {
                            Thread.sleep(200);
                            continue;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        info.getName().equalsIgnoreCase(analysisName);
                        // Name, text and end time are written together under the view's lock, so
                        // the handler's synchronized read never mixes two cues.
                        synchronized (IjkPlayerViewTV.this) {
                            analysisName = info.getName();
                            analysisInfo = info.getInfo();
                            analysisEndPosition = info.getEndPosition();
                        }
                        // Any pending show message is replaced, and a new one is posted only while
                        // playing, so a paused video keeps its current cue text.
                        handler.removeMessages(287454037);
                        if(isPlaying()){
                            handler.sendEmptyMessage(287454037);
                        }

                    }
                }

                // Half a second between lookups once a cue was found.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    private boolean networkConnected;
    /**
     * Qualities in index order as built by setQualityUrls; the first one added carries the checked
     * flag.
     */
    private List<MediaQualityInfo> qualityList;
    /**
     * Rows of the subtitle sub menu; when built from data its first row is the off entry, followed
     * by one row per subtitle name.
     */
    ArrayList<MediaItemInfo> subtitleList;
    /**
     * Qualities from highest index to lowest, e.g. [SD, HD] becomes [HD, SD]; both the quality sub
     * menu and findQualityByName read this order.
     */
    List<MediaQualityInfo> reversedQualityList;
    /**
     * Always leaves a new list behind, empty when the input is null or empty.
     */
    private void buildReversedQualityList(List<MediaQualityInfo> originalList) {
        reversedQualityList = new ArrayList<>();
        if (originalList != null && originalList.size() > 0) {
            for (int i = originalList.size() - 1; i >= 0; i--) {
                reversedQualityList.add(originalList.get(i));
            }
        }
    }
    /**
     * Called when the player reports prepared (event 333); from then on progress values are
     * seconds.
     */
    private void initSeekBar() {
        // The bar's max becomes the duration in whole seconds, e.g. 5_400_000 ms gives 5400 steps.
        maxProgress  = (int)(videoView.getDuration()/ONE_SECOND_MS);
        seekBar.setMax(maxProgress );
        LogUtil.info(TAG, "mPlayerSeek.getKeyProgressIncrement()" + seekBar.getKeyProgressIncrement());
        // Caps each key step at 21 progress steps, i.e. 21 seconds; onProgressChanged raises it to
        // 61 after two seconds of holding and onKeyStopTrackingTouch brings it back to 21.
        if(seekBar.getKeyProgressIncrement() > 21){
            seekBar.setKeyProgressIncrement(21);
        }
    }
    /**
     * Set when an error arrives within one second of the end and the activity is finished;
     * startPlayback clears it.
     */
    private boolean playbackEnded;
    private long lastBackPressTime = 0;
    /**
     * Runs when SubtitleUtils posts MSG_SUBTITLE_LOADED to the handler.
     */
    private void toggleAnalysisThread() {
        // A live thread is resumed rather than a second poller started; once terminated it gets
        // replaced, even while it is still winding down.
        if(analysisThread != null && analysisThread.isAlive() && !analysisThread.isStopped()){
            analysisThread.resumeAnalysis();
        } else {
            analysisThread = new AnalysisThread();
            LogUtil.debug(TAG, "netUtils.isAlive()::" + analysisThread.isAlive());
            analysisThread.start();
        }
    }
    /**
     * Back must be pressed twice within 2000 ms: a press at t shows a toast and records t, a press
     * at t + 1500 finishes the activity, one at t + 2500 only shows the toast again. With the
     * initial value 0 the first press always toasts.
     */
    private void exitWithConfirm() {
        long now = System.currentTimeMillis();
        if (now - lastBackPressTime > 2000) {
            ToastUtil.show(activity, "再按一次退出播放", Toast.LENGTH_SHORT);
            lastBackPressTime = now;
        } else {
            activity.finish();
        }
    }
    /**
     * Flip as soon as the open or close animation starts, not when it ends, so key handling treats
     * a sliding menu as already open or closed.
     */
    private boolean subMenuShown = false;
    private boolean mainMenuShown = false;
    /**
     * Captured on the first layout that reports a non-zero height, along with the screen width.
     */
    private int viewHeight;
    private int screenWidth;
    private void setActionBarHidden(boolean hidden) {
        ActionBar ab = activity.getSupportActionBar();
        // An activity without a support action bar leaves this a no-op.
        if (ab != null) {
            if (hidden) {
                ab.hide();
            } else {
                ab.show();
            }
        }
    }
    /**
     * With keepAnalysis true the bars disappear but controlsShown stays true, so the progress loop
     * keeps running; the auto-hide task passes false, which also stops the loop at its next tick.
     */
    private void hideControlViews(boolean keepAnalysis) {
        topBar.setVisibility(GONE);
        bottomBar.setVisibility(GONE);
        if (!keepAnalysis) {
            controlsShown = false;
        }
    }
    /**
     * The adapter gets the view's handler; stable ids together with the disabled item animator let
     * setItems refresh rows without fading them.
     */
    private void initMainMenu() {
        mainMenuLayout = findViewById(R.id.fl_main_menu);
        mainMenuRecycler = findViewById(R.id.recycler_main_menu);
        mainMenuAdapter = new MainMenuAdapter(activity, handler);
        mainMenuAdapter.setHasStableIds(true);
        mainMenuLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        mainMenuRecycler.setLayoutManager(mainMenuLayoutManager);
        mainMenuRecycler.setAdapter(mainMenuAdapter);
        mainMenuRecycler.setItemAnimator(null); // 取消刷新的渐变动画
    }
    /**
     * Returns the first selected row, or 0 when none is selected or the list is null or empty, so
     * a 0 result does not tell whether row 0 is selected.
     */
    private int indexOfSelected(ArrayList<MediaItemInfo> items) {
        if(items != null && items.size() > 0){
            for (int i = 0; i < items.size(); i++) {
                if(items.get(i).isSelected()){
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Besides the seek bar, this binds the player info listener, so onPlayerInfo only runs after
     * initListeners has been called.
     */
    private void bindSeekBarListeners() {
        seekBar.setMax(maxProgress);
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        seekBar.setKeySeekListener(keySeekListener);
        videoView.setOnInfoListener(infoListener);
    }

    /**
     * Case-insensitive match on the description in the reversed list; returns null when no entry
     * matches or the list is null or empty.
     */
    private MediaQualityInfo findQualityByName(String name) {
        if(reversedQualityList != null && reversedQualityList.size() > 0){
            for (MediaQualityInfo qualityInfo : reversedQualityList) {
                if(qualityInfo.getDesc().equalsIgnoreCase(name)){
                    return qualityInfo;
                }
            }
        }
        return null;
    }
    /**
     * Registered once from initViews; releasePlayer unregisters it, and Android throws
     * IllegalArgumentException if a receiver is unregistered when it is not registered.
     */
    private void registerNetReceiver() {
        netReceiver = new NetBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        activity.registerReceiver(netReceiver, filter);
    }


    /**
     * Same setup as the main menu, with its own title view.
     */
    private void initSubMenu() {
        subMenuLayout = findViewById(R.id.fl_sub_menu);
        subMenuTitle = findViewById(R.id.tv_sub_menu_title);
        subMenuRecycler = findViewById(R.id.recycler_sub_menu);
        subMenuAdapter = new SubMenuAdapter(activity, handler);
        subMenuAdapter.setHasStableIds(true);
        subMenuLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        subMenuRecycler.setLayoutManager(subMenuLayoutManager);
        subMenuRecycler.setAdapter(subMenuAdapter);
        subMenuRecycler.setItemAnimator(null); // 取消刷新的渐变动画
    }
    /**
     * Inverse of formatSpeed for its labels; any other string, "2.0倍" included, maps to 2.0, and a
     * null argument throws NullPointerException.
     */
    public static  float parseSpeed(String speed) {
        if(speed.equalsIgnoreCase("0.75倍")){
            return 0.75f;
        } else if(speed.equalsIgnoreCase("正常")){
            return 1.0f;
        } else if(speed.equalsIgnoreCase("1.25倍")){
            return 1.25f;
        }else if(speed.equalsIgnoreCase("1.5倍")){
            return 1.5f;
        }else {
            return 2.0f;
        }
    }
    /**
     * The context must be an AppCompatActivity, otherwise this throws IllegalArgumentException.
     * Inflating comes before every findViewById, and qualityNames is loaded here because
     * setQualityUrls, switchQuality and fillMainMenu index into it.
     */
    private void initViews(Context context) {
        if (!(context instanceof AppCompatActivity)) {
            throw new IllegalArgumentException("Context must be AppCompatActivity");
        }
        activity = (AppCompatActivity) context;
        inflate(context, R.layout.tv_layout_player_view, this);
        videoView = findViewById(R.id.video_view);
        topBar = findViewById(R.id.fullscreen_top_bar);
        curTimeText = findViewById(R.id.tv_cur_time);
        seekBar = findViewById(R.id.player_seek);
        endTimeText = findViewById(R.id.tv_end_time);
        bottomBar = findViewById(R.id.ll_bottom_bar);
        videoBox = findViewById(R.id.fl_video_box);
        playCircle = findViewById(R.id.iv_play_circle);
        reloadLayout = findViewById(R.id.fl_reload_layout);
        speedText = findViewById(R.id.tv_play_speed);
        qualityText = findViewById(R.id.tv_media_quality);
        audioText = findViewById(R.id.tv_media_audio);
        analysisText = findViewById(R.id.tv_subtitle);
        qualityNames = getResources().getStringArray(R.array.media_quality);
        speedText.setText(formatSpeed(playbackSpeed));
        initMainMenu();
        initSubMenu();
        registerNetReceiver();
        playCircle.setOnClickListener(this);
        reloadLayout.setOnClickListener(this);
    }
    /**
     * Restarts the auto-hide countdown.
     */
    private void scheduleHideControls() {
        // Removing first keeps at most one pending hide task, so each click pushes the hide a full
        // five seconds further out.
        handler.removeCallbacks(hideControlsTask);
        handler.postDelayed(hideControlsTask, CONTROL_HIDE_DELAY);
    }
    /**
     * Before the first playback only the play circle is toggled; afterwards both bars are, and
     * showing them moves focus to the seek bar so D-pad keys reach it.
     */
    private void setControlBarVisible(boolean visible) {
        if(firstPlay){
            playCircle.setVisibility(visible ? VISIBLE : GONE);
        } else {
            bottomBar.setVisibility(visible ? VISIBLE : GONE);
            topBar.setVisibility(visible ? VISIBLE : GONE);
            if(visible){
                seekBar.requestFocus();
            }
        }
    }
    public static final int ANIM_DURATION_SHORT = 300;
    public static final int ANIM_DURATION_LONG = 600;
    /**
     * Quality indexes used as keys of qualityUrls and as positions in qualityNames, from 0 to 4 in
     * the order of setQualityUrls' parameters.
     */
    public static final int QUALITY_INDEX_0 = 0;
    public static final int QUALITY_INDEX_1 = 1;
    public static final int QUALITY_INDEX_2 = 2;
    public static final int QUALITY_INDEX_3 = 3;
    public static final int QUALITY_INDEX_4 = 4;
    /**
     * Progress-tick code; the handler reschedules it each second while the bars are shown and
     * playback runs.
     */
    private static final int IPTV_MSG_PROGRESS_UPDATE = 10086;
    public IjkPlayerViewTV(Context context) {
        this(context, null);
    }
    private ArrayList<AudioTrackItem> audioTracks;
    /**
     * Rebuilds the audio list from the player's tracks; each item keeps the track's position in
     * the track array, which is what getSelectedTrack and selectTrack use. Tracks are read only
     * when the player reports more than one track of any type, and the audio label is shown once
     * two or more audio tracks exist.
     */
    private void refreshAudioTracks() {
        LogUtil.info(TAG, "<initAudioList> enter:");
        if(audioTracks == null){
            audioTracks = new ArrayList<AudioTrackItem>();
        } else {
            audioTracks.clear();
        }
        ITrackInfo[] trackInfos = videoView.getTrackInfo();
        // 2: 音频轨道类型
        LogUtil.info(TAG, "<initAudioList> ncurrent:" + videoView.getSelectedTrack(2));
        if(trackInfos != null && trackInfos.length > 1) {
            for(int i = 0; i < trackInfos.length;i++){
                if(trackInfos[i].getTrackType() == 2){
                    AudioTrackItem audioTrackItem = new AudioTrackItem();
                    audioTrackItem.setTrackIndex(i);
                    audioTrackItem.setLanguage(((BDCloudTrackInfo)trackInfos[i]).getLanguage());
                    if(videoView.getSelectedTrack(2) == audioTrackItem.getTrackIndex()){
                        audioTrackItem.setSelected(true);
                    }else {
                        audioTrackItem.setSelected(false);
                    }
                    audioTracks.add(audioTrackItem);
                }
            }
        }
        if(audioTracks.size() > 1 && audioText.getVisibility() != VISIBLE){
            audioText.setVisibility(VISIBLE);
        }
        LogUtil.debug(TAG, "<initAudioList> mAudioList size:" + audioTracks.size());
    }
    private FrameLayout videoBox;
    /**
     * Never goes below lastPlayedPosition, so after an interruption the bar does not jump back.
     * With a 5_400_000 ms duration and maxProgress 5400, position 1_800_000 gives progress 5400 *
     * 1_800_000 / 5_400_000 = 1800; the long cast keeps the product from overflowing int. Returns
     * 0 when seeking or without a view.
     */
    private int updateProgressView() {
        // 是否拖动进度条
        if (videoView != null && !seeking) {
            int position = videoView.getCurrentPosition();
            position = Math.max(position, lastPlayedPosition);
            seekPosition = position;

            int duration = videoView.getDuration();
            if (duration > 0) {
                // 更新播放进度
                seekBar.setProgress((int) (maxProgress  * (long) position / duration));
            }
            // 更新缓冲
            int percent = videoView.getBufferPercentage();
            // The 0–100 buffer percentage is scaled to the bar's max, e.g. 45% of 5400 gives 2430.
            seekBar.setSecondaryProgress(percent * maxProgress / 100); // 缓冲进度
            curTimeText.setText(DateUtil.formatClock(position));
            endTimeText.setText(DateUtil.formatClock(duration));
            return position;
        }
        return 0;
    }
    /**
     * Quality and speed rows always come first. The subtitle row shows the selected subtitle name
     * when subtitles are on, "未开启" when they are off (also forcing the off row selected), and "暂无"
     * or "无特权" when there is no list. The audio row appears only with two or more tracks.
     */
    private void fillMainMenu() {
        ArrayList<MainMenuItem> mainItems = new ArrayList<>();
        mainItems.add(new MainMenuItem(LABEL_QUALITY, qualityNames[currentQualityIndex]));
        mainItems.add(new MainMenuItem(LABEL_SPEED, formatSpeed(playbackSpeed)));
        if(subtitleList != null && subtitleList.size() != 0){
            if(subtitleEnabled){
                for (int i = 0; i < subtitleList.size(); i++) {
                    if(subtitleList.get(i).isSelected()){
                        mainItems.add(new MainMenuItem(LABEL_SUBTITLE, subtitleList.get(i).getUrl()));
                        break;
                    }
                }
            } else {
                mainItems.add(new MainMenuItem(LABEL_SUBTITLE, LABEL_NOT_ENABLED));
                for (int i = 0; i < subtitleList.size(); i++) {
                    if(subtitleList.get(i).getUrl().equalsIgnoreCase(LABEL_OFF)){
                        subtitleList.get(i).setSelected(true);
                    } else if(subtitleList.get(i).isSelected()){
                        subtitleList.get(i).setSelected(false);
                    }
                }
            }
        } else {
            if(mainUiListener.canUseSubtitle()){
                mainItems.add(new MainMenuItem(LABEL_SUBTITLE, LABEL_NONE));
            } else {
                mainItems.add(new MainMenuItem(LABEL_SUBTITLE, LABEL_NO_PERMISSION));
            }
        }
        if(audioTracks != null && audioTracks.size() > 1){
            for (int i = 0; i < audioTracks.size(); i++) {
                if(audioTracks.get(i).isSelected()){
                    mainItems.add(new MainMenuItem(LABEL_AUDIO, "音轨"+ (i + 1)));
                }
            }
        }
        mainMenuAdapter.setItems(mainItems);
    }
    /**
     * Hides the status and navigation bars with sticky immersive mode and also sets the window
     * fullscreen flag; below Ice Cream Sandwich nothing changes.
     */
    private void enterFullscreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            View decorView = activity.getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
    /**
     * Rows are labelled by list order, "音轨1", "音轨2" and so on; with one or no track the sub menu
     * gets an empty list, and with a null list the adapter and title are left untouched.
     */
    private void fillAudioSubMenu() {
        //音轨
        ArrayList<MediaItemInfo> audioItems = new ArrayList<>();
        if(audioTracks != null){
            LogUtil.debug(TAG,"<initSubMenuDataAudio> mAudioList.size:"+ audioTracks.size());
            if(audioTracks.size() > 1){
                for (int i = 0; i < audioTracks.size(); i++) {
                    audioItems.add(new MediaItemInfo(LABEL_AUDIO,"音轨" + (i+1),audioTracks.get(i).isSelected()));
                }
            }
            subMenuAdapter.setItems(audioItems);
            subMenuTitle.setText(LABEL_AUDIO);
        }
    }
    /**
     * Needs mainUiListener to be set; D-pad handling calls this first.
     */
    private boolean isPlayLocked() {
        return mainUiListener.isPlayLocked();
    }
    /**
     * A hideDelayMs of 0 keeps the bars up until something else hides them; the bar is refreshed
     * once when coming from the hidden state, before the tick loop restarts.
     */
    private void showControlBar(int hideDelayMs) {
        if (!controlsShown) {
            LogUtil.debug(TAG, "_showControlBar: _setProgress() call");
            updateProgressView();
            controlsShown = true;
        }
        setControlBarVisible(true);
        handler.sendEmptyMessage(IPTV_MSG_PROGRESS_UPDATE);
        handler.removeCallbacks(hideControlsTask);
        if (hideDelayMs != 0) {
            handler.postDelayed(hideControlsTask, hideDelayMs);
        }
    }
    /**
     * Five fixed speeds; the current one is marked by comparing formatted labels, so a speed of
     * 1.0f selects the "正常" row.
     */
    private void fillSpeedSubMenu() {
        ArrayList<MediaItemInfo> speedItems = new ArrayList<>();
        speedItems.add(new MediaItemInfo(LABEL_SPEED,formatSpeed(0.75f),false));
        speedItems.add(new MediaItemInfo(LABEL_SPEED,formatSpeed(1.0f),false));
        speedItems.add(new MediaItemInfo(LABEL_SPEED,formatSpeed(1.25f),false));
        speedItems.add(new MediaItemInfo(LABEL_SPEED,formatSpeed(1.5f),false));
        speedItems.add(new MediaItemInfo(LABEL_SPEED,formatSpeed(2.0f),false));
        for (int i = 0; i < speedItems.size(); i++) {
            if(speedItems.get(i).getUrl().equalsIgnoreCase(formatSpeed(playbackSpeed))){
                speedItems.get(i).setSelected(true);
                break;
            }
        }
        subMenuAdapter.setItems(speedItems);
        subMenuTitle.setText(LABEL_SPEED);
    }
    /**
     * Returning true marks every info event as handled.
     */
    private  IMediaPlayer.OnInfoListener infoListener = new  IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int arg2) {
            onPlayerInfo(what);
            return true;
        }
    };
    /**
     * Reacts to the player's info codes: buffering and rendering toggle the loading indicator and
     * restart the progress loop, interruptions record the position and either show the reload view
     * or start the reconnect poll, and the prepare and audio events set up the seek bar and the
     * saved audio track.
     */
    private void onPlayerInfo(int what) {
        Log.i(TAG, "status " + what);
        switch (what) {
            case 701: // 开始缓冲
                if (!firstPlay) {
                    mainUiListener.showLoading();
                }
                // Buffering means data is arriving again, so the reconnect poll is stopped.
                handler.removeMessages(MSG_RECONNECT_POLL);
                break;
            case 702: // 缓冲结束
            case 3: // 开始渲染视频
                mainUiListener.hideLoading();
                handler.removeMessages(IPTV_MSG_PROGRESS_UPDATE);
                handler.sendEmptyMessage(IPTV_MSG_PROGRESS_UPDATE);
                // A rendering or buffer-end event while playing and connected means the stream
                // recovered, so the remembered interruption position is dropped.
                if (videoView.isPlaying() && networkConnected) {
                    lastPlayedPosition = 0;
                    videoView.start();
                }
                break;
            case 331: // 播放中断
                // Keeps the furthest interruption position seen, which retryPlayback seeks back to
                // and updateProgressView uses as a floor.
                lastPlayedPosition = Math.max(videoView.getInterruptPosition(), lastPlayedPosition);
                pauseIfPlaying();
                // An unknown duration before the prepare event means the stream never opened, so
                // the reload view takes focus instead of polling.
                if (videoView.getDuration() == -1 && !prepared) {
                    mainUiListener.hideLoading();
                    playCircle.setVisibility(GONE);
                    reloadLayout.setVisibility(VISIBLE);
                    reloadLayout.setFocusable(true);
                    reloadLayout.requestFocus();
                } else {
                    mainUiListener.showLoading();
                    // Otherwise the 3-second reconnect poll starts, unless it already runs.
                    if (!handler.hasMessages(MSG_RECONNECT_POLL)) {
                        handler.sendEmptyMessage(MSG_RECONNECT_POLL);
                    }
                }
                break;
            case 336: // 播放出错，接近结尾时直接结束
                pauseIfPlaying();
                // Errors within one second of the end finish the screen: duration 600_000 and
                // interruption 599_200 give 600_200 >= 600_000, so playback ends; at 500_000 the
                // position is kept and a network toast is shown instead.
                if (videoView.getDuration() != -1
                        && videoView.getInterruptPosition() + ONE_SECOND_MS >= videoView.getDuration()) {
                    playbackEnded = true;
                    activity.finish();
                } else {
                    lastPlayedPosition = Math.max(videoView.getInterruptPosition(), lastPlayedPosition);
                    ToastUtil.show(activity, "网络异常", Toast.LENGTH_SHORT);
                }
                break;
            case 10002: // 开始渲染音频
                 LogUtil.info(TAG, "MEDIA_INFO_AUDIO_RENDERING_START");
                refreshAudioTracks();
                if(mainUiListener != null){
                    // A saved track of 0 or less means nothing to restore; a saved track that is
                    // already selected is left alone.
                    int trackSaved = mainUiListener.getSavedAudioTrack();
                    if(trackSaved > 0) {
                        if (videoView.getSelectedTrack(2) == trackSaved) {

                        } else {
                            seekAndSwitchAudio(trackSaved);
                        }
                    }
                }
                break;
            case 333: // 准备完成
                // Marks the stream as opened, which switches retryPlayback from restarting the
                // pipeline to reopening it.
                prepared = true;
                initSeekBar();
                break;
            case 334:
                // 停止重连检测
                handler.removeMessages(MSG_RECONNECT_POLL);
                break;
        }
    }
    /**
     * Rows follow the reversed list, highest quality first, and the row whose index equals
     * currentQualityIndex is marked selected.
     */
    private void fillQualitySubMenu() {
        ArrayList<MediaItemInfo> qualityItem = new ArrayList<>();

        if (reversedQualityList != null && reversedQualityList.size() > 0) {
            for (int i = 0; i <reversedQualityList.size();i++) {
                if(reversedQualityList.get(i).getIndex() == currentQualityIndex){
                    qualityItem.add(new MediaItemInfo(LABEL_QUALITY,reversedQualityList.get(i).getDesc(),true));
                } else {
                    qualityItem.add(new MediaItemInfo(LABEL_QUALITY, reversedQualityList.get(i).getDesc(),false));
                }
            }
        }
        subMenuAdapter.setItems(qualityItem);
        subMenuTitle.setText(LABEL_QUALITY);
    }
    /**
     * Flips the shown state and, when showing, arms the five-second hide and restarts the progress
     * loop.
     */
    private void toggleControlBar() {
        controlsShown = !controlsShown;
        setControlBarVisible(controlsShown);
        if (controlsShown) {
            handler.postDelayed(hideControlsTask, CONTROL_HIDE_DELAY);
            handler.sendEmptyMessage(IPTV_MSG_PROGRESS_UPDATE);
        }
    }
    /**
     * Copies each row's name and selection, so the sub menu reflects the current choice including
     * the off row.
     */
    private void fillSubtitleSubMenu() {
        ArrayList<MediaItemInfo> subtitleItems = new ArrayList<>();
        if (subtitleList != null && subtitleList.size()  > 0) {
            for (int i = 0; i <subtitleList.size();i++) {
                subtitleItems.add(new MediaItemInfo(LABEL_SUBTITLE, subtitleList.get(i).getUrl(),subtitleList.get(i).isSelected()));
            }
        }
        subMenuAdapter.setItems(subtitleItems);
        subMenuTitle.setText(LABEL_SUBTITLE);
    }
    /**
     * The first call makes the layout visible; after that the menu is closed by sliding it left by
     * its own width and opened by sliding it back to 0, with its rows rebuilt on every open.
     */
    private void toggleMainMenu() {
        if(mainMenuLayout.getVisibility() == GONE){
            mainMenuLayout.setVisibility(VISIBLE);
        }
        if(mainMenuShown){
            mainMenuShown = false;
            ViewCompat.animate(mainMenuLayout).translationX(-mainMenuLayout.getWidth()).setDuration(ANIM_DURATION_SHORT).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mainMenuLayout.clearFocus();
                }
            });
        } else {
            fillMainMenu();
            ViewCompat.animate(mainMenuLayout).translationX(0).setDuration(ANIM_DURATION_SHORT);
            mainMenuShown = true;
            mainMenuLayout.requestFocus();
        }
    }
    /**
     * Closing only fades the sub menu to alpha 0 over 600 ms; it stays VISIBLE, so subMenuShown is
     * what tells whether it is open.
     */
    private void toggleSubMenu() {
        if(subMenuLayout.getVisibility() == GONE){
            subMenuLayout.setVisibility(VISIBLE);
        }
        if(subMenuShown){
            ViewCompat.animate(subMenuLayout).alpha(0).setDuration(ANIM_DURATION_LONG).withEndAction(new Runnable() {
                @Override
                public void run() {
                    subMenuLayout.clearFocus();
                }
            });
            subMenuShown = false;
        } else {
            ViewCompat.animate(subMenuLayout).alpha(1).setDuration(ANIM_DURATION_LONG);
            subMenuShown = true;
            subMenuLayout.requestFocus();
        }
    }
    /**
     * Runs 10 ms later on the handler: selects the track, reapplies a non-normal speed, notifies
     * the activity, then seeks back five seconds (62_000 ms goes to 57_000; positions of 5_000 ms
     * or less are sought in place) and refreshes the track list so the selection flags follow.
     */
    private void seekAndSwitchAudio(final int track) {//切换音轨后回退一段时间重新定位
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int position = videoView.getCurrentPosition();
                videoView.selectTrack(track);
                if(playbackSpeed < 0.99f || playbackSpeed > 1.01f){
                    videoView.setSpeed(playbackSpeed);
                }
                if(activityHandler != null){
                    Message message = Message.obtain();
                    message.what = MSG_AUDIO_SWITCHED;
                    message.obj = track;
                    activityHandler.sendMessage(message);
                }
                if(position > 5000) {
                    videoView.seekTo(position - 5000);
                } else {
                    videoView.seekTo(position);
                }
                refreshAudioTracks();
            }
        },10);
    }
    /**
     * Fills the sub menu according to the chosen main row, closes the main menu and opens the sub
     * menu 300 ms later, the length of the main menu's slide. The subtitle rows "暂无" and "无特权"
     * return early and keep the main menu open.
     */
    private void handleMainMenuMessage(Message message) {
        MainMenuItem mainMenuItem = (MainMenuItem) message.obj;
        if(mainMenuItem.getLabel().equalsIgnoreCase(LABEL_QUALITY)){
            fillQualitySubMenu();
        } else if(mainMenuItem.getLabel().equalsIgnoreCase(LABEL_SPEED)){
            fillSpeedSubMenu();
        } else if(mainMenuItem.getLabel().equalsIgnoreCase(LABEL_AUDIO)){
            fillAudioSubMenu();
        } else {
            if(mainMenuItem.getValue().equalsIgnoreCase(LABEL_NONE)){ //暂无不能点击
                return;
            }
            if (mainMenuItem.getValue().equalsIgnoreCase(LABEL_NO_PERMISSION)) {
                mainUiListener.showSubtitleVipTip();
                return;
            }
            fillSubtitleSubMenu();
        }
        toggleMainMenu();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toggleSubMenu();
            }
        },ANIM_DURATION_SHORT);
    }

    @SuppressLint("WrongConstant")
    private void handleSubMenuMessage(Message message) {
        toggleSubMenu();
        MediaItemInfo subItem = (MediaItemInfo) message.obj;
        if(subItem.getName().equalsIgnoreCase(LABEL_QUALITY)){
            // Comparison is with the display name of the current index, so choosing the playing
            // quality returns before any reload.
            if(qualityNames[currentQualityIndex].equalsIgnoreCase(subItem.getUrl())){
                return; // 切换选择了同一清晰度，不刷新
            }
            if (subItem.getUrl().equalsIgnoreCase("蓝光") && !mainUiListener.canUseBlueRay()) {
                mainUiListener.showBlueRayVipTip();
                return;
            }
            switchQuality(findQualityByName(subItem.getUrl()).getIndex());
            mainUiListener.showLoading();
            if(mainUiListener != null){
                mainUiListener.onDefinitionChanged(findQualityByName(subItem.getUrl()).getDesc());
            }
            startPlayback();
        } else if(subItem.getName().equalsIgnoreCase(LABEL_SPEED)){
            if (!mainUiListener.canUseSpeed()) {
                mainUiListener.showSpeedVipTip();
                return;
            }
            speedText.setText(subItem.getUrl());
            // The label shown in the speed text and the rate applied both come from the chosen
            // row, e.g. "1.25倍" gives 1.25.
            playbackSpeed = parseSpeed(subItem.getUrl());
            videoView.setSpeed(playbackSpeed);
            if(subItem.getUrl().equalsIgnoreCase("正常")){
                ToastUtil.show(activity, "已恢复正常速度播放", Toast.LENGTH_SHORT);
            } else {
                ToastUtil.show(activity, subItem.getUrl() + "速已开启", Toast.LENGTH_SHORT);
            }

        } else if(subItem.getName().equalsIgnoreCase(LABEL_AUDIO)){
            // Finds the row's position by its "音轨N" label; when several match the last one wins,
            // and no match or an already selected track leaves playback unchanged.
            int indexTemp = -1;
            for (int i = 0; i < audioTracks.size(); i++) {
                if(subItem.getUrl().equalsIgnoreCase("音轨" + (i+1))){
                    indexTemp = i;
                }
            }
            if(indexTemp < 0 || audioTracks.get(indexTemp).isSelected()){

            } else {
                // Every currently selected audio track is deselected before the new one is
                // selected in seekAndSwitchAudio.
                for(int i = 0; i < audioTracks.size(); i++){
                    if(audioTracks.get(i).isSelected()){
                        videoView.deselectTrack(audioTracks.get(i).getTrackIndex());
                    }
                }
                seekAndSwitchAudio(audioTracks.get(indexTemp).getTrackIndex());
                final int audioIndex = indexTemp;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.show(activity, "已切换至" + LABEL_AUDIO + (audioIndex+1), Toast.LENGTH_SHORT);
                    }
                },ANIM_DURATION_SHORT);
            }

        } else if(!mainUiListener.canUseSubtitle()){
            mainUiListener.showSubtitleVipTip();
        } else {
            // Choosing the off row stops the poller and hides the text; the listener is told to
            // close subtitles.
            if(subItem.getUrl().equalsIgnoreCase(LABEL_OFF)){
                if(analysisThread != null){
                    analysisThread.terminate();
                    handler.removeMessages(287454037);
                    analysisText.setVisibility(GONE);
                }
                if(mainUiListener != null){
                    mainUiListener.closeSubtitle();
                }

            } else {
                // Turning subtitles on for the first time also fires onSubtitleFirstUse before the
                // selection callback.
                if(!subtitleEnabled){ //首次开启字幕时回调
                    if(mainUiListener != null){
                        mainUiListener.onSubtitleFirstUse();
                    }
                    subtitleEnabled = true;
                }
                mainUiListener.onSubtitleSelected(subItem.getUrl());
            }
        }
    }

    /**
     * Returns the size text of the playlist entry whose name matches the quality name, or ""
     * without a match or playlist; setPlaylist must run before setQualityUrls for the quality
     * entries to get sizes.
     */
    public String getVideoSizeByName(String name) {
        if(playlist != null && playlist.size() > 0){
            for (int i = 0; i < playlist.size(); i++) {
                if(playlist.get(i).getName().equalsIgnoreCase(name)){
                    return playlist.get(i).getSizeString(playlist.get(i).getSize());
                }
            }
        }
        return "";
    }

    /**
     * Chainable; without this call no player info events reach onPlayerInfo, so loading, prepare
     * and reconnect handling never run.
     */
    public IjkPlayerViewTV initListeners() {
        bindSeekBarListeners();
        return this;
    }
    /**
     * Only user-driven changes count. The chosen position is progress * duration / maxProgress in
     * long arithmetic, e.g. 1800 * 5_400_000 / 5400 = 1_800_000 ms; the actual seek waits for
     * onKeyStopTrackingTouch.
     */
    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (!fromUser) {
                return;
            }
            LogUtil.info("TAG_TEST1", "onProgressChanged, enter");
            long duration = videoView.getDuration();
            seekPosition = progress * duration / maxProgress;
            curTimeText.setText(DateUtil.formatClock(seekPosition));
            endTimeText.setText(DateUtil.formatClock(duration));

            long currentTime = System.currentTimeMillis();
            // Holding a key for more than two seconds raises the step to 61 seconds.
            if (currentTime - seekStartTime > 2000) {
                LogUtil.info("TAG_TEST1", "currentTime:" + currentTime + " l_seekbar_start:" + seekStartTime);
                LogUtil.info("TAG_TEST1", "mPlayerSeek.setKeyProgressIncrement(61)");
                seekBar.setKeyProgressIncrement(61);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            LogUtil.info("TAG_TEST1", "<func:onStartTrackingTouch> enter");
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            LogUtil.info("TAG_TEST1", "onStopTrackingTouch: _setProgress() call");
        }
    };
    long seekStartTime = 0;
    /**
     * Key seeks: the start callback records the time once per hold, and the stop callback seeks to
     * seekPosition, clamped to the duration, then refreshes the bar, shows the bars for five
     * seconds and restores the 21-second step.
     */
    TVSeekBar.KeySeekListener keySeekListener = new TVSeekBar.KeySeekListener() {
        @Override
        public void onKeyStartTrackingTouch() {
            LogUtil.info("TAG_TEST1", "onKeyStartTrackingTouch enter");
            if (!seeking) {
                seeking = true;
                seekStartTime = System.currentTimeMillis();
            }

        }

        @Override
        public void onKeyStopTrackingTouch() {
            LogUtil.info("TAG_TEST1", "onKeyStopTrackingTouch enter");
            seeking = false;
            if (seekPosition >= getDuration()) {
                seekToPosition(getDuration());
            } else {
                seekToPosition((int) seekPosition);
            }
            updateProgressView();
            showControlBar(CONTROL_HIDE_DELAY);
            if (seekBar.getKeyProgressIncrement() > 21) {
                LogUtil.info("TAG_TEST1", "onKeyStopTrackingTouch,setKeyProgressIncrement(21)");
                seekBar.setKeyProgressIncrement(21);
            }

        }
    };
    /**
     * Auto-hide action; hides the bars and clears controlsShown so the progress loop stops.
     */
    private Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            hideControlViews(false);
        }
    };
    /**
     * Set by the prepare event (333); decides retryPlayback's path and the interruption handling
     * in onPlayerInfo.
     */
    private boolean prepared = false;

    private static final int ONE_SECOND_MS = 1000;
    private static final int INVALID_POSITION = -1;
    private NetBroadcastReceiver netReceiver;
    private float playbackSpeed = 1.0f;
    /**
     * URLs keyed by quality index; an index with no entry is treated by switchQuality as
     * unavailable.
     */
    private SparseArray<String> qualityUrls = new SparseArray<>();
    /**
     * Index into qualityNames and key into qualityUrls for the quality now playing.
     */
    @MediaQuality
    private int currentQualityIndex = 0;
    /**
     * Updates networkConnected from NetworkUtils on each connectivity broadcast; the reconnect
     * poll and the rendering branch of onPlayerInfo read it.
     */
    public class NetBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (android.net.ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {  //监听网络发生变化
                networkConnected = NetworkUtils.isNetworkAvailable(activity);
            }
        }
    }
    /**
     * Matches within a 0.01 band instead of exact float equality; anything outside the four bands,
     * e.g. 3.0f, is labelled "2.0倍".
     */
    public static String formatSpeed(float speed) {
        if (speed > 0.74f && speed < 0.76f) {
            return "0.75倍";
        } else if (speed > 0.99f && speed < 1.01f) {
            return "正常";
        } else if (speed > 1.24f && speed < 1.26f) {
            return "1.25倍";
        } else if (speed > 1.49f && speed < 1.51f){
            return "1.5倍";
        } else{
            return "2.0倍";
        }
    }

    /**
     * Keeps the context for the subtitle toasts, which run after a delay from the loader thread.
     */
    public IjkPlayerViewTV(Context context, AttributeSet attrs) {
        super(context, attrs);
        appContext = context;
        initViews(context);
    }
    public IjkPlayerViewTV setSource(String url) {
        return this;
    }
    /**
     * Source-retained marker, dropped by the compiler; it tags the fields, parameters and methods
     * that hold a quality index.
     */
    @Retention(RetentionPolicy.SOURCE)
    @Target({ElementType.PARAMETER, ElementType.FIELD, ElementType.METHOD})
    public @interface MediaQuality {

    }
    /**
     * Any click first restarts the five-second auto-hide.
     */
    @Override
    public void onClick(View v) {
        scheduleHideControls();
        int id = v.getId();
        if (id == R.id.iv_play_circle) { // 播放按钮点击
            togglePlayPause();
        } else if (id == R.id.fl_reload_layout) {
            retryPlayback();
        }
    }

    /**
     * D-pad handling. A play lock swallows most keys; down and menu open the main menu, left
     * closes the sub menu (reopening the main menu after its 600 ms fade) or the main menu or
     * shows the bars, right opens the focused main row or closes the sub menu, and center toggles
     * play and pause.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtil.info("TAG_TEST1", "<onKeyDown> enter");
        switch (keyCode) {

            case KeyEvent.KEYCODE_DPAD_UP:
                LogUtil.info("TAG_TEST1", "KeyEvent.KEYCODE_DPAD_UP enter");
                if (isPlayLocked()) {
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:

                LogUtil.info("TAG_TEST1", "KeyEvent.KEYCODE_DPAD_DOWN enter");
                if (isPlayLocked()) {
                    return true;
                }
                // With a menu open the key is not consumed here, so it reaches the focused menu
                // list.
                if (subMenuShown || mainMenuShown) {
                    LogUtil.info("TAG_TEST1", "KeyEvent.KEYCODE_DPAD_DOWN enter2" + "， mIsShowMainMenu" + mainMenuShown + ", mIsShowSubMenu" + subMenuShown);
                    return false;
                }
                if(bottomBar.getVisibility() == VISIBLE){
                    LogUtil.info("TAG_TEST1", "KeyEvent.KEYCODE_DPAD_DOWN enter3");
                    playCircle.setVisibility(GONE);
                    setControlBarVisible(false);
                }
                if (!mainMenuShown) {
                    LogUtil.info("TAG_TEST1", "KeyEvent.KEYCODE_DPAD_DOWN enter4");
                    toggleMainMenu();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:

                LogUtil.info("TAG_TEST1", "KeyEvent.KEYCODE_DPAD_LEFT enter");
                if (isPlayLocked()) {
                    return true;
                }
                if (subMenuShown) {
                    toggleSubMenu();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            toggleMainMenu();
                        }
                    }, ANIM_DURATION_LONG);
                    return true;
                } else if (mainMenuShown) {
                    toggleMainMenu();
                    return true;
                }
                setControlBarVisible(true);
                handler.sendEmptyMessage(IPTV_MSG_PROGRESS_UPDATE);
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                LogUtil.info("TAG_TEST1", "KeyEvent.KEYCODE_DPAD_RIGHT enter");
                if (isPlayLocked()) {
                    return true;
                }
                if (mainMenuShown) {
                    if(mainMenuAdapter != null){
                        Message message = Message.obtain();
                        message.what = MSG_MAIN_MENU_ITEM;
                        // Delivers the focused main row through the handler, the same route as a
                        // menu selection.
                        message.obj = mainMenuAdapter.getSelectedItem();
                        handler.sendMessage(message);
                    }
                    
                    return true;
                } else if (subMenuShown) {
                    toggleSubMenu();
                    return true;
                }
                setControlBarVisible(true);
                handler.sendEmptyMessage(IPTV_MSG_PROGRESS_UPDATE);

                break;

            case KeyEvent.KEYCODE_DPAD_CENTER:
                LogUtil.info("TAG_TEST1", "KeyEvent.KEYCODE_DPAD_CENTER enter");
                if (isPlayLocked()) {
                    return false;
                }
                if (mainMenuShown ) {
                    return false;
                }
                if (isPlaying()) {
                    pauseIfPlaying();
                    playCircle.setVisibility(VISIBLE);
                    setControlBarVisible(true);
                    handler.sendEmptyMessage(IPTV_MSG_PROGRESS_UPDATE);
                } else {
                    startPlayback();
                    playCircle.setVisibility(GONE);
                    setControlBarVisible(false);
                }
                return true;
            case KeyEvent.KEYCODE_MENU:
                LogUtil.info("TAG_TEST1", "KeyEvent.KEYCODE_MENU enter");
                if (isPlayLocked()) {
                    return true;
                }
                if(bottomBar.getVisibility() == VISIBLE){
                    playCircle.setVisibility(GONE);
                    setControlBarVisible(false);
                }
                if(subMenuShown) {
                    return true;
                } else if(!mainMenuShown) {
                    toggleMainMenu();
                    break;
                }
                break;
            // Back closes the open menu first; with none open it falls through to default and
            // returns false, leaving the key to the caller.
            case KeyEvent.KEYCODE_BACK:
                LogUtil.info("TAG_TEST1", "KeyEvent.KEYCODE_BACK enter");
                if(subMenuShown){
                    toggleSubMenu();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            toggleMainMenu();
                        }
                    }, ANIM_DURATION_LONG);
                    return true;
                }
                if(mainMenuShown){
                    toggleMainMenu();
                    return true;
                }
            default:
                return false;
        }
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Measured only until a non-zero height is seen; later layouts do not update it.
        if (viewHeight == 0) {
            viewHeight = getHeight();
            screenWidth = getResources().getDisplayMetrics().widthPixels;
        }
    }
    /**
     * 播放或暂停开关
     */
    public void togglePlayPause() {
        if (videoView.isPlaying()) {
            pauseIfPlaying();
        } else {
            startPlayback();
        }
    }
    public boolean isPlaying() {
        return videoView.isPlaying();
    }
    /**
     * Always reports back as handled; leaving happens only through the double press in
     * exitWithConfirm.
     */
    public boolean onBackPressedHandled() {
        exitWithConfirm();
        return true;
    }
    /**
     * Release视频资源，释放锁等
     * @return  播放位置
     */
    public int releasePlayer() {
        int curPos = videoView.getCurrentPosition();
        videoView.release();
        if(analysisThread != null){
            analysisThread.terminate();
        }
        handler.removeMessages(MSG_RECONNECT_POLL);
        handler.removeMessages(IPTV_MSG_PROGRESS_UPDATE);
        activity.unregisterReceiver(netReceiver);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        return curPos;
    }
    public IjkPlayerViewTV switchQuality(@MediaQuality int quality) {
        // Picking the same quality or one without a URL is a no-op. The current position is saved
        // to pendingPosition so playUri resumes there.
        if (currentQualityIndex == quality) {
            return this;
        } else {
            if (qualityUrls.get(quality) == null) {
                return this;
            }
        }
        qualityText.setText(qualityNames[quality]);

        currentQualityIndex = quality;
        pendingPosition = videoView.getCurrentPosition();
        // The old stream is stopped only when it is playing; the render mode is set again before
        // the new URL, as in retryPlayback and resetPlayerState, and the speed is reapplied to the
        // new source.
        if (videoView.isPlaying()) {
            videoView.stopPlayback(false);
        }
        videoView.setRender(2);
        playUrl(qualityUrls.get(quality)); // 播放对应清晰度
        videoView.setSpeed(playbackSpeed);
        return this;
    }

    boolean subtitleEnabled = false;
    /**
     * A null info or empty flag leaves everything unchanged; "0" turns subtitles off, "1" on, and
     * other values keep the current setting. For data [A(0), B(1)] the list becomes [关闭, A, B]
     * with B selected, and B's file is loaded when subtitles are on.
     */
    public void setSubtitleList(SubtitleListInfo info, String subtitleEable){
        if(info == null || StringUtils.isNullOrEmpty(subtitleEable)){
            return;
        }
        if(!StringUtils.isNullOrEmpty(subtitleEable)){
            if(subtitleEable.equalsIgnoreCase("0")){
                subtitleEnabled = false;
            } else if(subtitleEable.equalsIgnoreCase("1")){
                subtitleEnabled = true;
            }
        }
        if(subtitleList == null) {
            subtitleList = new ArrayList<MediaItemInfo>();
        }else {
            subtitleList.clear();
        }
        if(info.getData() != null){
            ArrayList<SubtitleListInfo.SubtitleInfo> subtitleInfos = info.getData();
            if(subtitleInfos.size() > 0) {
                subtitleList.add(new MediaItemInfo(LABEL_SUBTITLE,LABEL_OFF,false));
            }
            for (int i = 0; i < subtitleInfos.size(); i++) {
                MediaItemInfo mediaItem = new MediaItemInfo(LABEL_SUBTITLE,subtitleInfos.get(i).getName(),false);
                if(subtitleInfos.get(i).getSelection().equalsIgnoreCase("1")){
                    mediaItem.setSelected(true);
                    subtitleList.get(0).setSelected(false);
                    if (subtitleEnabled) {
                        // Any running poller is stopped and the text hidden before loading, so the
                        // old cue is not shown with the new file; each entry marked "1" starts its
                        // own load.
                        if (analysisThread != null) {
                            analysisThread.terminate();
                            handler.removeMessages(287454037);
                            analysisText.setVisibility(GONE);
                        }
                        loadSubtitleAsync(subtitleInfos.get(i).getUrl());
                    }
                }
                subtitleList.add(mediaItem);
            }
        }

    }
    /**
     * Sets the source, then seeks to the pending position, consuming it, or to 0.
     */
    public  IjkPlayerViewTV playUri(Uri uri) {
        videoView.setVideoURI(uri);
        if (pendingPosition != INVALID_POSITION) {
            seekToPosition(pendingPosition);
            pendingPosition = INVALID_POSITION;
        } else {
            seekToPosition(0);
        }
        return this;
    }

    /**
     * 播放数据源设置
     * @param url 数据源
     */
    public IjkPlayerViewTV playUrl(String url) {
        return playUri(Uri.parse(url));
    }

    /**
     * 初始化各清晰度URL地址
     * @param urlLD LD清晰度地址
     * @param urlSD SD清晰度地址
     * @param urlHD HD清晰度地址
     * @param urlFHD FHD清晰度地址
     * @param urlVR VR清晰度地址
     * @return IjkPlayerViewTV
     */
    public IjkPlayerViewTV setQualityUrls(String urlLD, String urlSD, String urlHD, String urlFHD, String urlVR) {
        qualityList = new ArrayList<MediaQualityInfo>();
        boolean firstCheck = true;
        if (urlLD != null) {
            qualityUrls.put(QUALITY_INDEX_0, urlLD);
            qualityList.add(new MediaQualityInfo(QUALITY_INDEX_0,qualityNames[QUALITY_INDEX_0],firstCheck,getVideoSizeByName(qualityNames[QUALITY_INDEX_0])));
            currentQualityIndex = QUALITY_INDEX_0;
            firstCheck = false;
        }
        if (urlSD != null) {
            qualityUrls.put(QUALITY_INDEX_1, urlSD);
            qualityList.add(new MediaQualityInfo(QUALITY_INDEX_1,qualityNames[QUALITY_INDEX_1],firstCheck,getVideoSizeByName(qualityNames[QUALITY_INDEX_1])));
            if(firstCheck) {
                currentQualityIndex = QUALITY_INDEX_1;
            }
            firstCheck = false;
        }
        if (urlHD != null) {
            qualityUrls.put(QUALITY_INDEX_2, urlHD);
            qualityList.add(new MediaQualityInfo(QUALITY_INDEX_2,qualityNames[QUALITY_INDEX_2],firstCheck,getVideoSizeByName(qualityNames[QUALITY_INDEX_2])));
            if(firstCheck) {
                currentQualityIndex = QUALITY_INDEX_2;
            }
            firstCheck = false;
        }
        if (urlFHD != null) {
            qualityUrls.put(QUALITY_INDEX_3, urlFHD);
            qualityList.add(new MediaQualityInfo(QUALITY_INDEX_3, qualityNames[QUALITY_INDEX_3], firstCheck,getVideoSizeByName(qualityNames[QUALITY_INDEX_3])));
            if (firstCheck) {
                currentQualityIndex = QUALITY_INDEX_3;
            }
            firstCheck = false;
        }
        if (urlVR != null) {
            qualityUrls.put(QUALITY_INDEX_4, urlVR);
            qualityList.add(new MediaQualityInfo(QUALITY_INDEX_4, qualityNames[QUALITY_INDEX_4], firstCheck,getVideoSizeByName(qualityNames[QUALITY_INDEX_4])));
            if (firstCheck) {
                currentQualityIndex = QUALITY_INDEX_4;
            }
        }

        buildReversedQualityList(qualityList);
        qualityText.setText(qualityNames[currentQualityIndex]);
        playUrl(qualityUrls.get(currentQualityIndex)); // 播放对应清晰度
        return this;
    }
    /**
     * Loads on a new thread each call; SubtitleUtils gets the handler, which receives
     * MSG_SUBTITLE_LOADED and starts the poller. The result toast is posted one second later on
     * the handler and shown only while showSubtitleToast is set.
     */
    public void loadSubtitleAsync(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean loaded = SubtitleUtils.loadSubtitleFromUrl(url, handler);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (showSubtitleToast) {
                            showSubtitleToast = false;
                            if (loaded) {
                                ToastUtil.show(appContext, "字幕加载成功", Toast.LENGTH_SHORT);
                            }else {
                                ToastUtil.show(appContext, "字幕加载失败", Toast.LENGTH_SHORT);
                            }
                        }
                    }
                }, ONE_SECOND_MS);
            }
        }).start();
    }

    /**
     * Starts the player and the progress loop only when it is not already playing. The first call
     * hides the play circle, shows loading and marks the bars hidden. Keep-screen-on is added on
     * every call and cleared by pauseIfPlaying and releasePlayer.
     */
    public void startPlayback() {
        if (playbackEnded) {
            playbackEnded = false;
        }
        if (!videoView.isPlaying()) {
            videoView.start();
            handler.sendEmptyMessage(IPTV_MSG_PROGRESS_UPDATE);
        }
        if (firstPlay) {
            firstPlay = false;
            playCircle.setVisibility(GONE);
            mainUiListener.showLoading();
            controlsShown = false;
        }
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Pauses, clearing keep-screen-on, before resetting the player.
     */
    public void stopPlayback() {
        pauseIfPlaying();
        videoView.reset();
    }
    /**
     * Drops the quality list before resetting, then plays the new URI from the start because
     * resetPlayerState sets the pending position to 0.
     */
    public  IjkPlayerViewTV resetAndPlayUri(Uri uri) {
        if(qualityList != null) {
            qualityList.clear();
            qualityList = null;
        }
        resetPlayerState();
        return playUri(uri);
    }
    /**
     * Called from the reload view and the reconnect poll. A prepared stream is reopened only when
     * the network is available and resumes at the last interruption position, which is then
     * cleared; an unprepared one gets its pipeline restarted. The progress loop restarts either
     * way.
     */
    public void retryPlayback() {
        reloadLayout.setVisibility(GONE);
        reloadLayout.setFocusable(false);
        mainUiListener.showLoading();
        if (prepared) {
            if(NetworkUtils.isNetworkAvailable(activity)){
                videoView.reopen();
                videoView.start();
                if(lastPlayedPosition > 0){
                    seekToPosition(lastPlayedPosition);
                    lastPlayedPosition = 0;
                }
            }


        } else {
            videoView.stopPlayback(false);
            videoView.setRender(2);
            startPlayback();

        }
        handler.removeMessages(IPTV_MSG_PROGRESS_UPDATE);
        handler.sendEmptyMessage(IPTV_MSG_PROGRESS_UPDATE);
    }
    /**
     * Brings back the first-play state, so the play circle shows again and the first buffering
     * event shows no loading; the pending position of 0 makes the next playUri start at the
     * beginning.
     */
    public void resetPlayerState() {
        firstPlay = true;
        pendingPosition = 0;
        stopPlayback();
        videoView.setRender(2);
    }
    public void seekToPosition(int positionMs) {
        videoView.seekTo(positionMs);
    }
    public IjkPlayerViewTV  resetAndPlayUrl(String url) {
        return resetAndPlayUri(Uri.parse(url));
    }
    public IjkPlayerViewTV resetAndSetQualityUrls(String urlLD, String urlSD, String urlHD, String urlFHD, String urlVR) {
        resetPlayerState();
        return setQualityUrls(urlLD, urlSD, urlHD, urlFHD, urlVR);
    }


    public int getCurPosition() {
        return videoView.getCurrentPosition();
    }
    public int getDuration() {
        return videoView.getDuration();
    }

    public void setActivityHandler(Handler handler) {
        this.activityHandler = handler;
    }
    /**
     * Saves the position that resumePlayback seeks back to after restoring the player; unlike
     * pauseIfPlaying it leaves keep-screen-on set.
     */
    public void pausePlayback() {
        pendingPosition = videoView.getCurrentPosition();
        videoView.pause();
    }
    public void resumePlayback() {
        videoView.restore();
        if (pendingPosition != INVALID_POSITION) {
            seekToPosition(pendingPosition);
            pendingPosition = INVALID_POSITION;
        }
    }
    /**
     * Refreshes the bar right after the seek instead of waiting for the next tick.
     */
    public void skipToPosition(int posMs) {
        seekToPosition(posMs);
        LogUtil.debug(TAG, "onSkipCall: _setProgress() call");
        updateProgressView();
    }
    public void pauseIfPlaying() { // 暂停并清除屏幕常亮标志
        if (videoView.isPlaying()) {
            Log.i(TAG, "mVideoView.pause()");
            videoView.pause();
        }
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    /**
     * Host callbacks for loading, permissions and selections; several paths, such as startPlayback
     * and onKeyDown, call it without a null check, so it must be set before playback or key input.
     */
    public interface MainUiListener {
        void onSubtitleFirstUse();

        void onSubtitleSelected(String url);

        void showSubtitleVipTip();

        void showSpeedVipTip();

        void closeSubtitle();

        boolean canUseSubtitle();

        boolean canUseSpeed();

        boolean isPlayLocked();

        boolean canUseBlueRay();

        void showBlueRayVipTip();

        void onDefinitionChanged(String definition);

        /**
         * Track index in the player's track array; values above 0 make the audio-start event
         * switch to it.
         */
        int getSavedAudioTrack();

        void hideLoading();

        void showLoading();
    }
    private MainUiListener mainUiListener;
    public void setMainUIListener(MainUiListener mainUiListener) {
        this.mainUiListener = mainUiListener;
    }
    /**
     * Furthest position reached before an interruption, in ms; it floors the progress display and
     * is cleared once playback recovers or retryPlayback seeks back to it.
     */
    private  int lastPlayedPosition;
    private ArrayList<VideoPlayListInfo> playlist;
    /**
     * Entries are matched by name against quality names to get the size text for each quality.
     */
    public void setPlaylist(ArrayList<VideoPlayListInfo> playlist) {
        this.playlist = playlist;
    }
    public void setShowToastSubtitleLoad(boolean showToastSubtitleLoad) {
        this.showSubtitleToast = showToastSubtitleLoad;
    }
}
