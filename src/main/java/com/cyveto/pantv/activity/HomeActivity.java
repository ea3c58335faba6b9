/*
 * Drives a focus-navigated home screen: four tiles (recent, documents, favorites, settings) grow
 * when focused and open other screens when clicked, and a header shows the cached user's avatar,
 * name and membership expiry. User data is read from the shared SessionCache. When it is absent, a
 * UserInfoRequest is started with the activity's handler, and its reply reaches handleMessage,
 * which renders the header again. onResume refreshes the header every time. Only the first resume
 * sets initial focus and focus wrap-around and starts the file-type and latest-version requests.
 * Back must be pressed twice within 1.5 seconds to leave the app.
 */
package com.cyveto.pantv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveto.pantv.PanTVApplication;
import com.cyveto.pantv.R;
import com.cyveto.pantv.SessionCache;
import com.cyveto.pantv.api.ErrorLogger;
import com.cyveto.pantv.api.FileTypesRequest;
import com.cyveto.pantv.api.LatestVersionRequest;
import com.cyveto.pantv.api.UserInfoRequest;
import com.cyveto.pantv.fragment.SystemSettingFragment;
import com.bumptech.glide.Glide;
import com.valvavia.base.entity.UserGetInfo;
import com.valvavia.base.ext.CircleImageView;
import com.valvavia.base.util.DateUtil;
import com.valvavia.base.util.LogUtil;
import com.valvavia.base.util.StringUtils;
import com.valvavia.base.util.ToastUtil;

public class HomeActivity extends BaseActivity {

    /**
     * Member type codes passed to buildExpireText to choose the label placed before an expiry
     * date.
     */
    public static final int MEMBER_TYPE_STANDARD = 1;//标准会员
    public static final int MEMBER_TYPE_SUPER = 2;// 超级会员
    public static final int MEMBER_TYPE_CENTURY = 3;//世纪会员
    public static final int MEMBER_TYPE_PRIVILEGED = 4;//特权用户

    private static final String TAG = HomeActivity.class.getSimpleName();

    private CircleImageView userHeadPic;
    private ImageView memberLevelIcon, privilegedMarkIcon, privilegedUserIcon;
    private TextView passportText, privilegeText;
    private RelativeLayout recentLayout, myDocLayout, myCollectLayout, settingLayout;
    private ImageView recentIcon, myDocIcon, myCollectIcon, settingIcon;
    /**
     * Cleared on the first onResume so that focus setup and the startup requests run once per
     * activity instance.
     */
    private boolean firstResume = true;

    /**
     * Time of the last back press that showed the exit prompt. Because it starts at 0, the first
     * press always shows the prompt.
     */
    protected long lastBackPressTime;

    /**
     * A focused tile is drawn at full size and an unfocused one at about 90% of it. The fast
     * duration is used only for the initial shrink on first resume, so the tiles settle almost at
     * once.
     */
    static float FOCUS_SCALE = 1f;
    static float UNFOCUS_SCALE = 0.8977f;
    static long FOCUS_DURATION = 100L;
    static long FOCUS_DURATION_FAST = 10L;

