package app.net;

import f.x;

import i.s;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

public class ApiClient {

    /**
     * Each call creates a new Retrofit instance with the v1 base URL and Gson conversion; the
     * timeouts are three minutes for connect and 120 seconds for read and write.
     */
    public static s createClient() {


        try {
            // Creating the socket factory can throw the three checked exceptions caught below;
            // they are logged and the method continues.
            TrustedSocketFactory trustedSocketFactory = new TrustedSocketFactory();
            if (trustedSocketFactory.getTrustManager() != null) {

                x okHttpClient = new x.b_2()
                        .b(3, TimeUnit.MINUTES)
                        .d(120, TimeUnit.SECONDS)
                        .f(120, TimeUnit.SECONDS)
                        .e(trustedSocketFactory, trustedSocketFactory.getTrustManager())
                        .a();

            }
        } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            // The client built in this branch is local to the catch block, so it has no effect on
            // what the method returns.
            e.printStackTrace();
            x okHttpClient = new x.b_2()
                    .b(3, TimeUnit.MINUTES)
                    .d(120, TimeUnit.SECONDS)
                    .f(120, TimeUnit.SECONDS)
                    .a();
        }

        // The OkHttp clients built above are not used; Retrofit gets a client with the platform's default certificate checks.
        return new s.b_2()
                .b("https://service.example/api/v1/")
                .a(i.v.a.a_2.f())
                .f(new x.b_2()
                        .b(3, TimeUnit.MINUTES)
                        .d(120, TimeUnit.SECONDS)
                        .f(120, TimeUnit.SECONDS)
                        .a())
                .d();
    }


    /**
     * Builds the same setup as createClient, but uses the v2 base URL.
     */
    public static s createClientV2() {


        try {
            TrustedSocketFactory trustedSocketFactory = new TrustedSocketFactory();
            if (trustedSocketFactory.getTrustManager() != null) {

                x okHttpClient = new x.b_2()
                        .b(3, TimeUnit.MINUTES)
                        .d(120, TimeUnit.SECONDS)
                        .f(120, TimeUnit.SECONDS)
                        .e(trustedSocketFactory, trustedSocketFactory.getTrustManager())
                        .a();

            }
        } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            e.printStackTrace();
            x okHttpClient = new x.b_2()
                    .b(3, TimeUnit.MINUTES)
                    .d(120, TimeUnit.SECONDS)
                    .f(120, TimeUnit.SECONDS)
                    .a();
        }

        // The OkHttp clients built above are not used; Retrofit gets a client with the platform's default certificate checks.
        return new s.b_2()
                .b("https://service.example/api/v2/")
                .a(i.v.a.a_2.f())
                .f(new x.b_2()
                        .b(3, TimeUnit.MINUTES)
                        .d(120, TimeUnit.SECONDS)
                        .f(120, TimeUnit.SECONDS)
                        .a())
                .d();
    }

    /**
     * Builds the same setup as createClient, with the same v1 base URL.
     */
    public static s createDefaultClient() {


        try {
            TrustedSocketFactory trustedSocketFactory = new TrustedSocketFactory();
        if (trustedSocketFactory.getTrustManager() != null) {
            x okHttpClient = new x.b_2()
                    .b(3, TimeUnit.MINUTES)
                    .d(120, TimeUnit.SECONDS)
                    .f(120, TimeUnit.SECONDS)
                    .e(trustedSocketFactory, trustedSocketFactory.getTrustManager())
                    .a();

        }
        } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            e.printStackTrace();


            x okHttpClient = new x.b_2()
                    .b(3, TimeUnit.MINUTES)
                    .d(120, TimeUnit.SECONDS)
                    .f(120, TimeUnit.SECONDS)
                    .a();


        }

        // The OkHttp clients built above are not used; Retrofit gets a client with the platform's default certificate checks.
        return new s.b_2()
                .b("https://service.example/api/v1/")
                .a(i.v.a.a_2.f())
                .f(new x.b_2()
                        .b(3, TimeUnit.MINUTES)
                        .d(120, TimeUnit.SECONDS)
                        .f(120, TimeUnit.SECONDS)
                        .a())
                .d();
    }
}
