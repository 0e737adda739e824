/*
 * Bridges the Flutter channel "flutter_vox" to the native voxsua library. onMethodCall maps each
 * method name to a private handler that reads typed values from the argument map, calls the
 * matching voxSuaApp method and replies with its result. Events go the other way:
 * VoxCallbackAdapter turns native callbacks, and phoneListener turns telephony state changes, into
 * small maps that sendEvent posts to the main looper and invokes on the channel.
 * onAttachedToEngine creates and initializes a second instance and installs it as the handler, and
 * onDetachedFromEngine releases that instance.
 */
package app.vox.plugin;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.voxua.voxSuaApp;
import org.voxua.voxSuaCallback;

/**
 * VoxPlugin
 */
public class VoxPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    static {
        // Runs once when the class is first loaded, which is before initialize can create a
        // voxSuaApp, so the native library is loaded first.
        System.loadLibrary("voxsua");
    }

    /**
     * Set only by initialize. sendEvent uses it to call back into Dart.
     */
    private MethodChannel channel;

    private voxSuaApp voxApp;
    private VoxCallbackAdapter callbackHandler;
    private TelephonyManager telephonyManager;
    /**
     * Holds the transmit level that setMute reads just before muting.
     */
    private float micVolume = 0;
    /**
     * Voice-call stream volume captured when setSpeaker switches the speakerphone on and written
     * back when it switches it off. It stays 0 until the first switch-on.
     */
    private int savedVolume = 0;
    private Context context;
    /**
     * Bound to the main looper in initialize, so sendEvent can post from whatever thread a
     * callback arrives on.
     */
    private Handler handler;
    /**
     * On the instance Flutter attaches, this refers to the instance that actually handles calls.
     * It stays null on that inner instance.
     */
    private VoxPlugin plugin;

    /**
     * Maps the three call states to "Incoming", "Connected" and "Disconnected" under "callState"
     * in an "onTelephony" event. Any other state sends nothing.
     */
    private PhoneStateListener phoneListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            Map actionMap = new HashMap();
            switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                logInfo("call state => " + state + " phoneNumber => " + incomingNumber);
                actionMap.put("callState", "Incoming");
                sendEvent("onTelephony", actionMap);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                logInfo("call state => " + state + " phoneNumber => " + incomingNumber);
                actionMap.put("callState", "Connected");
                sendEvent("onTelephony", actionMap);
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                logInfo("call state => " + state + " phoneNumber => " + incomingNumber);
                actionMap.put("callState", "Disconnected");
                sendEvent("onTelephony", actionMap);
                break;
            default:
                break;
            }
        }
    };

    private void startCallStateListener() {
        // Fetched again on each start. stopCallStateListener uses this field, so stopping before
        // any start does nothing.
        telephonyManager = (TelephonyManager) (context.getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager != null)
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void stopCallStateListener() {
        if (telephonyManager != null)
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
    }

    private void answerCall(MethodCall call, MethodChannel.Result result) {
        result.success(voxApp.voxSuaCallAnswer());
    }

    private static void logInfo(String info) {
        Log.i("FlutterVoxPlugin", info);
    }

    /**
     * Only for a Map argument that has a "password" key does it return a copy with that value
     * replaced by asterisks. This keeps the logged arguments of register and setAccount from
     * showing it. Any other argument is returned unchanged, and the caller's map is not modified.
     */
    private static Object describeArguments(Object arguments) {
        if (arguments instanceof Map && ((Map) arguments).containsKey("password")) {
            Map copy = new HashMap((Map) arguments);
            copy.put("password", "******");
            return copy;
        }
        return arguments;
    }

    private void reRegister(MethodCall call, MethodChannel.Result result) {
        // Like the other thin wrappers, this replies with the native return value as is.
        result.success(voxApp.voxSuaReRegist());
    }

    private void destroy(MethodCall call, MethodChannel.Result result) {
        result.success(voxApp.voxSuaDestroy());
    }

    private void unregister(MethodCall call, MethodChannel.Result result) {
        result.success(voxApp.voxSuaUnRegist());
    }

    private void getCodecList(MethodCall call, MethodChannel.Result result) {
        // The native side returns one semicolon-separated string, so "A;B;C" becomes the list
        // ["A","B","C"]. A null reply is passed through as null.
        String codecList = voxApp.voxSuaCodecGetEnum();
        logInfo("voxSuaCodecGetEnum:" + codecList);
        if (codecList != null) {
            result.success(new ArrayList<String>(Arrays.asList(codecList.split(";"))));
        } else {
            result.success(null);
        }
    }

    private void hangupCall(MethodCall call, MethodChannel.Result result) {
        result.success(voxApp.voxSuaCallHangup());
    }

    private void initVox(MethodCall call, MethodChannel.Result result) {
        // Each handler casts call.arguments to a Map and unboxes ints from it. A missing int key
        // makes the (int) cast throw NullPointerException from the handler.
        Map arguments = (Map) call.arguments;
        String deviceName = (String) arguments.get("deviceName");
        String uuid = (String) arguments.get("uuid");
        int transType = (int) arguments.get("transType");
        // The callback adapter is passed to the native side here, and events such as onReg reach
        // Dart through it.
        int ret = voxApp.voxSuaInit(deviceName, uuid, transType, this.callbackHandler);
        logInfo("vox init => " + ret);
        result.success(ret);
    }

    private void makeCall(MethodCall call, MethodChannel.Result result) {
        Map arguments = (Map) call.arguments;
        String number = (String) arguments.get("number");
        result.success(voxApp.voxSuaCallMake(number));
    }

    private void register(MethodCall call, MethodChannel.Result result) {
        Map arguments = (Map) call.arguments;
        String account = (String) arguments.get("account");
        String password = (String) arguments.get("password");
        String realm = (String) arguments.get("realm");
        // The Dart keys are "expire" for the expiry and "ip" for the outbound address. Both must
        // be present, as must "port".
        int expires = (int) arguments.get("expire");
        String outbound = (String) arguments.get("ip");
        int port = (int) arguments.get("port");
        int ret = voxApp.voxSuaRegist(account, password, realm, expires, outbound, port);
        result.success(ret);
    }

    private void sendDtmf(MethodCall call, MethodChannel.Result result) {
        Map arguments = (Map) call.arguments;
        String digit = (String) arguments.get("digit");
        int type = (int) arguments.get("type");
        // Only the first character of "digit" is sent, so "12" sends '1'. An empty string throws
        // StringIndexOutOfBoundsException.
        int state = voxApp.voxSuaCallDtmf(digit.charAt(0), type);
        result.success(state);
    }

    private void setAccount(MethodCall call, MethodChannel.Result result) {
        Map arguments = (Map) call.arguments;
        String account = (String) arguments.get("account");
        String password = (String) arguments.get("password");
        String realm = (String) arguments.get("realm");
        // Reads the same keys as register and differs only in the native method it calls.
        int expires = (int) arguments.get("expire");
        String outbound = (String) arguments.get("ip");
        int port = (int) arguments.get("port");
        int ret = voxApp.voxSuaSetAccount(account, password, realm, expires, outbound, port);
        result.success(ret);
    }

    private void setCodecEnable(MethodCall call, MethodChannel.Result result) {
        Map arguments = (Map) call.arguments;
        String codec = (String) arguments.get("codec");
        boolean enable = (boolean) arguments.get("enable");
        boolean success;
        if (enable) {
            // A native return of 0 is read as success, so Dart receives a boolean rather than the
            // raw code. setCodecPriority does the same.
            success = (voxApp.voxSuaCodecOpen(codec) == 0);
        } else {
            success = (voxApp.voxSuaCodecClose(codec) == 0);
        }
        result.success(success);
    }

    private void setCodecPriority(MethodCall call, MethodChannel.Result result) {
        Map arguments = (Map) call.arguments;
        String codec = (String) arguments.get("codec");
        int priority = (int) arguments.get("priority");
        boolean success = (voxApp.voxSuaCodecSetPriority(codec, priority) == 0);
        result.success(success);
    }

    private void setLogLevel(MethodCall call, MethodChannel.Result result) {
        Map arguments = (Map) call.arguments;
        int level = (int) arguments.get("level");
        String filename = (String) arguments.get("filePath");
        result.success(voxApp.voxSuaSetLog(level, filename));
    }

    // "on" == 1 mutes the microphone, anything else unmutes it
    private void setMute(MethodCall call, MethodChannel.Result result) {
        Map arguments = (Map) call.arguments;
        Integer state;
        // The reply is the inverse of "on": muting (on == 1) replies 0, and any other value
        // unmutes and replies 1.
        int on = (int) arguments.get("on");
        logInfo("麦克风音量:" + micVolume);
        if (on == 1) {
            // Saves the current transmit level into micVolume before setting it to 0. Unmuting
            // always sets the level to 1.
            micVolume = voxApp.voxSuaGetTx();
            voxApp.voxSuaAdjustTx(0);
            logInfo("关闭麦克风");
            state = 0;
        } else {
            voxApp.voxSuaAdjustTx(1);
            logInfo("打开麦克风");
            state = 1;
        }
        result.success(state);
    }

    private void setSpeaker(MethodCall call, MethodChannel.Result result) {
        Map arguments = (Map) call.arguments;
        int on = (int) arguments.get("on");
        if (on == 1) {
            logInfo(" ------- Speaker On33 ------- ");
            try {
                // The mode is set to MODE_IN_CALL even when the speaker is already on. The volume
                // capture and raise run only on an off-to-on change, so a repeated "on" keeps the
                // first saved volume.
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                if (!audioManager.isSpeakerphoneOn()) {
                    // Read only when switching the speakerphone on, before the volume is raised.
                    // This is the value restored when the speaker is turned off.
                    savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                    logInfo(" ------- currVolume -------:" + savedVolume);
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                    audioManager.setSpeakerphoneOn(true);
                    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                    // Raises the voice-call stream to its maximum with flags 0, so no volume UI is
                    // requested.
                    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVolume, 0);
                    logInfo(" ------- mode set to MODE_IN_CALL -------:");
                }
            } catch (Exception e) {
                e.printStackTrace();
                logInfo(e.toString());
            }
        } else {
            logInfo(" ------- Speaker Off44 ------- ");
            try {
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // Restores savedVolume only while the speakerphone is on. savedVolume is still 0
                // if setSpeaker has never switched the speaker on.
                if (audioManager != null && audioManager.isSpeakerphoneOn()) {
                    audioManager.setSpeakerphoneOn(false);
                    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                            savedVolume,
                            0);
                }
            } catch (Exception e) {
                e.printStackTrace();
                logInfo(e.toString());
            }
        }
        // Replies true in every case, whether or not the audio changes succeeded.
        result.success(true);
    }

    private void setTelephonyListen(MethodCall call, MethodChannel.Result result) {
        Map arguments = (Map) call.arguments;
        boolean listen = (boolean) arguments.get("listen");
        if (listen) {
            startCallStateListener();
        } else {
            stopCallStateListener();
        }
        // Replies 1 either way. A null TelephonyManager only leaves the listener unregistered.
        result.success(1);
    }

    private void updateTransport(MethodCall call, MethodChannel.Result result) {
        Map arguments = (Map) call.arguments;
        int transport = (int) arguments.get("transType");
        int ret = voxApp.voxSuaTransportUpdate(transport);
        result.success(ret);
    }

    /**
     * Turns native callbacks into named Dart events carrying small maps. voxSuaOnControlState,
     * voxSuaOnDlgState, voxSuaOnMsgState, voxSuaOnRecvImmsg and voxSuaOnDtmf have empty bodies and
     * send nothing.
     */
    private class VoxCallbackAdapter implements voxSuaCallback {


        @Override
        public void voxSuaOnRegistState(int type, int code, String reason) {
            Map actionMap = new HashMap();
            actionMap.put("type", type);
            actionMap.put("code", code);
            actionMap.put("reason", reason);
            sendEvent("onReg", actionMap);
        }
        @Override
        public void voxSuaOnControlState(int i, int i1) {

        }

        @Override
        public void voxSuaOnRing() {
            Map actionMap = new HashMap();
            sendEvent("onRing", actionMap);
        }

        @Override
        public void voxSuaOnDlgState(int i, int i1, String s) {

        }

        @Override
        public void voxSuaOnMsgState(int i, int i1) {

        }

        @Override
        public void voxSuaOnHold(int code) {
            Map actionMap = new HashMap();
            // The hold code is sent under the key "type", not "code".
            actionMap.put("type", code);
            sendEvent("onHold", actionMap);
        }

        @Override
        public void voxSuaOnRecvImmsg(String s, String s1, int i) {

        }

        @Override
        public void voxSuaOnDtmf(char c) {

        }


        @Override
        public void voxSuaOnHangup(int code, String reason) {
            Map actionMap = new HashMap();
            actionMap.put("code", code);
            actionMap.put("reason", reason);
            sendEvent("onHangup", actionMap);
        }

        @Override
        public void voxSuaOnRecvCall(String from) {
            Map actionMap = new HashMap();
            actionMap.put("from", from);
            sendEvent("onRecvCall", actionMap);
        }


        @Override
        public void voxSuaOnAnswer() {
            Map actionMap = new HashMap();
            sendEvent("onAnswer", actionMap);
        }

        @Override
        public void voxSuaOnExec(int type, int value) {
            Map actionMap = new HashMap();
            // Sends value under "code" and type under "type".
            actionMap.put("code", value);
            actionMap.put("type", type);
            sendEvent("onExec", actionMap);
        }

        @Override
        public void voxSuaOnNetworkState(int code) {
            Map actionMap = new HashMap();
            actionMap.put("code", code);
            sendEvent("onNetwork", actionMap);
        }

        @Override
        public void voxSuaOnLogPrint(int loglevel, String log, int len) {
            Map actionMap = new HashMap();
            actionMap.put("level", loglevel);
            actionMap.put("message", log);
            // len is forwarded as the native side gives it, and the message string is not cut to
            // that length.
            actionMap.put("len", len);
            sendEvent("onLogger", actionMap);
        }
    }


    public VoxPlugin() {
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // The arguments are logged through describeArguments, so a "password" entry appears
        // masked.
        logInfo("---------------->");
        logInfo("Method Call " + call.method);
        logInfo("args:" + describeArguments(call.arguments));
        logInfo("----------------<");
        // Method names are compared exactly, and unknown names get notImplemented.
        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + android.os.Build.VERSION.RELEASE);
        } else if (call.method.equals("voxInit")) {
            initVox(call, result);
        } else if (call.method.equals("voxDestroy")) {
            destroy(call, result);
        } else if (call.method.equals("voxSetLog")) {
            setLogLevel(call, result);
        } else if (call.method.equals("voxRegister")) {
            register(call, result);
        } else if (call.method.equals("voxSetAccount")) {
            setAccount(call, result);
        } else if (call.method.equals("voxConnect")) {
            reRegister(call, result);
        } else if (call.method.equals("voxDisconnect")) {
            unregister(call, result);
        } else if (call.method.equals("voxCall")) {
            makeCall(call, result);
        } else if (call.method.equals("voxHangup")) {
            hangupCall(call, result);
        } else if (call.method.equals("voxAnswer")) {
            answerCall(call, result);
        } else if (call.method.equals("voxSetTelephonyListen")) {
            setTelephonyListen(call, result);
        } else if (call.method.equals("voxSetMute")) {
            setMute(call, result);
        } else if (call.method.equals("voxSendDTMF")) {
            sendDtmf(call, result);
        } else if (call.method.equals("voxSetSpeaker")) {
            setSpeaker(call, result);
        } else if (call.method.equals("voxGetCodecList")) {
            getCodecList(call, result);
        } else if (call.method.equals("voxSetCodecPriority")) {
            setCodecPriority(call, result);
        } else if (call.method.equals("voxSetCodecEnable")) {
            setCodecEnable(call, result);
        } else if (call.method.equals("voxUpdateTransport")) {
            updateTransport(call, result);
        } else {
            result.notImplemented();
        }
    }

    /**
     * Must run before any method call or event. Every handler except getPlatformVersion uses
     * context or voxApp, and sendEvent uses handler and channel. Each call creates a fresh
     * voxSuaApp.
     */
    public void initialize(MethodChannel channel, Context context) {
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
        this.channel = channel;
        this.callbackHandler = new VoxCallbackAdapter();
        this.voxApp = new voxSuaApp();
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        logInfo("onAttachedToEngine");
        // The channel name must match the one the Dart side opens.
        MethodChannel channel = new MethodChannel(flutterPluginBinding.getFlutterEngine().getDartExecutor(), "flutter_vox");
        // Method calls go to this new instance, not to the one Flutter attached. Only the new
        // instance is initialized; this object keeps it to release it on detach.
        plugin = new VoxPlugin();
        plugin.initialize(channel, flutterPluginBinding.getApplicationContext());
        channel.setMethodCallHandler(plugin);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Tears down in order: stop telephony events, detach the handler so no more calls arrive,
        // then destroy the native instance. This needs onAttachedToEngine to have run, since
        // plugin is null otherwise.
        plugin.stopCallStateListener();
        plugin.channel.setMethodCallHandler(null);
        plugin.voxApp.voxSuaDestroy();
    }

    // Events are delivered to Dart on the main thread
    void sendEvent(final String eventName, final Object event) {
        // Posting keeps invokeMethod on the main thread. The event map is captured as is, and no
        // Dart reply is awaited or read.
        handler.post(new Runnable() {
            @Override
            public void run() {
                channel.invokeMethod(eventName, event);
            }
        });

    }

}
