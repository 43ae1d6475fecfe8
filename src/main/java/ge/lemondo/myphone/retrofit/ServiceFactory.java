/*
 * Lazily builds one Retrofit instance shared by the whole app, and getService creates API proxies
 * such as CommonApiInterface from it. The OkHttp client uses a 10 MiB disk cache in the app's
 * cache directory, a 15-second connect timeout and a 60-second read timeout, and logs full bodies
 * only in debug builds. Gson is lenient and has adapters for Date and Gender.
 * MyApplication.getInstance() must already return the application on first use, because the base
 * URL, cache directory and debug check all come from it.
 */
package ge.lemondo.myphone.retrofit;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import ge.lemondo.myphone.R;
import ge.lemondo.myphone.models.Gender;
import ge.lemondo.myphone.ui.common.MyApplication;
import ge.lemondo.myphone.utils.Utils;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceFactory {

    private static final String BASE_URL = "https://secure.myphone.ge/myphoneapi/";
    private Retrofit retrofit;
    private static ServiceFactory instance;

    private ServiceFactory() {
        OkHttpClient client = createClient();

        Gson gson = createGson();

        // The base URL is read from the base_url string resource when the instance is built.
        retrofit = new Retrofit.Builder()
                .client(client)
                .baseUrl(MyApplication.getInstance().getString(R.string.base_url))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
    }

    /**
     * synchronized ensures that concurrent first calls build only one instance and one client.
     */
    public synchronized static ServiceFactory getInstance() {

        if (instance == null) {
            instance = new ServiceFactory();
        }

        return instance;

    }

    /**
     * Each call creates a new proxy, but all proxies share the same client, cache and converter.
     */
    public <T> T getService(Class<T> clazz) {
        return retrofit.create(clazz);
    }

    /**
     * Public, so other code can parse JSON with the same date and gender rules that responses use.
     */
    public Gson createGson() {
        return new GsonBuilder()
                .setLenient()
                .registerTypeAdapter(Gender.class, new GenderDeserializer())
                .registerTypeAdapter(Date.class, new DateDeserializer())
                .create();
    }

    private OkHttpClient createClient()
    {
        return new OkHttpClient().newBuilder().cache(createCache()).connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).addInterceptor(
                getLoggingInterceptor()).build();

    }

    private Cache createCache()
    {
        // 10 * 1024 * 1024 = 10,485,760 bytes of disk cache.
        final int cacheSize = 10 * 1024 * 1024;
        return new Cache(MyApplication.getInstance().getCacheDir(), cacheSize);
    }

    private Interceptor getLoggingInterceptor() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // When Utils.isDebug reports true, full request and response bodies are logged. Otherwise
        // nothing is logged.
        if (Utils.isDebug(MyApplication.getInstance())) {
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        } else {
            logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        }
        return logging;
    }

    /**
     * Parses year-month-day strings into midnight in the default time zone. An empty string or a
     * ParseException yields null instead of failing the whole response. parse reads only the
     * leading text it needs, so a value with a trailing time part still parses.
     */
    private static class DateDeserializer implements JsonDeserializer<Date> {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            Date date = null;
            try {
                String item = json.getAsString();
                if (!TextUtils.isEmpty(item)) {
                    date = df.parse(item);
                }
            } catch (ParseException e) {

            }
            return date;
        }
    }

    /**
     * An empty name maps to MALE. Any name that does not exactly match a constant, such as one in
     * different case, throws inside valueOf and also falls back to MALE.
     */
    private static class GenderDeserializer implements JsonDeserializer<Gender> {
        @Override
        public Gender deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            String genderName = json.getAsString();
            Gender gender;
            try {
                gender = TextUtils.isEmpty(genderName) ? Gender.MALE : Gender.valueOf(genderName);
            } catch (Exception exp) {
                gender = Gender.MALE;
            }
            return gender;
        }
    }
}
