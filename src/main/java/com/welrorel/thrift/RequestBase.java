/*
 * Runs one access-server call on whatever thread executes it. run() walks the configured servers
 * in index order and opens a socket on the first that accepts. It builds the Thrift client on a
 * binary protocol and calls the subclass's sendRequest, which fills _results and returns a code.
 * The socket is closed after that single attempt, success or not, and no later server is tried.
 * The resulting code is routed exactly once, either to the auth handler or to the result listener.
 */
package com.welrorel.thrift;

import com.welrorel.coredata.model.SettingProxy;
import com.welrorel.thrift.handlers.DefaultHandler;
import com.welrorel.thrift.handlers.IHandler;

import org.apache.http.message.BasicNameValuePair;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.xutils.common.util.LogUtil;

import java.util.HashMap;

/**
 * One call to the access server: run() connects to the first reachable server from the settings,
 * lets the subclass send its request, and hands the return code to the listener. Auth failures and
 * bans go to the auth listener instead (DefaultHandler unless one is set).
 */
public abstract class RequestBase implements Runnable {

    public interface OnResultListener {
        void onSuccess(HashMap<String, Object> results);
        void onFailure(ReturnCode code);
    }

    /**
     * Only valid inside sendRequest: it is set just before the call, and its socket is closed
     * right after.
     */
    protected AccessService.Client _client;
    /**
     * Filled by subclasses inside sendRequest and passed as-is to onSuccess.
     */
    protected HashMap<String, Object> _results = new HashMap<>();

    private final OnResultListener _listener;
    private IHandler _authListener = new DefaultHandler();
    /**
     * Timeout in milliseconds handed to the TSocket of every server tried.
     */
    private int _timeout = 3000;

    public RequestBase(OnResultListener l) {
        _listener = l;
    }

    public void setTimeout(int ms) {
        _timeout = ms;
    }

    public void setAuthListener(IHandler handler) {
        // Null restores the default handler, so run() can call onAuthFail or onBanned without a
        // null check.
        _authListener = handler != null ? handler : new DefaultHandler();
    }

    protected abstract ReturnCode sendRequest() throws TException;

    @Override
    public void run() {
        ReturnCode code = ReturnCode.Error;
        SettingProxy setting = SettingProxy.get();
        // With no settings, count is -1 and the loop never runs, so code stays Error and the
        // failure goes to the listener.
        int count = setting != null ? setting.getAccessServerCount() : -1;
        for (int pos = 0; pos <= count; ++pos) {
            BasicNameValuePair server = setting.getAccessServer(pos);
            if (server == null)
                continue;
            TSocket socket = null;
            try {
                socket = new TSocket(server.getName(), Integer.parseInt(server.getValue()), _timeout);
                // A bad port string or a refused connection moves on to the next server; any
                // socket already created is closed first.
                socket.open();
            } catch (TException | NumberFormatException e) {
                LogUtil.e("access server " + server.getName() + ":" + server.getValue() + " unreachable: " + e);
                if (socket != null)
                    socket.close();
                continue;
            }
            try {
                _client = new AccessService.Client(new TBinaryProtocol(socket));
                code = sendRequest();
            } catch (TException e) {
                LogUtil.e(e.toString());
                // A transport or protocol error during the request ends the attempt as Error;
                // because of the break below, the next server is not tried.
                code = ReturnCode.Error;
            } finally {
                socket.close();
            }
            break;
        }
        // A subclass returning null is treated as Error.
        if (code == null)
            code = ReturnCode.Error;

        // AuthFailed and Banned never reach _listener, even when one is set.
        if (code == ReturnCode.AuthFailed) {
            _authListener.onAuthFail();
        } else if (code == ReturnCode.Banned) {
            _authListener.onBanned();
        } else if (_listener != null) {
            if (code == ReturnCode.Success)
                _listener.onSuccess(_results);
            else
                _listener.onFailure(code);
        }
    }
}
