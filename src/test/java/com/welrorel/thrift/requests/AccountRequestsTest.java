/*
 * Runs the account request classes against the server handler. It checks the phone, fetches a
 * code, rejects a wrong code, exchanges the right one for a token, rejects a bad token, logs in
 * and checks the phone again. The app is launched and its settings pulled first, since the
 * requests run after the config is loaded. `run` attaches one Answer as auth listener and runs the
 * request on the spot, so each result can be read as soon as it returns.
 */
package com.welrorel.thrift.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.welrorel.coredata.model.SettingProxy;
import com.welrorel.host.AppDriver;
import com.welrorel.login.model.SettingExtractor;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.handlers.IHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import standin.AccessHandler;

/** The first commit's request classes against the access stand-in over loopback. */
@RunWith(RobolectricTestRunner.class)
public class AccountRequestsTest {
    /**
     * This number must not be registered on the server when the test starts, since the first check
     * expects FALSE.
     */
    private static final String PHONE = "13800138091";

    /** What a request handed its listeners. */
    static class Answer implements RequestBase.OnResultListener, IHandler {
        HashMap<String, Object> results;
        ReturnCode failure;
        boolean authFailed;

        @Override public void onSuccess(HashMap<String, Object> r) { results = r; }
        @Override public void onFailure(ReturnCode code) { failure = code; }
        @Override public void onAuthFail() { authFailed = true; }
        /**
         * Banned is not recorded; no step here expects it.
         */
        @Override public void onBanned() { }
    }

    /**
     * The results are read straight after `run`, so the request must call its listener before
     * `run` returns.
     */
    private static Answer run(RequestBase request, Answer answer) {
        request.setAuthListener(answer);
        request.run();
        return answer;
    }

    @Test
    public void checkPhoneThenLoginWithTheSentCode() throws Exception {
        AccessHandler server = AppDriver.standIns();
        AppDriver.launch(null);
        AppDriver.follow(15000);
        SettingExtractor.get().pullSettingFromServer();
        // The requests are sent only after SettingProxy reports a loaded config.
        AppDriver.idleUntil(() -> SettingProxy.get().hadConfig(), 10000);

        Answer check = new Answer();
        run(new CheckPhoneRequest(PHONE, "86", check), check);
        assertEquals(Boolean.FALSE, check.results.get(CheckPhoneRequest.Registered));

        Answer sent = new Answer();
        run(new VCodeFetchRequest(PHONE, "86", false, 0, sent), sent);
        assertNotNull(sent.results);
        // The code is read from the server side, the one that was sent to this phone.
        String code = server.lastCode(PHONE);

        Answer wrong = new Answer();
        // The wrong code is "0000", or "0001" when the real one is "0000", so it never matches and
        // must fail with InvalidParam.
        run(new VCodeCheckRequest(PHONE, "86", code.equals("0000") ? "0001" : "0000", wrong), wrong);
        assertEquals(ReturnCode.InvalidParam, wrong.failure);

        Answer right = new Answer();
        run(new VCodeCheckRequest(PHONE, "86", code, right), right);
        // The token from a correct code check is what the login takes as proof.
        String receipt = (String) right.results.get(VCodeCheckRequest.TOKEN);

        Answer badLogin = new Answer();
        // A changed token must call onAuthFail instead of onFailure.
        run(new LoginRequest(PHONE, "not-" + receipt, "86", badLogin), badLogin);
        assertTrue(badLogin.authFailed);

        Answer login = new Answer();
        run(new LoginRequest(PHONE, receipt, "86", login), login);
        // A new account must need user details and must not be in a cancelled-deletion state.
        assertTrue((Boolean) login.results.get(LoginRequest.NEEDUSR));
        assertFalse((Boolean) login.results.get(LoginRequest.DEL_CANCEL));
        // The returned UID must already have user info on the server.
        assertNotNull(server.GetUserInfo(new com.welrorel.thrift.GetUserInfoReq((String) login.results.get(LoginRequest.UID)))
                .getUserinfo());

        Answer again = new Answer();
        run(new CheckPhoneRequest(PHONE, "86", again), again);
        // After login the same phone check must report it registered.
        assertEquals(Boolean.TRUE, again.results.get(CheckPhoneRequest.Registered));
    }
}
