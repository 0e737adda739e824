/*
 * Bridges a Flutter method channel to the PhoneNumberAuthHelper login SDK. onMethodCall dispatches
 * each call by name to a private method, which drives authHelper and answers the Dart side through
 * the call's Result. Each SDK outcome, success or failure, is sent with result.success as a JSON
 * string from toJson, so Dart reads resultCode instead of catching errors. authHelper is shared
 * state: initSDK or getLoginToken must assign it before checkEnvAvailable or accelerateVerify run,
 * otherwise they dereference null. Activity lifecycle callbacks keep the activity and
 * progressDialog fields tied to the Activity that is currently attached.
 */
package flutter.alioauth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.PreLoginResultListener;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.Map;

/**
 * AliAuthPlugin
 */
public class AliAuthPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware {


    /**
     * Log tag used by every Log call in this class.
     */
    private static final String TAG = "a";
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private MethodChannel channel;
    /**
     * Null until initSDK or getLoginToken assigns it; getLoginToken replaces it with an instance
     * bound to its own token listener, and quitLoginPage acts on whichever instance was assigned
     * last.
     */
    private PhoneNumberAuthHelper authHelper;
    /**
     * Built lazily by showProgressDialog on the attached Activity and cleared on detach, so it
     * never outlives the Activity whose window it uses.
     */
    private ProgressDialog progressDialog;
    /**
     * Set while an Activity is attached, null otherwise; it is only used as the dialog's context.
     */
    private Activity activity;
    /**
     * Application context from the engine binding, used for SDK calls that don't need a window.
     */
    private Context context;

