/*
 * Holds a caller id, a token and a target id, and declares seven string keys for results. Its
 * request step returns a fixed code.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

public class IntimacyFetchRequest extends RequestBase {
    public static final String INTIMACY = "INTIMACY";
    public static final String SEND_MSGS = "SEND_MSGS";
    public static final String RECEIVE_MSGS = "RECEIVE_MSGS";
    public static final String SEND_YOS  = "SEND_YOS";
    public static final String RECEIVE_YOS = "RECEIVE_YOS";
    public static final String AUDIO_DURATION = "AUDIO_DURATION";
    public static final String VIDEO_DURATION = "VIDEO_DURATION";

    private String _uid;
    private String _token;
    private String _targetUID;

    /**
     * Stores the three ids as given, with no checks for null or empty values.
     */
    public IntimacyFetchRequest(String uid, String token, String targetUID, OnResultListener l) {
        super(l);
        _uid = uid;
        _token = token;
        _targetUID = targetUID;
    }

    @Override
    protected ReturnCode sendRequest() {
        // Always reports an error without contacting the server.
        return ReturnCode.Error;
    }
}
