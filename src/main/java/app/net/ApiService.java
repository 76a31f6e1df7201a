/*
 * Declares the backend's REST endpoints for Retrofit. Each method returns an unexecuted Call of a
 * raw Gson JsonObject, so callers parse replies themselves.
 */
package app.net;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface ApiService {

    @POST("updateDeviceApplicationStatus")
    Call<JsonObject> updateDeviceApplicationStatus(@Body JsonObject deviceApplication);

    @POST("saveDeviceApplication")
    Call<JsonObject> saveDeviceApplication(@Body JsonObject deviceApplication);

    /**
     * The trailing slash is kept, so with the v1 base this resolves to
     * .../api/v1/getProfileApplicationList/?token=...&is_app_locked=...
     */
    @GET("getProfileApplicationList/")
    Call<JsonObject> getProfileApplicationList(@Query("token") String token, @Query("is_app_locked") String isAppLocked);

    @GET
    Call<JsonObject> fetchUrl(@Url String locationUrl);

    @POST("role115/authenticate")
    Call<JsonObject> authenticate(@Body JsonObject authObj);

    @POST("forgotPassword")
    Call<JsonObject> forgotPassword(@Body JsonObject authObj);

    @POST("update-profile-pin")
    Call<JsonObject> updateProfilePin(@Body JsonObject pinObj);

    @POST("update-kids-profile-setting")
    Call<JsonObject> updateKidsProfileSetting(@Body JsonObject statusObj);


    @POST("profile/list")
    Call<JsonObject> listProfiles(@Body JsonObject loginObj);


    @GET("user/subscription/detail")
    Call<JsonObject> getSubscriptionDetail(@Query("token") String token);

    @GET("device/get-fcm-token")
    Call<JsonObject> getDeviceFcmToken(@Query("token") String token);


    /**
     * Like fetchUrl, but it appends profile_id as a query parameter. Retrofit leaves the parameter
     * out when profileId is null.
     */
    @GET
    Call<JsonObject> fetchProfileUrl(@Url String locationUrl, @Query("profile_id") String profileId);

    @GET
    Call<JsonObject> fetchRawUrl(@Url String locationUrl);

    @POST("user/google-login")
    Call<JsonObject> googleLogin(@Body JsonObject loginObj);

    @POST("user/exist-profiles")
    Call<JsonObject> getExistUserProfiles(@Body JsonObject loginObj);

}
