/*
 * Shows the signed-in account's avatar, display name, membership level and expiry lines,
 * privileged-user mark and storage quota bar, all read from SessionCache in reload, which initData
 * calls. The logout button opens a shared confirm dialog whose listener sends a logout request and
 * then posts performLogout on the host activity to the application handler. The first onResume
 * sets the logout button's up and left focus targets, once per fragment instance. Focus changes
 * recolor the button's text.
 */
package com.cyveto.pantv.fragment;

import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyveto.pantv.PanTVApplication;
import com.cyveto.pantv.R;
import com.cyveto.pantv.SessionCache;
import com.cyveto.pantv.activity.BaseActivity;
import com.cyveto.pantv.activity.HomeActivity;
import com.cyveto.pantv.api.LogoutRequest;
import com.cyveto.pantv.support.ConfirmDialog;
import com.cyveto.pantv.support.FileUtils;
import com.bumptech.glide.Glide;
import com.valvavia.base.entity.UserGetInfo;
import com.valvavia.base.ext.CircleImageView;
import com.valvavia.base.fragment.LegacyBaseFragment;
import com.valvavia.base.util.DateUtil;
import com.valvavia.base.util.LogUtil;
import com.valvavia.base.util.StringUtils;

public class AccountManageFragment extends LegacyBaseFragment {
    private static final String TAG = AccountManageFragment.class.getSimpleName();
    private ImageView levelIcon;
    private ImageView privilegedMarkIcon;
    private ImageView privilegedUserIcon;
    private CircleImageView headPic;
    private TextView passportText;
    private TextView svipText;
    private TextView vipText;
    private ProgressBar quotaProgress;
    private TextView capacityText;
    private Button logoutButton;
    /**
     * One-shot flag, so the focus targets are set only on the first resume.
     */
    boolean focusPending = true;
    /**
     * Supplies the dialog's title, hint and button texts; cancelling does nothing.
     */
    private ConfirmDialog.Listener logoutCallback = new ConfirmDialog.Listener() {
        @Override
        public void onCancel() {
        }

        @Override
        public void onConfirm() {
            // Both steps go to the same application handler, and performLogout is posted, so it
            // runs in a later turn of that handler's loop, not inside this callback.
            new LogoutRequest().start(PanTVApplication.getInstance().getHandler());
            PanTVApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    ((BaseActivity)getHostActivity()).performLogout();
                }
            });
        }

        @Override
        public String getHintText() {
            return "确认退出该账号登录？";
        }

        @Override
        public String getConfirmText() {
            return "确定";
        }

        @Override
        public String getCancelText() {
            return "取消";
        }

        @Override
        public String getTitle() {
            return "退出登录";
        }
    };

    @Override
    protected void initData() {
        reload();
    }

    @Override
    protected void initView(View mainView) {
        headPic = findView(R.id.iv_user_head_pic);
        levelIcon = findView(R.id.iv_member_level);
        privilegedMarkIcon = findView(R.id.iv_privileged_mark);
        privilegedUserIcon = findView(R.id.iv_privileged_user);
        passportText = findView(R.id.tv_passport);
        svipText = findView(R.id.tv_privilege_svip);
        vipText = findView(R.id.tv_privilege_vip);
        quotaProgress = findView(R.id.pbProgress);
        capacityText = findView(R.id.tv_capacity);
        logoutButton = findView(R.id.btn_logout);
    }

    @Override
    protected void initListener() {
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog instance is shared; logoutCallback decides what confirming does.
                ConfirmDialog.getInstance().show(getHostActivity(), logoutCallback);
            }
        });
        logoutButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focused text is black, unfocused text is green.
                if (hasFocus) {
                    LogUtil.info(TAG, "<onFocusChange> btn_logout hasFocus:true");
                    logoutButton.setTextColor(getHostActivity().getResources().getColor(R.color.black1));
                } else {
                    LogUtil.info(TAG, "<onFocusChange> btn_logout hasFocus:false");
                    logoutButton.setTextColor(getHostActivity().getResources().getColor(R.color.green1));
                }
            }
        });
    }

    @Override
    public void reload() {
        // Without user info, the views keep whatever they showed before.
        if (SessionCache.getInstance().userInfo == null || SessionCache.getInstance().userInfo.getData() == null) {
            return;
        }
        // Both lines are made visible, and the first gets its layout color, first because the
        // branches below only hide them or gray it. This way a repeated reload starts from the
        // same state.
        svipText.setVisibility(View.VISIBLE);
        vipText.setVisibility(View.VISIBLE);
        svipText.setTextColor(getResources().getColor(R.color.svip_color));
        UserGetInfo getInfo = SessionCache.getInstance().userInfo;
        // The avatar comes from the register info, not from userInfo.
        Glide.with(this).load(SessionCache.getInstance().getRegisterInfo().getData().getUser().getIcon()).into(headPic);
        // The privileged remark is loaded as an image into the mark, and an empty remark hides the
        // mark.
        if (StringUtils.isNullOrEmpty(getInfo.getData().getPrivilege().getPrivilegedRemark())) {
            privilegedMarkIcon.setVisibility(View.GONE);
        } else {
            privilegedMarkIcon.setVisibility(View.VISIBLE);
            Glide.with(this).load(getInfo.getData().getPrivilege().getPrivilegedRemark()).into(privilegedMarkIcon);
        }
        String passport;
        // The display name falls back from nickname to bound phone to passport, skipping null or
        // empty values.
        if (!StringUtils.isNullOrEmpty(getInfo.getData().getNickName())) {
            passport = getInfo.getData().getNickName();
        } else if (!StringUtils.isNullOrEmpty(getInfo.getData().getPhoneBind())) {
            passport = getInfo.getData().getPhoneBind();
        } else {
            passport = getInfo.getData().getUserPassport();
        }
        passportText.setText(passport);
        // The pack code is matched case-insensitively; any code other than vip or svip counts as
        // no membership.
        if (getInfo.getData().getPrivilege().getPackCode().equalsIgnoreCase("vip")) {
            //VIP
            levelIcon.setImageResource(R.mipmap.icon_vip_member);
            // Plain VIP shows one expiry line on vipText and hides svipText.
            String vipExpire = DateUtil.formatDate(getInfo.getData().getPrivilege().getPackExpireMills());
            vipText.setText(HomeActivity.buildExpireText(vipExpire, HomeActivity.MEMBER_TYPE_STANDARD));
            svipText.setVisibility(View.GONE);
        } else if (getInfo.getData().getPrivilege().getPackCode().equalsIgnoreCase("svip")) {
            //SVIP
            String svipExpire = DateUtil.formatDate(getInfo.getData().getPrivilege().getPackExpireMills());
            // An SVIP account with a positive VIP expiry also has standard VIP time, so both lines
            // show; otherwise only svipText does. The century flag picks the icon and the member
            // type of the first line.
            if (getInfo.getData().getPrivilege().getVipExpire() > 0) {
                String vipExpire = DateUtil.formatDate(getInfo.getData().getPrivilege().getVipExpire());
                if (getInfo.getData().getPrivilege().isCenturyVip()) {
                    levelIcon.setImageResource(R.mipmap.icon_century_member);
                    svipText.setText(HomeActivity.buildExpireText(svipExpire, HomeActivity.MEMBER_TYPE_CENTURY));
                    vipText.setText(HomeActivity.buildExpireText(vipExpire, HomeActivity.MEMBER_TYPE_STANDARD));
                } else {
                    levelIcon.setImageResource(R.mipmap.icon_svip_member);
                    svipText.setText(HomeActivity.buildExpireText(svipExpire, HomeActivity.MEMBER_TYPE_SUPER));
                    vipText.setText(HomeActivity.buildExpireText(vipExpire, HomeActivity.MEMBER_TYPE_STANDARD));
                }
            } else {
                vipText.setVisibility(View.GONE);
                if (getInfo.getData().getPrivilege().isCenturyVip()) {
                    levelIcon.setImageResource(R.mipmap.icon_century_member);
                    svipText.setText(HomeActivity.buildExpireText(svipExpire, HomeActivity.MEMBER_TYPE_CENTURY));
                } else {
                    levelIcon.setImageResource(R.mipmap.icon_svip_member);
                    svipText.setText(HomeActivity.buildExpireText(svipExpire, HomeActivity.MEMBER_TYPE_SUPER));
                }
            }
        } else {
            //未开通会员
            levelIcon.setImageResource(R.mipmap.icon_not_member);
            svipText.setText("暂未开通会员");
            svipText.setTextColor(getResources().getColor(R.color.gray1));
            vipText.setVisibility(View.GONE);
        }
        // Runs after the membership branches and overrides them: the remark mark is swapped for
        // the privileged icon, and svipText is rewritten with the pack expiry, keeping whatever
        // color the branch above set.
        if (getInfo.getData().getPrivilege().isPrivilegedUser()) {
            privilegedMarkIcon.setVisibility(View.GONE);
            privilegedUserIcon.setVisibility(View.VISIBLE);
            String svipExpire = DateUtil.formatDate(getInfo.getData().getPrivilege().getPackExpireMills());
            svipText.setText("特权用户 " + svipExpire + " 到期");
            vipText.setVisibility(View.GONE);
        } else {
            privilegedUserIcon.setVisibility(View.GONE);
        }
        String total = FileUtils.formatSizeWithUnit(getInfo.getData().getUserQuota());
        String used = FileUtils.formatSizeWithUnit(getInfo.getData().getUserQuotaUsed());
        // Percentage used, rounded and capped: 30 GB of 100 GB gives 30, and 120 GB of 100 GB
        // gives 120, capped to 100. A quota of 0 divides by zero in double math: any usage above 0
        // gives infinity, which rounds to Long.MAX_VALUE and is capped to 100, while 0 used gives
        // NaN, which rounds to 0.
        long progress = Math.round(getInfo.getData().getUserQuotaUsed() / (double) getInfo.getData().getUserQuota() * 100);
        if (progress > 100) {
            progress = 100;
        }
        quotaProgress.setProgress((int) progress);
        // Usage at or above the quota switches to the over-limit drawable; this includes a quota
        // of 0 with 0 used.
        if (getInfo.getData().getUserQuotaUsed() >= getInfo.getData().getUserQuota()) {
            quotaProgress.setProgressDrawable(getActivity().getResources().getDrawable(R.drawable.update_progress_beyond_bg));
        } else {
            quotaProgress.setProgressDrawable(getActivity().getResources().getDrawable(R.drawable.update_progress_bg_gray));
        }
        // The text reads used over total.
        capacityText.setText(used + "/" + total);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only logs; showing the fragment again does not call reload.
        if (!hidden) {
            LogUtil.info(TAG, "<onHiddenChanged> show");
        } else {
            LogUtil.info(TAG, "<onHiddenChanged> hidden");
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returns false, so no message is marked handled here.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (focusPending) {
            focusPending = false;
            // Up moves to the view with id btn_account_manage, and left points at the button
            // itself, so left presses keep focus on it.
            logoutButton.setNextFocusUpId(R.id.btn_account_manage);
            logoutButton.setNextFocusLeftId(logoutButton.getId());
            LogUtil.info(TAG, "btn_logout.requestFocus()");

        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_account_manage;
    }
}
