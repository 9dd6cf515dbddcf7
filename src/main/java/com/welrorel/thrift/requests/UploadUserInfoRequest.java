/*
 * Updates the signed-in user's profile. uid and token go into the request constructor, and the
 * profile fields are copied on with setters. A birthday of 0 counts as not given and is left off
 * the request. sendRequest logs the request and the answer and returns the server's code, or Error
 * when the Thrift call throws.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.Gender;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.UpdateUserInfoAns;
import com.welrorel.thrift.UpdateUserInfoReq;

import java.util.List;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class UploadUserInfoRequest extends RequestBase {

    private String _uid;
    private String _token;

    /**
     * These null defaults never last, because the constructor assigns every field from its
     * parameters.
     */
    private String _avatar = null;
    private String _cover = null;
    private int _birthday;
    private Gender _gender = null;
    private String _nickname = null;
    private String _bio;
    private Byte _sexual = null;
    /**
     * The constructor keeps the caller's list reference, not a copy.
     */
    private List<String> _photowall;

    public UploadUserInfoRequest(String uid,
                                 String token,
                                 String avatar, String cover,
                                 int birthday, String bio,
                                 Gender gender, String nickname,
                                 Byte sexual,
                                 List<String> photowall,
                                 OnResultListener l) {
        super(l);
        _uid = uid;
        _token = token;

        _avatar = avatar;
        _cover = cover;
        _birthday = birthday;
        _gender = gender;
        _nickname = nickname;
        _sexual = sexual;
        _bio = bio;
        _photowall = photowall;
    }

    @Override
    protected ReturnCode sendRequest() {
        ReturnCode ret;

        UpdateUserInfoReq req = new UpdateUserInfoReq(_uid, _token);

        // Each of these six setters gets the stored value whether or not it is null. Only the
        // birthday has a guard.
        req.setAvatar(_avatar);
        req.setGender(_gender);
        req.setNickname(_nickname);
        req.setBio(_bio);
        req.setPhotowall(_photowall);
        req.setCover(_cover);
        // 0 stands for no birthday. With birthday 0, setBirthday is skipped. Any other value, for
        // example 19900101 or a negative number, is set as given.
        if (_birthday != 0 ) {
            req.setBirthday(_birthday);
        }

        LogUtil.v(req.toString());

        UpdateUserInfoAns ans;
        try {
            ans = _client.UpdateUserInfo(req);
            LogUtil.v(ans.toString());

            ret = ans.getRet();
        } catch (TException e) {
            LogUtil.e(e.toString(), e);
            ret = ReturnCode.Error;
        }

        return ret;
    }
}