    /**
     * Shared by all four tiles. It scales the tile for its focus state and enables the tile's icon
     * only while that tile holds focus, which matches the icons being disabled in initViews.
     */
    View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            switch (view.getId()) {
                case R.id.rl_recent:
                    animateFocusScale(recentLayout, hasFocus);
                    if(hasFocus){
                        recentIcon.setEnabled(true);
                    }else{
                        recentIcon.setEnabled(false);
                    }
                    break;
                case R.id.rl_my_doc:
                    animateFocusScale(myDocLayout, hasFocus);
                    if(hasFocus){
                        myDocIcon.setEnabled(true);
                    }else{
                        myDocIcon.setEnabled(false);
                    }
                    break;
                case R.id.rl_my_collect:
                    animateFocusScale(myCollectLayout, hasFocus);
                    if(hasFocus){
                        myCollectIcon.setEnabled(true);
                    }else{
                        myCollectIcon.setEnabled(false);
                    }
                    break;
                case R.id.rl_setting:
                    animateFocusScale(settingLayout, hasFocus);
                    if(hasFocus){
                        settingIcon.setEnabled(true);
                    }else{
                        settingIcon.setEnabled(false);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The animation is posted to the application's handler instead of started inline, so it runs
     * on a later pass of that handler's queue. A rapid focus change can therefore queue two
     * animations, and the later one wins.
     */
    public static void animateFocusScale(final View view, final boolean focus) {
        PanTVApplication.getInstance().getHandler().post(new Runnable() {

            @Override
            public void run() {
                if(focus){
                    view.animate().scaleX(FOCUS_SCALE).scaleY(FOCUS_SCALE).setDuration(FOCUS_DURATION).start();
                }else{
                    view.animate().scaleX(UNFOCUS_SCALE).scaleY(UNFOCUS_SCALE).setDuration(FOCUS_DURATION).start();
                }
            }
        });
    }

    /**
     * Same as animateFocusScale, but with a 10 ms duration instead of 100 ms.
     */
    public static void animateFocusScaleFast(final View view, final boolean focus) {
        PanTVApplication.getInstance().getHandler().post(new Runnable() {

            @Override
            public void run() {
                if(focus){
                    view.animate().scaleX(FOCUS_SCALE).scaleY(FOCUS_SCALE).setDuration(FOCUS_DURATION_FAST).start();
                }else{
                    view.animate().scaleX(UNFOCUS_SCALE).scaleY(UNFOCUS_SCALE).setDuration(FOCUS_DURATION_FAST).start();
                }
            }
        });
    }

    /**
     * Any type outside 1 to 4 keeps the initial standard-member label. For example, type 5 with
     * date d gives the same text as MEMBER_TYPE_STANDARD.
     */
    public static String buildExpireText(String date, int type) {
        String typeText = "标准会员 " + date + " 到期";
        if (type == MEMBER_TYPE_STANDARD){
            typeText = "标准会员 " + date + " 到期";
        } else if (type == MEMBER_TYPE_SUPER) {
            typeText = "超级会员 " + date + " 到期";
        } else if (type == MEMBER_TYPE_CENTURY) {
            typeText = "世纪会员 " + date + " 到期";
        } else if (type == MEMBER_TYPE_PRIVILEGED) {
            typeText = "特权用户 " + date + " 到期";
        }

        return typeText;
    }

    /**
     * loadingLayout is not declared here; this method assigns the inherited field. All four icons
     * start disabled because no tile has focus yet.
     */
    private void initViews() {
        loadingLayout = findViewById(R.id.loadingLayout);
        userHeadPic = findViewById(R.id.iv_user_head_pic);
        memberLevelIcon = findViewById(R.id.iv_member_level);
        privilegedMarkIcon = findViewById(R.id.iv_privileged_mark);
        privilegedUserIcon = findViewById(R.id.iv_privileged_user);
        passportText = findViewById(R.id.tv_passport);
        privilegeText = findViewById(R.id.tv_privilege);

        recentLayout = findViewById(R.id.rl_recent);
        myDocLayout = findViewById(R.id.rl_my_doc);
        myCollectLayout = findViewById(R.id.rl_my_collect);
        settingLayout = findViewById(R.id.rl_setting);

        recentIcon = findViewById(R.id.iv_recent);
        myDocIcon = findViewById(R.id.iv_my_doc);
        myCollectIcon = findViewById(R.id.iv_my_collect);
        settingIcon = findViewById(R.id.iv_setting);

        // Icons start in the unfocused state. The focus listener enables them later.
        recentIcon.setEnabled(false);
        myDocIcon.setEnabled(false);
        myCollectIcon.setEnabled(false);
        settingIcon.setEnabled(false);
    }

    /**
     * When cached user info exists, it fills the header straight away. Otherwise it shows the
     * loading view and requests the info. The success message in handleMessage hides the loader
     * and calls this method again to render the result.
     */
    private void updateUserInfo(){
        if(SessionCache.getInstance().userInfo != null){
            UserGetInfo userInfo = SessionCache.getInstance().userInfo;
            // The avatar URL is read from the register info in SessionCache, not from the userInfo
            // object checked above.
            Glide.with(this).load(SessionCache.getInstance().getRegisterInfo().getData().getUser().getIcon()).into(userHeadPic);

            if(StringUtils.isNullOrEmpty(userInfo.getData().getPrivilege().getPrivilegedRemark())){
                privilegedMarkIcon.setVisibility(View.GONE);
            }else{
                privilegedMarkIcon.setVisibility(View.VISIBLE);
                Glide.with(this).load(userInfo.getData().getPrivilege().getPrivilegedRemark()).into(privilegedMarkIcon);
            }


            // The shown name is the first non-empty value among nickname, bound phone and
            // passport. The passport is used even if it is empty.
            String showName;
            // 昵称
            if(!StringUtils.isNullOrEmpty(userInfo.getData().getNickName())){
                showName = userInfo.getData().getNickName();
            }else if (!StringUtils.isNullOrEmpty(userInfo.getData().getPhoneBind())) {
                //绑定手机
                showName = userInfo.getData().getPhoneBind();
            }else{
                // 通行证
                showName = userInfo.getData().getUserPassport();
            }
            passportText.setText(showName);

            // 标准会员
            if(userInfo.getData().getPrivilege().getPackCode().equalsIgnoreCase("vip")){
                memberLevelIcon.setImageResource(R.mipmap.icon_vip_member);
                String expireDate = DateUtil.formatDate(userInfo.getData().getPrivilege().getPackExpireMills());
                privilegeText.setText(buildExpireText(expireDate, MEMBER_TYPE_STANDARD));
            } else if (userInfo.getData().getPrivilege().getPackCode().equalsIgnoreCase("svip")) {
                // 超级会员
                String defaultDate = DateUtil.formatDate(userInfo.getData().getPrivilege().getPackExpireMills());
                // A positive vipExpire means a separate standard membership runs alongside the
                // super one. Its expiry is appended after six spaces. For example, a century user
                // shows "世纪会员 d1 到期      标准会员 d2 到期", where d1 is the pack expiry and d2 is the
                // vipExpire date.
                if (userInfo.getData().getPrivilege().getVipExpire() > 0) {
                    // 另有标准会员到期时间
                    String expireDate = DateUtil.formatDate(userInfo.getData().getPrivilege().getVipExpire());
                    if (userInfo.getData().getPrivilege().isCenturyVip()) {
                        // 世纪会员
                        memberLevelIcon.setImageResource(R.mipmap.icon_century_member);
                        privilegeText.setText(buildExpireText(defaultDate, MEMBER_TYPE_CENTURY) + "      " + buildExpireText(expireDate, MEMBER_TYPE_STANDARD));
                    } else {
                        // 超级会员
                        memberLevelIcon.setImageResource(R.mipmap.icon_svip_member);
                        privilegeText.setText(buildExpireText(defaultDate, MEMBER_TYPE_SUPER) + "      " +  buildExpireText(expireDate, MEMBER_TYPE_STANDARD));
                    }
                } else {
                    if (userInfo.getData().getPrivilege().isCenturyVip()) {
                        // 世纪会员
                        memberLevelIcon.setImageResource(R.mipmap.icon_century_member);
                        privilegeText.setText(buildExpireText(defaultDate, MEMBER_TYPE_CENTURY));
                    } else {
                        // 超级会员
                        memberLevelIcon.setImageResource(R.mipmap.icon_svip_member);
                        privilegeText.setText(buildExpireText(defaultDate, MEMBER_TYPE_SUPER));
                    }
                }
            } else {
                // 非会员
                memberLevelIcon.setImageResource(R.mipmap.icon_not_member);
                privilegeText.setText("暂未开通会员");
                // The gray text color is set only in this branch.
                privilegeText.setTextColor(getResources().getColor(R.color.gray1));
            }


            // This block runs after the membership branch, so for privileged users its text
            // replaces the expiry line set above and the mark icon is hidden.
            if(userInfo.getData().getPrivilege().isPrivilegedUser()){
                privilegedMarkIcon.setVisibility(View.GONE);
                privilegedUserIcon.setVisibility(View.VISIBLE);
                String expireDate = DateUtil.formatDate(userInfo.getData().getPrivilege().getPackExpireMills());
                privilegeText.setText("特权用户 " + expireDate + " 到期");
            } else {
                privilegedUserIcon.setVisibility(View.GONE);
            }

        }else{
            loadingLayout.setVisibility(View.VISIBLE);
            new UserInfoRequest().start(handler);
        }
    }

    /**
     * Each tile gets the shared focus listener and uses this activity as its click handler, which
     * routes clicks to onClick.
     */
    @Override
    protected void initListeners() {
        recentLayout.setOnFocusChangeListener(focusListener);
        myDocLayout.setOnFocusChangeListener(focusListener);
        myCollectLayout.setOnFocusChangeListener(focusListener);
        settingLayout.setOnFocusChangeListener(focusListener);

        recentLayout.setOnClickListener(this);
        myDocLayout.setOnClickListener(this);
        myCollectLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
    }

    /**
     * initViews must run after setContentView, because findViewById only finds views of the
     * inflated layout.
     */
    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_home);
        initViews();

    }

