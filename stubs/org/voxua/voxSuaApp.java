// Stand-in for the SIP user agent (the native library voxsua's Java face): no network and no audio
// device. It keeps its state in fields, answers 0 for done and non-zero for refused, and reports
// through the callback given to voxSuaInit. A call to the registered account's own number comes
// back to this phone as an incoming call.
package org.voxua;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class voxSuaApp {
    private static final int REFUSED = -1;
    private static final List<String> CODECS = Arrays.asList("opus", "G722", "PCMU", "PCMA", "GSM");

    private voxSuaCallback callback;
    private int logLevel;
    private String logPath;
    private String account;
    private boolean registered;
    private String callee;
    private boolean incoming;
    private float txLevel;
    private List<String> codecs;
    private Set<String> disabled;

    public int voxSuaInit(String deviceName, String uuid, int transType, voxSuaCallback callback) {
        this.callback = callback;
        logLevel = 0;
        logPath = null;
        account = null;
        registered = false;
        callee = null;
        incoming = false;
        txLevel = 1;
        codecs = new ArrayList<>(CODECS);
        disabled = new HashSet<>();
        return callback == null ? REFUSED : 0;
    }

    public int voxSuaDestroy() {
        if (!enter("voxSuaDestroy()")) {
            return REFUSED;
        }
        callback = null;
        return 0;
    }

    /** False before init and after destroy; otherwise logs the call when logging is on. */
    private boolean enter(String line) {
        if (callback == null) {
            return false;
        }
        if (logLevel > 0) {
            callback.voxSuaOnLogPrint(logLevel, line, line.length());
            if (logPath != null) {
                try (FileWriter writer = new FileWriter(logPath, true)) {
                    writer.write(line + "\n");
                } catch (IOException e) {
                    callback.voxSuaOnLogPrint(logLevel, e.toString(), e.toString().length());
                }
            }
        }
        return true;
    }

    public int voxSuaSetLog(int level, String path) {
        if (!enter("voxSuaSetLog(" + level + ", " + path + ")")) {
            return REFUSED;
        }
        logLevel = level;
        logPath = path;
        return 0;
    }

    public int voxSuaSetAccount(String account, String password, String realm, int expires, String outbound, int port) {
        if (!enter("voxSuaSetAccount(" + account + ", " + realm + ", " + expires + ", " + outbound + ", " + port + ")")
                || account == null || account.isEmpty()) {
            return REFUSED;
        }
        this.account = account;
        return 0;
    }

    public int voxSuaRegist(String account, String password, String realm, int expires, String outbound, int port) {
        if (!enter("voxSuaRegist(" + account + ", " + realm + ", " + expires + ", " + outbound + ", " + port + ")")) {
            return REFUSED;
        }
        this.account = account;
        return register();
    }

    public int voxSuaReRegist() {
        return enter("voxSuaReRegist()") ? register() : REFUSED;
    }

    /**
     * Password, realm, expires, outbound and port are ignored. Registration succeeds for any
     * non-empty account and reports code 200 at once, whereas a real SIP registration sends these
     * to the server and waits for its reply.
     */
    private int register() {
        registered = account != null && !account.isEmpty();
        callback.voxSuaOnRegistState(1, registered ? 200 : 400, registered ? "OK" : "empty account");
        return registered ? 0 : REFUSED;
    }

    public int voxSuaUnRegist() {
        if (!enter("voxSuaUnRegist()")) {
            return REFUSED;
        }
        registered = false;
        callback.voxSuaOnRegistState(0, 200, "OK");
        return 0;
    }

    public int voxSuaCallMake(String number) {
        if (!enter("voxSuaCallMake(" + number + ")") || !registered || callee != null) {
            return REFUSED;
        }
        callee = number;
        callback.voxSuaOnRing();
        if (number.equals(account)) {
            incoming = true;
            callback.voxSuaOnRecvCall(account);
        }
        return 0;
    }

    public int voxSuaCallAnswer() {
        if (!enter("voxSuaCallAnswer()") || !incoming) {
            return REFUSED;
        }
        incoming = false;
        callback.voxSuaOnAnswer();
        return 0;
    }

    public int voxSuaCallHangup() {
        if (!enter("voxSuaCallHangup()") || callee == null) {
            return REFUSED;
        }
        callee = null;
        incoming = false;
        callback.voxSuaOnHangup(200, "OK");
        return 0;
    }

    /**
     * No tone is sent anywhere. The call only checks that a call is set up, while a real agent
     * sends the digit to the other party.
     */
    public int voxSuaCallDtmf(char digit, int type) {
        return enter("voxSuaCallDtmf(" + digit + ", " + type + ")") && callee != null ? 0 : REFUSED;
    }

    public float voxSuaGetTx() {
        return enter("voxSuaGetTx() = " + txLevel) ? txLevel : REFUSED;
    }

    public int voxSuaAdjustTx(float level) {
        if (!enter("voxSuaAdjustTx(" + level + ")")) {
            return REFUSED;
        }
        txLevel = level;
        return 0;
    }

    /** The enabled codecs in priority order, joined with ";". */
    public String voxSuaCodecGetEnum() {
        if (!enter("voxSuaCodecGetEnum()")) {
            return null;
        }
        List<String> enabled = new ArrayList<>(codecs);
        enabled.removeAll(disabled);
        return String.join(";", enabled);
    }

    /** Moves the codec to the given place in the list, 0 first. */
    public int voxSuaCodecSetPriority(String codec, int priority) {
        if (!enter("voxSuaCodecSetPriority(" + codec + ", " + priority + ")") || !codecs.remove(codec)) {
            return REFUSED;
        }
        codecs.add(Math.max(0, Math.min(priority, codecs.size())), codec);
        return 0;
    }

    public int voxSuaCodecOpen(String codec) {
        if (!enter("voxSuaCodecOpen(" + codec + ")") || !codecs.contains(codec)) {
            return REFUSED;
        }
        disabled.remove(codec);
        return 0;
    }

    public int voxSuaCodecClose(String codec) {
        if (!enter("voxSuaCodecClose(" + codec + ")") || !codecs.contains(codec)) {
            return REFUSED;
        }
        disabled.add(codec);
        return 0;
    }

    public int voxSuaTransportUpdate(int transType) {
        return enter("voxSuaTransportUpdate(" + transType + ")") ? 0 : REFUSED;
    }
}
