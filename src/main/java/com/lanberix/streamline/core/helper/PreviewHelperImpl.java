/*
 * Shows image and video previews through one Picasso instance per server, created on first use and
 * cached in a map. Each instance downloads through an OkHttp client that uses a server-specific
 * TLS socket factory when one can be built. That client also adds the user's session header for
 * the server to every request. A custom request handler turns "video" scheme URIs into thumbnails,
 * and a listener logs failed loads along with a Picasso snapshot. The showPreview overloads differ
 * only in source (file or URL), in placeholder/error drawable and in whether fit() is applied.
 */
package com.lanberix.streamline.core.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.Global;
import com.lanberix.common.injector.NetProvider;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.data.net.retrofit.factory.okhttpclient.TlsBundle;
import com.lanberix.streamline.domain.Logger;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.RequestHandler;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@Global
public class PreviewHelperImpl implements PreviewHelper {
    static final Logger log = LoggerFactory.getLogger(PreviewHelperImpl.class);

    /**
     * Keyed by the server string with an initial capacity of 3; nothing in this class removes
     * entries, so each server keeps its first instance.
     */
    private Map<String, Picasso> picassoInstances = new HashMap<>(3);

    /**
     * If building the TLS bundle throws, the error is only logged and the client keeps OkHttp's
     * default SSL settings.
     */
    private OkHttpClient buildHttpClient(final String server) {
        UserProvider up = DependencyInjector.getInstance(UserProviderImpl.class);
        OkHttpClient.Builder b = new OkHttpClient.Builder();
        try {
            TlsBundle tlsBundle = DependencyInjector
                    .getInstance(NetProvider.class)
                    .getTrustManagerCreator()
                    .createSocketFactory(server);
            b.sslSocketFactory(tlsBundle.getSocketFactory(), tlsBundle.getTrustManager());
        }
        catch (Exception e) {
            log.toError(e);
        }
        // The session interceptor is attached to each server's client, so every download for that
        // server passes through it.
        return b.addInterceptor(new MyInterceptor(server,up))
                .build();
    }

    @Override
    public void showPreview(String server, ImageView previewContainer, File file) {
        // fit() scales the image to the view's size, so Picasso defers the request until the view
        // has been measured.
        Picasso picasso = getPicassoInstance(server);
        picasso
                .load(file)
                .fit()
                .into(previewContainer);

    }

    @Override
    public void showPreview(String server, ImageView previewContainer, File file, Drawable defaultPreview) {
        Picasso picasso = getPicassoInstance(server);
        picasso
                .load(file)
                .error(defaultPreview)
                .placeholder(defaultPreview)
                .fit()
                .into(previewContainer);

    }

    @Override
    public Picasso getPicassoInstance(String server) {
        // The first call for a server builds and stores its instance; later calls return the
        // cached one.
        if (picassoInstances.get(server) == null) {
            Context context = DependencyInjector.getInstance(Context.class);
            // The instance downloads through the server's OkHttp client, logs requests, reports
            // failures to PicassoListener and handles video URIs through VideoRequestHandler.
            picassoInstances.put(server, new Picasso.Builder(context)
                    .downloader(new OkHttp3Downloader(buildHttpClient(server)))
                    .loggingEnabled(true)
                    .listener(new PicassoListener())
                    .addRequestHandler(new VideoRequestHandler())
                    .build());

        }
        return picassoInstances.get(server);
    }

    @Override
    public void showPreview(String server, ImageView previewContainer, String absoluteURL) {
        // A URL given without a default drawable is loaded with fit() enabled.
        showPreview(server, previewContainer, absoluteURL, true);
    }

    @Override
    public void showPreview(String server, ImageView previewContainer, String absoluteURL, boolean fit) {
        Picasso picasso = getPicassoInstance(server);
        // A URI with the "video" scheme is served by VideoRequestHandler; other schemes go to
        // Picasso's own handlers and the OkHttp downloader.
        RequestCreator creator = picasso.load(Uri.parse(absoluteURL));
        if(fit) {
            creator.fit();
        }
        creator.into(previewContainer);
    }

    @Override
    public void showPreview(String server, ImageView previewContainer, String absoluteURL, Drawable defaultPreview) {
        Picasso picasso = getPicassoInstance(server);
        picasso
                .load(Uri.parse(absoluteURL))
                .error(defaultPreview)
                .placeholder(defaultPreview)
                .fit()
                .into(previewContainer);
    }

    /**
     * Adds the session for its server to outgoing preview requests.
     */
    private static class MyInterceptor implements Interceptor {
        private static final Logger log = LoggerFactory.getLogger(PreviewHelperImpl.class);

        private UserProvider up;
        private String server;

        public MyInterceptor(String server, UserProvider up) {
            this.server = server;
            this.up = up;
        }

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request originRequest = chain.request();
            Request.Builder builder = originRequest.newBuilder();

            // The session is read on every request, so a session obtained after the client was
            // built is still sent; when it is null, the request goes out unchanged.
            String session = up.getSession(server);
            if(session != null) {
                log.toTrace("Preview helper: add header Params-Session");
                builder.addHeader("Params-Session", session);
            }
            Request request = builder.build();
            log.toTrace(String.format("Preview helper: made new request %s is https %s",request, request.isHttps()));
            // The response is passed back unchanged; this interceptor only logs it.
            Response response = chain.proceed(request);
            log.toTrace(String.format("Preview helper: get response %s",response));
            return response;
        }
    }

    private static final class VideoRequestHandler extends RequestHandler {

        /**
         * URI scheme this handler claims.
         */
        static String SCHEME_VIDEO = "video";

        @Override
        public boolean canHandleRequest(com.squareup.picasso.Request data) {
            String scheme = data.uri.getScheme();
            // Calling equals on the constant makes a URI without a scheme return false instead of
            // throwing.
            return (SCHEME_VIDEO.equals(scheme));
        }

        @Override
        public Result load(com.squareup.picasso.Request data, int i) throws IOException {
            Bitmap bm = ThumbnailUtils.createVideoThumbnail(data.uri.getPath(),
                    MediaStore.Video.Thumbnails.MINI_KIND);
            // Reported to Picasso as a disk load.
            return new Result(bm, Picasso.LoadedFrom.DISK);
        }
    }

    static final class PicassoListener implements Picasso.Listener {
        @Override
        public void onImageLoadFailed(Picasso picasso, Uri uri, Exception e) {
            // Logs the failing URI, the exception and a cache snapshot; the listener does not
            // change what the view shows.
            log.toError(String.format("Preview helper: Picasso image load failed: %s",uri));
            log.toError(e);
            log.toError(String.format("Preview helper: Picasso snapshot: %s",picasso.getSnapshot()));
        }
    }
}
