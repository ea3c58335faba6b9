/*
 * Drives the settings screen with remote-control key events against the server run by the AppTest
 * base class, then checks what is visible. Each test opens settings for user 10001 through
 * openSettings, so the account name, membership and used space come from that server's data for
 * that user. The quota test changes the server's quota before settings opens. The logout test puts
 * the old session back afterwards to probe the server. The cache test writes a file into the
 * external cache before the screen computes its size.
 */
package com.cyveto.pantv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyveto.pantv.activity.TVSettingActivity;
import com.cyveto.pantv.api.UserInfoRequest;
import com.cyveto.pantv.entity.RegisterInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;

/** Issue 7 jobs 1-3: the settings screen's account pane, logout and cache. */
public class SettingsJobsTest extends AppTest {

    /**
     * Robolectric records the resource id a drawable was created from, so this tells the normal
     * quota bar from the over-quota one without comparing pixels.
     */
    private static int drawableOf(ProgressBar bar) {
        return shadowOf(bar.getProgressDrawable()).getCreatedFromResId();
    }

    @Test
    public void accountPaneShowsUserAndQuotaAndPanesSwitch() {
        TVSettingActivity settings = openSettings("10001");
        // The avatar loads asynchronously, so waiting for its drawable makes sure the account pane
        // is filled before its text is read.
        Harness.waitFor("the avatar", () -> ((ImageView) settings.findViewById(R.id.iv_user_head_pic)).getDrawable() != null);
        String text = Harness.visibleText(settings);
        // The expected expiry is today plus 365 days, so the check follows the clock of the run
        // rather than a fixed date.
        assertTrue(text, text.contains("云上小舟\n超级会员 " + LocalDate.now().plusDays(365) + " 到期\n"));
        ImageView level = settings.findViewById(R.id.iv_member_level);
        assertEquals(R.mipmap.icon_svip_member, shadowOf(level.getDrawable()).getCreatedFromResId());
        // 31.09 GB of files in a 2 TB quota
        assertTrue(text, text.contains("31.09GB/2.00TB"));
        ProgressBar quota = settings.findViewById(R.id.pbProgress);
        // 31.09 GB of 2 TB (2048 GB) is about 1.5 percent, which the bar shows as 2.
        assertEquals(2, quota.getProgress());
        assertEquals(R.drawable.update_progress_bg_gray, drawableOf(quota));

        // Right moves focus into the other pane, which hides the capacity and shows the upgrade
        // row; left brings the account pane back.
        Harness.key(settings, KeyEvent.KEYCODE_DPAD_RIGHT, 100);
        assertTrue(settings.findViewById(R.id.rl_check_upgrade).isShown());
        assertFalse(settings.findViewById(R.id.tv_capacity).isShown());
        Harness.key(settings, KeyEvent.KEYCODE_DPAD_LEFT, 100);
        assertTrue(settings.findViewById(R.id.tv_capacity).isShown());
        assertFalse(settings.findViewById(R.id.rl_check_upgrade).isShown());
    }

    @Test
    public void overQuotaShowsFullBarInItsOwnLook() {
        // 10L << 30 is 10 × 2^30 bytes, shown as 10.00GB, well under the 31.09GB already used.
        server.setUserQuota("10001", 10L << 30);
        TVSettingActivity settings = openSettings("10001");
        assertTrue(Harness.visibleText(settings).contains("31.09GB/10.00GB"));
        ProgressBar quota = settings.findViewById(R.id.pbProgress);
        // Usage is about 311 percent of the quota, yet the bar stops at its maximum of 100 and
        // changes drawable instead.
        assertEquals(100, quota.getProgress());
        assertEquals(R.drawable.update_progress_beyond_bg, drawableOf(quota));
    }

    @Test
    public void logoutAsksTellsServerAndReturnsToLogin() {
        TVSettingActivity settings = openSettings("10001");
        RegisterInfo old = SessionCache.getInstance().getRegisterInfo();
        // From the account pane, down lands on the logout button.
        Harness.key(settings, KeyEvent.KEYCODE_DPAD_DOWN, 100);
        assertTrue(settings.findViewById(R.id.btn_logout).isFocused());
        Harness.key(settings, KeyEvent.KEYCODE_DPAD_CENTER, 100);
        assertTrue(Harness.visibleText(settings).contains("退出登录\n确认退出该账号登录？"));
        confirm();
        Harness.waitFor("the logout", settings::isFinishing);

        // Logging out finishes settings, starts a fresh login screen and clears both the cached
        // user info and the register info.
        assertFreshLogin(shadowOf(settings).getNextStartedActivity());
        assertNull(SessionCache.getInstance().userInfo);
        assertNull(SessionCache.getInstance().getRegisterInfo());

        // The old token, tried again until the logout has reached the server, is refused.
        SessionCache.getInstance().setRegisterInfo(old);
        // reply[0] is 0 before any request, -1 while one is in flight, and otherwise the what of
        // the last reply.
        int[] reply = {0};
        Handler handler = new Handler(Looper.getMainLooper(), m -> {
            reply[0] = m.what;
            return true;
        });
        Harness.waitFor("the server to refuse the old token", () -> {
            // A new request goes out only once the previous one has answered with something other
            // than 0x20000052, so requests are retried one at a time until that code comes back.
            if (reply[0] != 0x20000052 && reply[0] != -1) {
                reply[0] = -1;
                new UserInfoRequest().start(handler);
            }
            return reply[0] == 0x20000052;
        });
    }

    @Test
    public void clearingCacheAsksShowsLoadingAndNewSize() throws Exception {
        // A copy left by an earlier update install lies in the cache beside Glide's images.
        File leftover = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "tmp/tmp.apk");
        // mkdirs creates tmp under the external cache so the stream can be opened.
        leftover.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(leftover)) {
            // 3 << 20 is 3,145,728 bytes, which the screen must show as 3.00MB.
            out.write(new byte[3 << 20]);
        }
        TVSettingActivity settings = openSettings("10001");
        // Right then down focuses the clear-cache row in the second pane.
        Harness.key(settings, KeyEvent.KEYCODE_DPAD_RIGHT, 100);
        Harness.key(settings, KeyEvent.KEYCODE_DPAD_DOWN, 100);
        assertTrue(settings.findViewById(R.id.rl_clean_cache).isFocused());
        TextView size = settings.findViewById(R.id.tv_cache);
        assertEquals("3.00MB", size.getText().toString());
        Harness.key(settings, KeyEvent.KEYCODE_DPAD_CENTER, 100);
        assertTrue(Harness.visibleText(settings).contains("清理缓存\n确认要清空已下载的所有文件？"));
        confirm();
        View loading = settings.findViewById(R.id.loadingLayout);
        // The loading layout must already show right after the confirmation, so this check comes
        // before any wait.
        assertTrue(loading.isShown());
        Harness.waitFor("the loading to end", () -> !loading.isShown());
        // Once loading ends, the size reads 0B and the leftover APK is gone.
        assertEquals("0B", size.getText().toString());
        assertFalse(leftover.exists());
    }
}