    /**
     * The base class handles a message first, and its true result ends handling here. Every path
     * in this method then returns false.
     */
    @Override
    public boolean handleMessage(Message msg) {
        LogUtil.info(TAG, "<handleMessage> msg.what:0x" + Integer.toHexString(msg.what));
        if(super.handleMessage(msg)){
            return true;
        }

        switch (msg.what) {
            case 536871004: // file types loaded
                LogUtil.info(TAG, "MSG_SYSTEM_GET_FILE_TYPE_OK");
                break;

            case 536871005: // file types failed
                LogUtil.info(TAG, "MSG_SYSTEM_GET_FILE_TYPE_FAIL");
                break;
            case 536871024: // latest version loaded
                LogUtil.info(TAG, "MSG_GET_LATEST_VERSION_OK");
                // Once the latest version is known, the settings fragment's update check runs with
                // this activity.
                SystemSettingFragment.checkUpdate(this);
                break;
            case 536870914: // user info loaded
                loadingLayout.setVisibility(View.GONE);
                updateUserInfo();
                break;

            // A non-null msg.obj is taken as the error text to show. Without it, a fixed failure
            // message is shown.
            case 536870915: // user info failed
                loadingLayout.setVisibility(View.GONE);

                Object object = msg.obj;
                if(object != null){
                    ToastUtil.show(this, object.toString(), Toast.LENGTH_SHORT);
                }else{
                    ToastUtil.show(this, "获取用户信息失败！", Toast.LENGTH_SHORT);
                }
                break;
            // If ErrorLogger recognizes the code as an error, a communication-error toast is
            // shown. Other unknown codes are only logged.
            default:
                LogUtil.info(TAG, "default");
                if(ErrorLogger.logErrorCode(TAG, msg.what)){
                    ToastUtil.show(this, getString(R.string.http_communication_error), Toast.LENGTH_SHORT);
                    return false;
                }
                LogUtil.info(TAG, "未知错误");
                break;
        }
        return false;
    }

