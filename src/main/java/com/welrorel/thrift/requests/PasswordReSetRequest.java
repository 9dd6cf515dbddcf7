/*
 * Thrift request that changes a user's password and reports the server's ReturnCode. sendRequest
 * builds a SetPasswordReq from uid, token and the new password, adds the old password and a
 * verification token, and calls SetPassword on the inherited _client.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.SetPasswordAns;
import com.welrorel.thrift.SetPasswordReq;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class PasswordReSetRequest extends RequestBase {

	private String _uid;
	private String _token;
	private String _password;
	private String _oldPassword;
	private String _passwordToken;

	public PasswordReSetRequest(String uid, String token, String password,
								String oldPassword, String passwordToken, OnResultListener listener) {
		super(listener);
		_uid = uid;
		_token = token;
		_password = password;
		_oldPassword = oldPassword;
		_passwordToken = passwordToken;
	}

	@Override
	protected ReturnCode sendRequest() {
		// Starts as Error and is replaced only by the server's answer.
		ReturnCode ret = ReturnCode.Error;

		SetPasswordReq req = new SetPasswordReq(_uid, _token, _password);
		req.setOld_password(_oldPassword);
		req.setVerification_token(_passwordToken);

		try {
			SetPasswordAns ans = _client.SetPassword(req);
			LogUtil.v(ans.toString());

			ret = ans.getRet();
		} catch (TException e) {
			LogUtil.e(e.toString(), e);

			ret = ReturnCode.Error;
		}

		return ret;
	}
}
