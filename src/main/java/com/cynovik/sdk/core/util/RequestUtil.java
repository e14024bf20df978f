package com.cynovik.sdk.core.util;

import com.cynovik.plist.util.PList;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListObject;
import com.cynovik.plist.util.PListParser;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.exception.InvalidResponseCodeException;

import io.reactivex.Flowable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.SingleTransformer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Calls to the content server: relative URLs are resolved against LfyMaster.getServerPath() and
 * carry the base parameters (app id, app version, device id, type and OS, app locale).
 */
public final class RequestUtil {
    private RequestUtil() {
    }

    public static final Function<Response, PList> sPListTransformer = response -> {
        try (ResponseBody body = response.body()) {
            return PListParser.parse(body.byteStream());
        }
    };

    public static final Function<Response, PListObject> sPListObjectTransformer =
            response -> sPListTransformer.apply(response).getRootElement();

    public static final Function<Response, JSONObject> sJSONObjectTransformer =
            response -> new JSONObject(response.body().string());

    /**
     * Name and value of each base parameter. Version and OS come URL-encoded from LfyMaster; the
     * other values need no encoding.
     */
    private static String[][] getBaseParams() {
        LfyMaster master = LfyMaster.getInstance();
        return new String[][]{
                {"app_id", master.getAppId()},
                {"app_version", master.getVersionName()},
                {"device_id", master.getDeviceId()},
                {"device_type", master.getDeviceType()},
                {"device_os", master.getDeviceOS()},
                {"app_locale", master.getDefaultLocale()}};
    }

    /**
     * Appends the base parameters to a query string or form body (without "?").
     */
    public static String appendBaseParam(String query) {
        StringBuilder sb = new StringBuilder(query);
        for (String[] param : getBaseParams()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(param[0]).append('=').append(param[1]);
        }
        return sb.toString();
    }

    public static void appendBaseParam(MultipartBody.Builder builder) {
        for (String[] param : getBaseParams()) {
            builder.addFormDataPart(param[0], param[1]);
        }
    }

    /**
     * Server URL for a relative URL such as "/a/?x=1", "/a/?" or "/a", with the base parameters
     * added after the existing query.
     */
    static String getUrl(String relativeUrl) {
        final String url = LfyMaster.getInstance().getServerPath() + relativeUrl;
        final int query = url.indexOf('?');
        if (query < 0) {
            return url + "?" + appendBaseParam("");
        }
        if (query == url.length() - 1 || url.endsWith("&")) {
            return url + appendBaseParam("");
        }
        return url + "&" + appendBaseParam("");
    }

    /**
     * Blocking GET of a relative URL. An answer outside 2xx is closed and thrown as
     * InvalidResponseCodeException.
     */
    public static class SimpleHttpGetCall implements Callable<Response> {
        private final String mRelativeUrl;

        public SimpleHttpGetCall(String relativeUrl) {
            mRelativeUrl = relativeUrl;
        }

        @Override
        public Response call() throws Exception {
            Request request = new Request.Builder().url(getUrl(mRelativeUrl)).get().build();
            Response response = LfyMaster.getInstance().getOkHttpClient().newCall(request).execute();
            if (!response.isSuccessful()) {
                response.close();
                throw new InvalidResponseCodeException(response.code());
            }
            return response;
        }
    }

    /**
     * Turns a Single of responses into a Single of what the function reads from each.
     */
    public static class SingleResponseTransformer<T> implements SingleTransformer<Response, T> {
        private final Function<Response, T> mFunction;

        public SingleResponseTransformer(Function<Response, T> function) {
            mFunction = function;
        }

        @Override
        public SingleSource<T> apply(Single<Response> upstream) {
            return upstream.map(mFunction);
        }
    }

    public static Single<Response> makeCall(String relativeUrl) {
        return Single.fromCallable(new SimpleHttpGetCall(relativeUrl)).subscribeOn(Schedulers.io());
    }

    private static <T> Single<T> get(String relativeUrl, Function<Response, T> function, Scheduler scheduler) {
        return Single.fromCallable(new SimpleHttpGetCall(relativeUrl)).map(function).subscribeOn(scheduler);
    }

    public static Single<PListDict> getPListDict(String relativeUrl) {
        return getPListDict(relativeUrl, Schedulers.io());
    }

    public static Single<PListDict> getPListDict(String relativeUrl, Scheduler scheduler) {
        return get(relativeUrl, response -> (PListDict) sPListObjectTransformer.apply(response), scheduler);
    }

    public static Single<PList> getPList(String relativeUrl, Scheduler scheduler) {
        return get(relativeUrl, sPListTransformer, scheduler);
    }

    public static Single<String> getString(String relativeUrl, Scheduler scheduler) {
        return get(relativeUrl, response -> response.body().string(), scheduler);
    }

    public static Single<JSONObject> getJSONObject(String relativeUrl, Scheduler scheduler) {
        return get(relativeUrl, sJSONObjectTransformer, scheduler);
    }

    /**
     * Runs the Single now and again periodSeconds after each answer. A failed round is skipped,
     * so polling goes on until the subscriber disposes.
     */
    public static <T> Flowable<T> repeatSingle(Single<T> single, int periodSeconds) {
        return single.toMaybe()
                .onErrorComplete()
                .repeatWhen(done -> done.delay(periodSeconds, TimeUnit.SECONDS));
    }

    public static <T> Single<T> retrySingle(Single<T> single, int times) {
        return single.retry(times);
    }

    /**
     * Retries up to maxRetries times, waiting delaySeconds before the first retry and doubling the
     * wait each time up to 64 times delaySeconds. The last error is passed on.
     */
    public static <T> Single<T> backOffRetrySingle(Single<T> single, int delaySeconds, int maxRetries) {
        return single.retryWhen(errors -> {
            final int[] retries = {0};
            return errors.flatMap(error -> ++retries[0] > maxRetries
                    ? Flowable.<Long>error(error)
                    : Flowable.timer((long) delaySeconds << Math.min(retries[0] - 1, 6), TimeUnit.SECONDS));
        });
    }
}
