/*
 * Drives AliAuthPlugin over the "flutter_alitel_oauth" channel through ExampleApp, against the
 * auth helper whose answers depend on the SIM state and the secret. Each test starts with a ready
 * SIM named "Carrier" and a successful initSDK, then changes the SIM state to reach the failure
 * paths. Answers arrive as JSON strings and are read by resultCode. The sign-in page is checked
 * through its logged settings and through the progress dialog attached to the current Activity,
 * including after a recreate.
 */
package flutter.alioauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import example.ExampleApp;

import io.flutter.plugin.common.MethodCall;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AliAuthPluginTest {
    private final ExampleApp app = new ExampleApp();
    private TelephonyManager telephony;

    /** The one answer that Dart got, read as JSON. */
    private JSONObject call(String method, Object arguments) {
        List<MethodCall> answers = app.call("flutter_alitel_oauth", method, arguments);
        // Exactly one entry, a success, is required, so any event or exception sent alongside
        // fails here. The answer value must be a JSON string.
        assertEquals(1, answers.size());
        assertEquals("success", answers.get(0).method);
        return JSON.parseObject((String) answers.get(0).arguments);
    }

    @Before
    public void start() {
        app.start();
        telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM must be ready and named before initSDK, because the helper's checks and vendor
        // name read them at call time.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimOperatorName("Carrier");
        // initSDK with a non-empty secret answers 600000.
        assertEquals("600000", call("initSDK", Map.of("secret", "app-secret")).getString("resultCode"));
    }

    @Test
    public void checksTheEnvironment() {
        assertEquals("600000", call("checkEnvAvailable", Map.of("type", 2)).getString("resultCode"));
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        JSONObject failed = call("checkEnvAvailable", Map.of("type", 2));
        // With no SIM the code is anything but 600000, and the message names the SIM.
        assertTrue(!"600000".equals(failed.getString("resultCode")) && failed.getString("msg").contains("SIM"));
    }

    @Test
    public void acceleratesVerify() {
        // 2.5 is passed as a Double, the form ExampleApp.decode gives JSON decimals.
        JSONObject ret = call("accelerateVerify", Map.of("overdueTime", 2.5));
        assertEquals("600000", ret.getString("resultCode"));
        // The vendor name is the SIM operator name set in start.
        assertEquals("Carrier", ret.getString("vendorName"));
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        // A failed pre-login answers 600012, not the 600008 carried by the helper's failure.
        assertEquals("600012", call("accelerateVerify", Map.of("overdueTime", 2.5)).getString("resultCode"));
    }

    @Test
    public void getsTheLoginTokenOnce() {
        // 4278212094 is 0xff0055fe, an opaque ARGB colour too large for an int, so it is passed as
        // a Long.
        JSONObject ret = call("getLoginToken", Map.of("primaryColor", 4278212094L, "privacyOne", Map.of("title", "Terms", "url", "https://example.org")));
        assertEquals("600000", ret.getString("resultCode"));
        assertTrue(ret.getString("token").length() > 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A ProgressDialog is shown during the request and has been dismissed by the time the
        // token arrives.
        assertTrue(dialog instanceof ProgressDialog && shadowOf(dialog).hasBeenDismissed());
        // The colour reaches the page as the int 0xff0055fe, which prints as NavColor=-16755202.
        assertTrue(lastPage().contains("NavColor=" + 0xff0055fe));
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        // With no SIM, and with no page settings at all, the request fails instead of throwing.
        assertTrue(!"600000".equals(call("getLoginToken", Map.of()).getString("resultCode")));
    }

    @Test
    public void showsTheSpinnerOnTheRecreatedActivity() {
        call("getLoginToken", Map.of("primaryColor", 4278212094L));
        // The first request runs before the recreate, so the second must find the new Activity and
        // not the destroyed one.
        Activity recreated = app.recreate();
        assertEquals("600000", call("getLoginToken", Map.of("primaryColor", 0x7f)).getString("resultCode"));
        // The dialog's context wraps the Activity, so its base context must be the recreated one.
        assertSame(recreated, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
        // A small value such as 0x7f passes through unchanged as NavColor=127.
        assertTrue(lastPage().contains("NavColor=127"));
    }

    private static String lastPage() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PhoneNumberAuthHelper");
        // The newest entry is last. With no log under this tag the index is -1 and this throws.
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void answersTheSimpleCalls() {
        assertEquals("Android 15", app.call("flutter_alitel_oauth", "getPlatformVersion", null).get(0).arguments);
        // An unhandled method comes back as notImplemented.
        assertEquals("notImplemented", app.call("flutter_alitel_oauth", "quit", null).get(0).method);
    }
}
