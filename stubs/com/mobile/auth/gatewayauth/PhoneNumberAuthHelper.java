// Stand-in for the carrier sign-in SDK's helper, a sign-in service that can't be had here: one
// helper for the app, answering later on the main looper, never inside the call, with a TokenRet as
// JSON. The environment is available when a secret has been set and the SIM is ready; no page is
// drawn, only its settings logged, and the token is a new random one.
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.mobile.auth.gatewayauth.model.TokenRet;

import java.util.UUID;

public class PhoneNumberAuthHelper {
    private static final String CODE_SUCCESS = "600000";
    private static final String CODE_PAGE_SHOWN = "600001";
    private static final String CODE_UNAVAILABLE = "600008";

    private static PhoneNumberAuthHelper instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Reporter reporter = new Reporter();
    private TelephonyManager telephonyManager;
    private TokenResultListener authListener;
    private AuthUIConfig authUIConfig;
    private String secret;
    // Bumped by quitLoginPage, so that no answer still on its way reaches a listener.
    private int page;

    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (instance == null) {
            instance = new PhoneNumberAuthHelper();
        }
        instance.telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        instance.authListener = listener;
        return instance;
    }

    public Reporter getReporter() {
        return reporter;
    }

    public void setAuthSDKInfo(String secret) {
        this.secret = secret;
    }

    public void setAuthListener(TokenResultListener listener) {
        this.authListener = listener;
    }

    /** The stand-in's page has no clicks to report, so the listener is not kept. */
    public void setUIClickListener(Object listener) {
    }

    public void setAuthUIConfig(AuthUIConfig config) {
        this.authUIConfig = config;
    }

    /** Custom views are never registered on this stand-in's page, so there is nothing to remove. */
    public void removeAuthRegisterViewConfig() {
    }

    /** Custom layouts are never registered on this stand-in's page, so there is nothing to remove. */
    public void removeAuthRegisterXmlConfig() {
    }

    public void quitLoginPage() {
        page++;
    }

    /** What keeps the environment from being available, or null when it is. */
    private String missing() {
        boolean noSecret = secret == null || secret.isEmpty();
        boolean noSim = telephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY;
        if (noSecret || noSim) {
            return noSecret && noSim ? "no secret set; SIM not ready" : noSecret ? "no secret set" : "SIM not ready";
        }
        return null;
    }

    private static String json(String code, String msg, String vendorName, String token) {
        TokenRet ret = new TokenRet();
        ret.setCode(code);
        ret.setMsg(msg);
        ret.setVendorName(vendorName);
        ret.setToken(token);
        return JSON.toJSONString(ret);
    }

    /** Answers on the auth listener set when the answer is delivered, unless the page was quit. */
    private void answer(boolean success, String ret) {
        int pageNow = page;
        mainHandler.post(() -> {
            TokenResultListener listener = authListener;
            if (page != pageNow || listener == null) {
                return;
            }
            if (success) {
                listener.onTokenSuccess(ret);
            } else {
                listener.onTokenFailed(ret);
            }
        });
    }

    public void checkEnvAvailable(int type) {
        String missing = missing();
        answer(missing == null, missing == null ? json(CODE_SUCCESS, "available", null, null)
                : json(CODE_UNAVAILABLE, missing, null, null));
    }

    public void accelerateVerify(int timeout, PreLoginResultListener listener) {
        // This stub never reads the timeout, while the SDK limits its wait to it. The answer is
        // posted right away.
        String missing = missing();
        String vendor = telephonyManager.getSimOperatorName();
        mainHandler.post(() -> {
            if (missing == null) {
                listener.onTokenSuccess(vendor);
            } else {
                listener.onTokenFailed(vendor, json(CODE_UNAVAILABLE, missing, vendor, null));
            }
        });
    }

    /** Shows the page, then, as if the user had signed in on it, answers with a new token. */
    public void getLoginToken(Context context, int timeout) {
        // The timeout is ignored here too. The page-shown answer and the token answer are posted
        // together, with no page drawn and no tap awaited, unlike the SDK.
        String missing = missing();
        if (missing != null) {
            answer(false, json(CODE_UNAVAILABLE, missing, null, null));
            return;
        }
        String vendor = telephonyManager.getSimOperatorName();
        Log.i("PhoneNumberAuthHelper", "page shown: " + authUIConfig);
        answer(true, json(CODE_PAGE_SHOWN, "page shown", vendor, null));
        answer(true, json(CODE_SUCCESS, "signed in", vendor, UUID.randomUUID().toString()));
    }

    /** The SDK's own logging; the stand-in logs only the page's settings, so there is nothing to turn off. */
    public static class Reporter {
        public void setLoggerEnable(boolean enable) {
        }
    }
}