    /**
     * Two presses are needed to exit. For example, a press at 10000 ms shows the prompt and
     * records the time, and a press at 11000 ms is 1000 ms later, not over 1500, so the activity
     * closes and the app exits. A second press after more than 1500 ms only shows the prompt
     * again.
     */
    @Override
    public void onBackPressed() {
        LogUtil.info(TAG, "onBackPressed");
        long curTime = System.currentTimeMillis();
        if(curTime - lastBackPressTime > 1500L){
            ToastUtil.show(this, getResources().getString(R.string.home_back_pressed_prompt), Toast.LENGTH_SHORT);
            lastBackPressTime = curTime;
        }else{
            super.onBackPressed();
            PanTVApplication.getInstance().exitApp();
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks rejected by the inherited isCouldClick guard are dropped before any other check.
        if(!isCouldClick()){
            return;
        }
        // Without user data no tile opens. Instead the info is requested again and a warning is
        // shown. On success, handleMessage refreshes the header.
        if(SessionCache.getInstance().userInfo == null || SessionCache.getInstance().userInfo.getData() == null){
            new UserInfoRequest().start(handler);
            ToastUtil.show(this, getResources().getString(R.string.user_info_exception), Toast.LENGTH_SHORT);
            return;
        }
        switch (view.getId()) {
            case R.id.rl_recent:
                // The first three tiles open the same MyRecentActivity and differ only in the
                // FILE_TYPE_EXTRA value that selects the list.
                Intent recentIntent = new Intent(this, MyRecentActivity.class);
                recentIntent.putExtra(MyRecentActivity.FILE_TYPE_EXTRA, MyRecentActivity.TYPE_RECENT);
                startActivity(recentIntent);
                break;

            case R.id.rl_my_doc:
                Intent docIntent = new Intent(this, MyRecentActivity.class);
                docIntent.putExtra(MyRecentActivity.FILE_TYPE_EXTRA, MyRecentActivity.TYPE_DOC);
                startActivity(docIntent);
                break;

            case R.id.rl_my_collect:
                Intent favoriteIntent = new Intent(this, MyRecentActivity.class);
                favoriteIntent.putExtra(MyRecentActivity.FILE_TYPE_EXTRA, MyRecentActivity.TYPE_COLLECT);
                startActivity(favoriteIntent);
                break;

            case R.id.rl_setting:
                startActivity(new Intent(this, TVSettingActivity.class));
                break;

            default:
                break;
        }
    }

    /**
     * Runs the header refresh on every return to this screen, so changes to the cached user info
     * made elsewhere are shown.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            updateUserInfo();
            if(firstResume){
                firstResume = false;
                // The recent tile keeps full scale as the focused one, and the other three are
                // shrunk quickly to the unfocused size.
                recentLayout.requestFocus();
                animateFocusScaleFast(myDocLayout, false);
                animateFocusScaleFast(myCollectLayout, false);
                animateFocusScaleFast(settingLayout, false);

                // Left from the first tile and right from the last tile wrap around, so focus
                // moves in a cycle across the row.
                recentLayout.setNextFocusLeftId(settingLayout.getId());
                settingLayout.setNextFocusRightId(recentLayout.getId());

                // The file-type and version requests reply through the same handler. Their results
                // arrive in handleMessage.
                new FileTypesRequest().execute(handler);
                new LatestVersionRequest().execute(handler);
            }
        }catch (Exception e){
            // Any exception thrown during the refresh or setup is reported through the settings
            // fragment and printed, and the resume still completes.
            SystemSettingFragment.reportException(TAG, e);
            e.printStackTrace();
        }
    }


}
