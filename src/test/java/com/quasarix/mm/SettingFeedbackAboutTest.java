/*
 * Exercises SettingActivity under Robolectric and the three screens it opens: the wifi switch
 * stored in shared preferences, the photo cache size and its clearing after a confirmation dialog,
 * and the intents its buttons start. The helpers share one pattern: settings() builds a screen and
 * drains the main looper, openFromSettings() clicks a settings button and builds whatever activity
 * the recorded intent names, and tip() reads the text of the latest dialog while it shows. The
 * feedback test posts to the StubServer that TestSupport started, first pointing api.base at a
 * port nobody listens on to force a failure, then restoring it.
 */
package com.quasarix.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quasarix.mm.model.Constants;
import com.quasarix.mm.view.AboutActivity;
import com.quasarix.mm.view.FeedbackActivity;
import com.quasarix.mm.view.SettingActivity;
import com.quasarix.mm.view.SettingRecommendActivity;
import com.tellalia.mt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import stubserver.StubServer;

/** Settings, and the feedback, about and recommend screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingFeedbackAboutTest {

    /**
     * Drains the main looper after setup so anything the screen posted while starting has run
     * before callers read its views.
     */
    private static SettingActivity settings() {
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return s;
    }

    /** Opens settings, clicks the button and builds the screen from the intent settings sends. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T openFromSettings(int button) throws Exception {
        SettingActivity s = settings();
        s.findViewById(button).performClick();
        Intent i = shadowOf(s).getNextStartedActivity();
        // The class comes from the intent's component, so T only decides the cast; a T that does
        // not match the started screen fails with ClassCastException where the caller assigns the
        // result.
        Class<T> type = (Class<T>) Class.forName(i.getComponent().getClassName());
        // The intent is passed in, so the new screen sees the same extras settings put into it.
        return Robolectric.buildActivity(type, i).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Gives "" when no dialog was shown or the latest one is closed, so a waitFor poll can run
     * before any tip appears.
     */
    private static String tip() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? ((TextView) d.findViewById(R.id.tipdialog_txt)).getText().toString() : "";
    }

    @Test
    public void settingsWifiSwitchCacheAndTheScreensItOpens() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File cached = new File(Glide.getPhotoCacheDir(app), "photo.0");
        // 1,048,576 zero bytes in Glide's photo cache folder; the assertion below expects settings
        // to show this as 1.0M.
        Files.write(cached.toPath(), new byte[1024 * 1024]);

        SettingActivity s = settings();
        CheckBox wifi = s.findViewById(R.id.setting_switch_wifi);
        assertFalse(wifi.isChecked());
        wifi.performClick();
        // The click alone writes setting_wifi_down to the "setting" preferences, with no save
        // step.
        assertTrue(app.getSharedPreferences("setting", Context.MODE_PRIVATE).getBoolean("setting_wifi_down", false));
        // A second, freshly built settings screen reads the stored value back and starts with the
        // switch checked.
        assertTrue(((CheckBox) settings().findViewById(R.id.setting_switch_wifi)).isChecked());

        // the cache size, and clearing it after the confirmation
        assertEquals("1.0M", text(s, R.id.setting_clearCache_count));
        s.findViewById(R.id.setting_clearCache_bt).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(s.getString(R.string.page_setting_cache_delete), ((TextView) ask.findViewById(R.id.txt_msg)).getText().toString());
        // The negative button cancels: the cached file must survive.
        ask.findViewById(R.id.btn_neg).performClick();
        assertTrue(cached.exists());
        s.findViewById(R.id.setting_clearCache_bt).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        assertFalse(cached.exists());
        assertEquals("0.0M", text(s, R.id.setting_clearCache_count));

        // Paired by index: buttons[i] must start screens[i].
        int[] buttons = {R.id.setting_recommend_bt, R.id.setting_feedback_bt, R.id.setting_about_bt};
        Class<?>[] screens = {SettingRecommendActivity.class, FeedbackActivity.class, AboutActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            s.findViewById(buttons[i]).performClick();
            // getNextStartedActivity consumes recorded intents in order, so each call sees the
            // intent from the click just made.
            assertEquals(screens[i].getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void feedbackNeedsContentPostsItTipsAndCloses() throws Exception {
        StubServer server = TestSupport.server();
        FeedbackActivity f = openFromSettings(R.id.setting_feedback_bt);
        // The server lives for the whole JVM and is shared between tests, so counts are compared
        // with this starting value, not zero.
        int sent = server.feedback().size();
        // title_edit acts as the submit button; with empty content it only shows the tip and posts
        // nothing.
        f.findViewById(R.id.title_edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请填写反馈内容！", tip());
        assertEquals(sent, server.feedback().size());

        ((EditText) f.findViewById(R.id.feedback_content)).setText("图片加载慢");
        ((EditText) f.findViewById(R.id.feedback_contact)).setText("qq 12345");
        int closed;
        // Binding port 0 takes a free port and the try block closes it again, leaving a port with
        // nothing listening, so the post gets a connection error.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        System.setProperty("api.base", "http://127.0.0.1:" + closed);
        try {
            f.findViewById(R.id.title_edit).performClick();
            TestSupport.waitFor(() -> tip().equals("提交失败！"));
        } finally {
            // Restores api.base to the running server even when the wait times out, so later steps
            // and tests reach it again.
            TestSupport.server();
        }
        assertEquals(sent, server.feedback().size());

        f.findViewById(R.id.title_edit).performClick();
        TestSupport.waitFor(() -> tip().equals("提交成功！"));
        Map<String, String> last = server.feedback().get(server.feedback().size() - 1);
        assertEquals("图片加载慢", last.get("content"));
        assertEquals("qq 12345", last.get("contact"));
        // The useragent field is Build.VERSION.RELEASE and Build.MODEL joined by a semicolon.
        assertEquals(Build.VERSION.RELEASE + ";" + Build.MODEL, last.get("useragent"));
        // After success the screen stays open until two seconds of main-looper time have passed.
        assertFalse(f.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(f.isFinishing());
    }

    @Test
    public void aboutAndRecommendPagesShowAndClose() throws Exception {
        AboutActivity about = openFromSettings(R.id.setting_about_bt);
        assertEquals(about.getString(R.string.app_name), text(about, R.id.about_name));
        assertEquals("版本 1.0", text(about, R.id.about_version));
        about.findViewById(R.id.title_finish).performClick();
        assertTrue(about.isFinishing());

        SettingRecommendActivity rec = openFromSettings(R.id.setting_recommend_bt);
        WebView web = rec.findViewById(R.id.setting_recommend_web);
        // The recommend screen loads Constants.URL_AD_RECOMMEND into its WebView when it is built.
        assertEquals(Constants.URL_AD_RECOMMEND, shadowOf(web).getLastLoadedUrl());
        rec.findViewById(R.id.title_finish).performClick();
        assertTrue(rec.isFinishing());
    }
}
