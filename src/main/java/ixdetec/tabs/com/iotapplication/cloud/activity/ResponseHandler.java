/*
 * Abstract Retrofit Callback for JsonObject responses that adds no members, so each concrete
 * subclass must implement both callback methods.
 */
package ixdetec.tabs.com.iotapplication.cloud.activity;

import com.google.gson.JsonObject;

import retrofit2.Callback;

abstract class ResponseHandler implements Callback<JsonObject> {
}
