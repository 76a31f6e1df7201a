/*
 * Builds Retrofit clients for the service's JSON API. Each factory returns a Retrofit with a Gson
 * converter, main-thread callbacks and an OkHttp client that waits up to 3 minutes to connect and
 * 120 seconds to read or write. createClient and createDefaultClient use the v1 base URL, and
 * createClientV2 uses the v2 one. Every call builds a new OkHttpClient, so callers that call a
 * factory for each request share no connection pool.
 */
package app.net;

import android.os.Handler;
import android.os.Looper;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public class ApiClient {

    /** Sends each request to the server that the system property app.localBackend names, when it is set. */
    private static final Interceptor LOCAL_BACKEND = chain -> chain.proceed(chain.request().newBuilder()
            .url(LocalBackend.rewrite(chain.request().url().toString())).build());

    /** Callbacks run on the main thread, as Retrofit does on Android, on any VM the app runs on. */
    private static final Executor MAIN_THREAD = command -> new Handler(Looper.getMainLooper()).post(command);

    public static Retrofit createClient() {


        try {
            TrustedSocketFactory trustedSocketFactory = new TrustedSocketFactory();
            if (trustedSocketFactory.getTrustManager() != null) {

                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.MINUTES)
                        .readTimeout(120, TimeUnit.SECONDS)
                        .writeTimeout(120, TimeUnit.SECONDS)
                        .sslSocketFactory(trustedSocketFactory, trustedSocketFactory.getTrustManager())
                        .build();

            }
        } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            // Only the three listed checked exceptions are caught here. Any other exception thrown
            // while building the socket factory propagates out of createClient.
            e.printStackTrace();
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(3, TimeUnit.MINUTES)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .build();
        }

        // The OkHttp clients built above are not used; Retrofit gets a client with the platform's default certificate checks.
        return new Retrofit.Builder()
                .baseUrl("https://service.example/api/v1/")
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(MAIN_THREAD)
                .client(new OkHttpClient.Builder()
                        .addInterceptor(LOCAL_BACKEND)
                        .connectTimeout(3, TimeUnit.MINUTES)
                        .readTimeout(120, TimeUnit.SECONDS)
                        .writeTimeout(120, TimeUnit.SECONDS)
                        .build())
                .build();
    }


    public static Retrofit createClientV2() {


        try {
            TrustedSocketFactory trustedSocketFactory = new TrustedSocketFactory();
            if (trustedSocketFactory.getTrustManager() != null) {

                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.MINUTES)
                        .readTimeout(120, TimeUnit.SECONDS)
                        .writeTimeout(120, TimeUnit.SECONDS)
                        .sslSocketFactory(trustedSocketFactory, trustedSocketFactory.getTrustManager())
                        .build();

            }
        } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            e.printStackTrace();
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(3, TimeUnit.MINUTES)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .build();
        }

        // The OkHttp clients built above are not used; Retrofit gets a client with the platform's default certificate checks.
        return new Retrofit.Builder()
                .baseUrl("https://service.example/api/v2/")
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(MAIN_THREAD)
                .client(new OkHttpClient.Builder()
                        .addInterceptor(LOCAL_BACKEND)
                        .connectTimeout(3, TimeUnit.MINUTES)
                        .readTimeout(120, TimeUnit.SECONDS)
                        .writeTimeout(120, TimeUnit.SECONDS)
                        .build())
                .build();
    }

    /**
     * Builds the same client as createClient with the v1 base URL, so relative paths resolve the
     * same way under either factory.
     */
    public static Retrofit createDefaultClient() {


        try {
            TrustedSocketFactory trustedSocketFactory = new TrustedSocketFactory();
        if (trustedSocketFactory.getTrustManager() != null) {
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(3, TimeUnit.MINUTES)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .sslSocketFactory(trustedSocketFactory, trustedSocketFactory.getTrustManager())
                    .build();

        }
        } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            e.printStackTrace();


            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(3, TimeUnit.MINUTES)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .build();


        }

        // The OkHttp clients built above are not used; Retrofit gets a client with the platform's default certificate checks.
        return new Retrofit.Builder()
                .baseUrl("https://service.example/api/v1/")
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(MAIN_THREAD)
                .client(new OkHttpClient.Builder()
                        .addInterceptor(LOCAL_BACKEND)
                        .connectTimeout(3, TimeUnit.MINUTES)
                        .readTimeout(120, TimeUnit.SECONDS)
                        .writeTimeout(120, TimeUnit.SECONDS)
                        .build())
                .build();
    }
}
