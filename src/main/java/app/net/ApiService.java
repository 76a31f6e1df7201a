package app.net;

import c.b.c.m;

import i.b_2;
import i.w.a_2;
import i.w.f_2;
import i.w.o;
import i.w.t;
import i.w.x;

/**
 * Paths without a leading slash resolve relative to the base URL of the client that created the
 * service.
 */
public interface ApiService {

    @o("updateDeviceApplicationStatus")
    b_2<m> updateDeviceApplicationStatus(@a_2 m deviceApplication);

    @o("saveDeviceApplication")
    b_2<m> saveDeviceApplication(@a_2 m deviceApplication);

    /**
     * The trailing slash stays part of the request path, ahead of the query string.
     */
    @f_2("getProfileApplicationList/")
    b_2<m> getProfileApplicationList(@t("token") String token, @t("is_app_locked") String is_app_locked);

    /**
     * The caller passes the full URL, which replaces the base URL.
     */
    @f_2
    b_2<m> fetchUrl(@x String locationUrl);

    @o("role115/authenticate")
    b_2<m> authenticate(@a_2 m authObj);

    @o("forgotPassword")
    b_2<m> forgotPassword(@a_2 m authObj);

    @o("update-profile-pin")
    b_2<m> updateProfilePin(@a_2 m pinObj);

    @o("update-kids-profile-setting")
    b_2<m> updateKidsProfileSetting(@a_2 m statusObj);


    @o("profile/list")
    b_2<m> listProfiles(@a_2 m loginObj);


    @f_2("user/subscription/detail")
    b_2<m> getSubscriptionDetail(@t("token") String token);

    @f_2("device/get-fcm-token")
    b_2<m> getDeviceFcmToken(@t("token") String token);


    /**
     * Calls a caller-supplied full URL and appends profile_id as a query parameter.
     */
    @f_2
    b_2<m> fetchProfileUrl(@x String locationUrl, @t("profile_id") String profileId);

    @f_2
    b_2<m> fetchRawUrl(@x String locationUrl);

}
