/*
 * Gson target for the "token" field of a JSON response.
 */
package ixdetec.tabs.com.iotapplication.cloud.license;

class TokenResponse {
    @com.google.gson.annotations.SerializedName("token")
    public String token;
}