    /**
     * Turns the Dart arguments map into the login page configuration: fixed layout values plus the
     * optional keys primaryColor, privacyPreText and privacyOne to privacyThree, where each
     * privacy entry is a map with "title" and "url" strings.
     */
    private AuthUIConfig buildAuthUIConfig(Map params) {
        // A Dart int arrives as Integer or Long (an ARGB colour above 0x7fffffff); when omitted the
        // navigation bar keeps its default colour.
        Number primaryColor = (Number) params.get("primaryColor");
        Map privacyOne = (Map) params.get("privacyOne");
        Map privacyTwo = (Map) params.get("privacyTwo");
        Map privacyThree = (Map) params.get("privacyThree");
        String privacyPreText = (String) params.get("privacyPreText");
        int color_gray_hex = Color.parseColor("#9197a4");
        int color_blue_hex = Color.parseColor("#0055fe");

        // For a Long colour, intValue keeps the low 32 bits, so 0xFF2196F3 sent as 4280391411
        // becomes -14575885, the same ARGB bits.
        AuthUIConfig.Builder builder = new AuthUIConfig.Builder().setDialogBottom(true)
                .setDialogHeight(350).setAuthPageActIn("in_activity", "out_activity")
                .setAuthPageActOut("in_activity", "out_activity")
                .setPageBackgroundPath("dialog_page_background") //页面背景图资源名
                .setNavText("\u4e00\u952e\u767b\u5f55")          //导航栏文字
                .setNavTextSize(20)        //导航栏文字字体大小
                .setNavTextColor(0xff000000)       //导航栏文字颜色
                .setNavColor(primaryColor == null ? 0xff0000ff : primaryColor.intValue())            //导航栏背景色
                .setNavReturnImgPath("ic_close")      //自定义导航栏"返回"按钮图标资源名
                .setNavReturnScaleType(ImageView.ScaleType.FIT_XY) //导航栏"返回"按钮图片ImageView的ScaleType
                .setNavReturnImgWidth(20) //导航栏"返回"按钮图标宽度，单位是dp
                .setNavReturnImgHeight(20) //导航栏"返回"按钮图标高度，单位是dp

                .setWebNavColor(0xffffffff)        //协议页导航栏背景色
                .setWebNavTextColor(0xff000000)    //协议页导航栏文字颜色
                .setWebNavTextSize(20)             //协议页导航栏文字大小
                .setWebNavReturnImgPath("ic_back") //协议页导航栏"返回"按钮图标资源名

                .setStatusBarColor(0xffffffff)                  //状态栏颜色
                .setLightColor(true)          //设置状态栏黑色字体

                .setNumberColor(color_gray_hex)         //掩码颜色
                .setNumberSize(17)                        //掩码字体大小
                .setNumFieldOffsetY(20)                   //掩码相对页面的y偏移
                .setSloganHidden(true)         //隐藏slogan
                .setLogBtnText("\u7acb\u5373\u767b\u5f55")                   //登录按钮文字
                .setLogBtnTextColor(0xffffffff)             //登录按钮文字颜色
                .setLogBtnHeight(50)                        //登录按钮高度（单位dp）
                .setLogBtnTextSize(17)                      //登录按钮文字大小
                .setLogBtnMarginLeftAndRight(40)            //登录按钮左右边距（单位dp）
                .setLogBtnBackgroundPath("login_btn_bg") //登录按钮背景资源名
                .setLogBtnOffsetY(80)                       // 登录按钮y偏移
                .setSwitchAccHidden(false)                  //是否隐藏切换到其他登录方式控件
                .setSwitchAccText("\u624b\u673a\u53f7\u767b\u5f55")               //切换到其他登录方式文字
                .setSwitchAccTextSize(15)                   //切换到其他登录方式文字大小
                .setSwitchAccTextColor(0xff000000)          // 切换到其他登录方式文字颜色
                .setSwitchOffsetY(150)                      // 切换到其他登录方式控件相对页面的y偏移
                .setAppPrivacyColor(color_gray_hex, color_blue_hex)    //协议栏文字颜色
                .setPrivacyOffsetY(200)                 // 协议栏相对页面的y偏移
                .setPrivacyState(true)            //协议勾选框默认状态
                .setProtocolGravity(Gravity.CENTER) //协议栏文字对齐方式
                .setPrivacyTextSize(13)                //协议栏文字大小
                .setPrivacyMargin(50)                  // 协议栏左右边距（单位dp）
                .setPrivacyBefore(privacyPreText == null ? "\u4e3a\u4fdd\u969c\u60a8\u7684\u4e2a\u4eba\u9690\u79c1\u6743\u76ca\uff0c\u8bf7\u5728\u767b\u5f55\u524d\u4ed4\u7ec6\u9605\u8bfb" : privacyPreText)     //协议栏statement前文字
                .setCheckboxHidden(true)           //隐藏协议勾选框
                .setScreenOrientation(Build.VERSION.SDK_INT == Build.VERSION_CODES.O ? ActivityInfo.SCREEN_ORIENTATION_BEHIND : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // An absent privacy map leaves that slot unset; a map missing "title" or "url" passes null
        // for that value.
        if (privacyOne != null) {
            builder.setAppPrivacyOne((String) privacyOne.get("title"), (String) privacyOne.get("url"));
        }
        if (privacyTwo != null) {
            builder.setAppPrivacyTwo((String) privacyTwo.get("title"), (String) privacyTwo.get("url"));
        }
        if (privacyThree != null) {
            builder.setAppPrivacyThree((String) privacyThree.get("title"), (String) privacyThree.get("url"));
        }

        // The orientation chosen above depends on the device: SCREEN_ORIENTATION_BEHIND only on
        // API 26, sensor portrait on every other level, for example API 28.
        return builder.create();

    }


    /**
     * Serialises the bean through fastjson's getter-based conversion and adds resultCode as a copy
     * of code, the key the Dart side reads; tokenRet must not be null or getCode throws.
     */
    private String toJson(TokenRet tokenRet) {
        JSONObject json = (JSONObject) JSON.toJSON(tokenRet);
        json.put("resultCode", tokenRet.getCode());
        return json.toJSONString();
    }

    /**
     * Pre-fetches the number; both outcomes answer with result.success, the failure carrying the
     * fixed code 600012 plus vendor and message.
     */
    private void accelerateVerify(@NonNull MethodCall call, @NonNull Result result) {
        Map args = (Map) call.arguments;
        // The cast needs a Dart double, which arrives as Double; a Dart int arrives as Integer and
        // the cast throws. The value is in seconds, so 3.5 becomes 3500 in the call below.
        double overdueTime = (double) args.get("overdueTime");

        authHelper.accelerateVerify((int) (overdueTime * 1000), new PreLoginResultListener() {
            @Override
            public void onTokenFailed(String vendor, String ret) {
                TokenRet tokenRet = new TokenRet();
                tokenRet.setCode("600012");
                tokenRet.setVendorName(vendor);
                tokenRet.setMsg(ret);
                Log.e(TAG, "\u9884\u53d6\u53f7\u5931\u8d25\uff1a, " + ret);
                result.success(toJson(tokenRet));
            }

            @Override
            public void onTokenSuccess(String vendor) {
                Log.d(TAG, "\u9884\u53d6\u53f7\u6210\u529f: " + vendor);
                TokenRet tokenRet = new TokenRet();
                tokenRet.setCode("600000");
                tokenRet.setVendorName(vendor);
                result.success(toJson(tokenRet));
            }
        });
    }

    /**
     * Asks the SDK whether the given check type can run, replying through a listener installed
     * just for this call.
     */
    private void checkEnvAvailable(@NonNull MethodCall call, @NonNull Result result) {
        Map args = (Map) call.arguments;
        // The Dart int must fit in 32 bits so it arrives as Integer for the unboxing cast.
        int type = (int) args.get("type");
        TokenResultListener listener = new TokenResultListener() {
            @Override
            public void onTokenFailed(String ret) {
                Log.e(TAG, "checkEnvAvailable failed: " + ret);
                // The failure string is parsed as JSON into TokenRet and returned with whatever
                // code the SDK put in it.
                TokenRet tokenRet = JSON.parseObject(ret, TokenRet.class);
                result.success(toJson(tokenRet));
            }

            @Override
            public void onTokenSuccess(String ret) {
                Log.i(TAG, "checkEnvAvailable success: " + ret);
                TokenRet tokenRet = JSON.parseObject(ret, TokenRet.class);
                // The success code is forced to 600000 whatever the parsed JSON held.
                tokenRet.setCode("600000");
                result.success(toJson(tokenRet));
            }
        };
        // This replaces any listener set earlier, including one installed by getLoginToken.
        authHelper.setAuthListener(listener); // 不要忘记设置监听器
        authHelper.checkEnvAvailable(type);
    }

    /**
     * Starts the login flow: installs a listener, applies the UI built from the call arguments,
     * requests the token page and shows a spinner until a callback dismisses it.
     */
    private void getLoginToken(@NonNull MethodCall call, @NonNull Result result) {
        Map args = (Map) call.arguments;

        TokenResultListener tokenResultListener = new TokenResultListener() {
            @Override
            public void onTokenFailed(String ret) {
                dismissProgressDialog();
                TokenRet tokenRet = JSON.parseObject(ret, TokenRet.class);
                result.success(toJson(tokenRet));
                // The reply is sent before the page and its listeners are torn down, so Dart gets
                // the failure even though the page closes afterwards.
                quitLoginPage();
            }

            @Override
            public void onTokenSuccess(String ret) {
                dismissProgressDialog();
                TokenRet tokenRet = null;
                try {
                    tokenRet = JSON.parseObject(ret, TokenRet.class);
                    // Only code 600000 answers the call and closes the page; any other code
                    // neither replies nor closes anything.
                    if ("600000".equals(tokenRet.getCode())) {
                        result.success(toJson(tokenRet));
                        quitLoginPage();
                    }
                } catch (Exception e) {
                    // If parsing fails, tokenRet is still null and the raw string is returned; if
                    // parsing succeeds but the parse yields null, getCode throws inside the try
                    // and the raw string is also sent.
                    if (tokenRet != null) {
                        result.success(toJson(tokenRet));
                    } else {
                        result.success(ret);
                    }
                    Log.d(TAG, "getLoginTokenCall error:" + e.toString());
                }
            }
        };
        // Assigning the field here is what lets quitLoginPage and later calls reach the helper
        // that owns this listener.
        authHelper = PhoneNumberAuthHelper.getInstance(context, tokenResultListener);

        authHelper.setAuthUIConfig(buildAuthUIConfig(args));

        // The second argument is 5 * 1000, that is 5000.
        authHelper.getLoginToken(context, 5 * 1000);
        // ProgressDialog needs an Activity window, which is why the activity is passed instead of
        // the application context; activity is null while no Activity is attached.
        showProgressDialog(activity, "\u6b63\u5728\u5524\u8d77\u6388\u6743\u9875");
    }

    /**
     * Clears both listeners and any registered custom views or XML before closing the page, so a
     * later login starts without handlers from this one.
     */
    private void quitLoginPage() {
        Log.d(TAG, "===== quitLoginPage ===== ");
        authHelper.setAuthListener(null);
        authHelper.setUIClickListener(null);
        authHelper.removeAuthRegisterViewConfig();
        authHelper.removeAuthRegisterXmlConfig();
        authHelper.quitLoginPage();
    }

    /**
     * Applies the "secret" argument to a helper with no listener and disables SDK logging.
     */
    private void initSDK(@NonNull MethodCall call, @NonNull Result result) {
        Map args = (Map) call.arguments;
        String sk = (String) args.get("secret");
        //初始化sdk，获取authHelper对象
        authHelper = PhoneNumberAuthHelper.getInstance(context, null);
        authHelper.getReporter().setLoggerEnable(false);

        authHelper.setAuthSDKInfo(sk);
        // The fixed success code is returned at once; the reply does not depend on any SDK
        // callback.
        TokenRet tokenRet = new TokenRet();
        tokenRet.setCode("600000");
        result.success(toJson(tokenRet));
    }

    /**
     * The message is replaced on every call and the dialog can be cancelled with Back.
     */
    public void showProgressDialog(Context context, String title) {
        // One dialog is reused while the Activity it was built on stays attached.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        progressDialog.setMessage(title);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        // For example a device on Android 13 returns "Android 13"; unknown method names get
        // notImplemented.
        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + android.os.Build.VERSION.RELEASE);
        } else if (call.method.equals("initSDK")) {
            initSDK(call, result);
        } else if (call.method.equals("checkEnvAvailable")) {
            checkEnvAvailable(call, result);
        } else if (call.method.equals("accelerateVerify")) {
            accelerateVerify(call, result);
        } else if (call.method.equals("getLoginToken")) {
            getLoginToken(call, result);
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        // The channel name must match the one the Dart side uses, or no call reaches this handler.
        channel = new MethodChannel(flutterPluginBinding.getFlutterEngine().getDartExecutor(), "flutter_alitel_oauth");
        channel.setMethodCallHandler(this);
        context = flutterPluginBinding.getApplicationContext();
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Only the handler is removed; the channel object and authHelper remain.
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        // The dialog belongs to this Activity's window; the next login builds one on the new Activity.
        dismissProgressDialog();
        progressDialog = null;
        activity = null;
    }

    /**
     * A rotation goes through the detach path, which drops the dialog, and then reattaches the new
     * Activity here.
     */
    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity();
    }

    /**
     * Dismisses without clearing the field, so showProgressDialog can reuse the same dialog on the
     * same Activity.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
