// Stand-in for the SIP user agent's callback interface: how the agent reports to its app.
package org.voxua;

public interface voxSuaCallback {
    void voxSuaOnRegistState(int type, int code, String reason);

    void voxSuaOnControlState(int type, int state);

    void voxSuaOnRing();

    void voxSuaOnDlgState(int type, int code, String reason);

    void voxSuaOnMsgState(int type, int code);

    void voxSuaOnHold(int code);

    void voxSuaOnRecvImmsg(String from, String message, int length);

    void voxSuaOnDtmf(char digit);

    void voxSuaOnHangup(int code, String reason);

    void voxSuaOnRecvCall(String from);

    void voxSuaOnAnswer();

    void voxSuaOnExec(int type, int value);

    void voxSuaOnNetworkState(int code);

    void voxSuaOnLogPrint(int level, String log, int length);
}
