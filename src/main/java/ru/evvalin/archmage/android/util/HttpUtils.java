/*
 * Builds on its first call, and returns on later calls, one shared Retrofit instance for the
 * server API. It combines an OkHttp client with optional request logging and an interceptor that
 * adds the session token, a Jackson converter with lenient parsing and a fixed date format, the
 * base URL from the "app.url" property, and an executor that delivers callbacks on the main
 * thread. setLevel configures the logging interceptor through reflection, so the logging library
 * need not be present.
 */
package ru.evvalin.archmage.android.util;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

import ru.evvalin.archmage.android.app.ArchmageApplication;
import ru.evvalin.archmage.android.app.ArchmageClientApplication;

public class HttpUtils {
    private static OkHttpClient client;
    private static Retrofit retrofit;
    /**
     * The converter factory wraps this same mapper instance, so the settings getClient applies to
     * it take effect for conversions.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
    
    private static final JacksonConverterFactory converterFactory = JacksonConverterFactory.create(objectMapper);
    
    /**
     * Later calls return the cached instance, so a change to "app.url" after the first call has no
     * effect.
     */
    public static Retrofit getClient() {
        if (retrofit == null) {
            ArchmageClientApplication application = ArchmageApplication.getArchmageApplication();
            Interceptor interceptor = new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {

                    // The token is read on each request, so one set or changed after the client is
                    // built is used; the header value is "Server " followed by the token, and
                    // without a token the request goes unchanged.
                    if (application.getToken() != null) {
                        Request newRequest = chain.request().newBuilder()
                                .addHeader("Authorization", "Server " + application.getToken()).build();
                        return chain.proceed(newRequest);
                    }

                    return chain.proceed(chain.request());
                }
            };

            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            try {
                // Loaded by name so there is no compile-time dependency; if the class is missing
                // or cannot be created, the exception is caught and the client has no logging.
                Class loggingClass = Class.forName("okhttp3.logging.HttpLoggingInterceptor");
                Interceptor loggingInterceptor = (Interceptor) loggingClass.newInstance();

                setLevel(loggingInterceptor, "BODY");
                clientBuilder.addInterceptor(loggingInterceptor);
            } catch (Exception ex) {
                // logging interceptor is optional
            }
            // added after the logging interceptor so the token is not logged
            clientBuilder.addInterceptor(interceptor);

            // Five-second connect and read timeouts.
            client = clientBuilder.connectTimeout(5, TimeUnit.SECONDS).
                    readTimeout(5, TimeUnit.SECONDS).build();

            // Unknown JSON fields are ignored, and dates use day-month-year, a literal T, 24-hour
            // time and a numeric zone offset, always read with the English locale.
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            objectMapper.setDateFormat(new SimpleDateFormat("dd-MM-yyyy'T'HH:mm:ss Z", Locale.ENGLISH));
            retrofit = new Retrofit.Builder()
                    .baseUrl(application.getProperty("app.url"))
                    .addConverterFactory(converterFactory)
                    .callbackExecutor(new Executor() {
                        // Callbacks run on the main thread, as Retrofit does by itself only on
                        // Dalvik.
                        private final Handler handler = new Handler(Looper.getMainLooper());

                        @Override
                        public void execute(Runnable command) {
                            handler.post(command);
                        }
                    })
                    .client(client).build();
        }

        return retrofit;
    }

    /**
     * Invokes each public method named setLevel, ignoring case, with the Level constant of the
     * given name; "BODY" logs headers and bodies. Any reflection failure is ignored and leaves the
     * interceptor's default level.
     */
    private static void setLevel(Interceptor loggingInterceptor, String level) {
        Method[] methods = loggingInterceptor.getClass().getMethods();
        for(Method m : methods) {
            if(m.getName().equalsIgnoreCase("setLevel")) {
                try {
                    m.invoke(loggingInterceptor, Enum.valueOf((Class<Enum>) Class.forName("okhttp3.logging.HttpLoggingInterceptor$Level"), level));
                } catch (Exception e) {

                }
            }
        }
    }
}
