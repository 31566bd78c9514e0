/*
 * Shows a WMS GetMap image fitted to the current view. On each viewport change it rewrites the
 * base URL's query with the view's raster size, projection code, bounding box and optional time.
 * It then fetches the image on a shared background thread and, on success, passes the image and
 * the bbox taken at request time to update before notifying the map. Downloaded bytes go into one
 * static cache keyed by the full URL, so repeated views skip the network. setDate only affects
 * requests built after it is called.
 */
package earth.map.layers;

import com.google.common.io.ByteStreams;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import earth.map.ScreenProjection;
import earth.map.SynMap;
import earth.viewport.ViewPort;
import earth.viewport.layers.ImageWithBBoxLayer;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.PersistenceConfiguration;
import net.sf.ehcache.store.MemoryStoreEvictionPolicy;

public class WMSLayer extends ImageWithBBoxLayer {

    /**
     * A single worker shared by every instance, so downloads run one at a time in submission
     * order.
     */
    private static final ListeningExecutorService service
            = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());

    /**
     * Always overwritten by the constructor.
     */
    private String baseUrl = "http://wms-server.example:8080/public/api/ogc/wms/model/?"
            + "elevation=1000"
            + "&layers=T__ISOBARIC"
            + "&width=1033"
            + "&styles=T__ISOBARIC__SHADING_MFI"
            + "&srs=EPSG:4326"
            + "&format=image/png"
            + "&version=1.1.1"
            + "&exceptions=application/vnd.ogc.se_inimage"
            + "&time=2014-09-14T21:00:00Z"
            + "&height=490"
            + "&dim_process=PA__0.5"
            + "&bbox=-88.44316460935443,-10.807342512358474,103.69483539064566,80.33265748764157"
            + "&request=GetMap"
            + "&service=WMS"
            + "&transparent=TRUE";

    /**
     * Epoch milliseconds for the time parameter; while null, the base URL's own time value is
     * kept.
     */
    private Long currentDate;

    /**
     * The latest request. A newer view cancels it, and a cancelled future reports to onFailure, so
     * its image is never applied.
     */
    private ListenableFuture<BufferedImage> listenableFuture = null;

    public WMSLayer(String baseUrl) {
        // The formatter is static, so every construction sets it to UTC and times are written in
        // UTC with a literal Z.
        formatDate.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.baseUrl = baseUrl;
        // Only the first instance creates the cache; later ones reuse it. Because eternal is set,
        // ehcache ignores the time-to-live and idle values, and entries leave only through
        // least-frequently-used eviction beyond 1000 heap entries.
        if (imageCache == null) {
            CacheManager.create();
            int maxEntriesLocalHeap = 1000;
            imageCache = new Cache(
                    new CacheConfiguration("testCache", maxEntriesLocalHeap)
                    .memoryStoreEvictionPolicy(MemoryStoreEvictionPolicy.LFU)
                    .eternal(true)
                    .timeToLiveSeconds(60 * 60)
                    .timeToIdleSeconds(60 * 60)
                    .diskExpiryThreadIntervalSeconds(60 * 60)
                    .persistence(new PersistenceConfiguration()
                            .strategy(PersistenceConfiguration.Strategy.LOCALTEMPSWAP)));
            CacheManager.getInstance().addCache(imageCache);
        }
    }

    public void changeBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        // Passes update a null image and bbox. The new URL is only requested at the next
        // viewPortChanged.
        update(null, null);
    }

    public boolean isReady() {
        // True when no request was made yet or the last one completed, failed or was cancelled.
        return (listenableFuture == null || listenableFuture.isDone());
    }

    @Override
    public void viewPortChanged(final SynMap map, ViewPort vp) {
        // A null viewport resets the layer without fetching and still notifies the map.
        if (vp == null) {
            update(null, null);
            map.onLayerChanged();
            return;
        }
        final ScreenProjection sp = (ScreenProjection) vp;
        if (listenableFuture != null) {
            listenableFuture.cancel(true);
        }
        // Captured by the callback, so the image is paired with the view it was requested for even
        // if the view has moved on.
        final double[] bbox = sp.getRasterBBox();
        String url = getWmsUrl(sp);
        listenableFuture = getWmsImage(url);
        Futures.addCallback(listenableFuture, new FutureCallback<BufferedImage>() {

            @Override
            public void onSuccess(BufferedImage result) {
                // A null result comes from an I/O error or undecodable bytes; update is then not
                // called.
                if (result != null) {
                    update(result, bbox);
                    map.onLayerChanged();
                }
            }

            // Failures, including cancellation by a newer request, are ignored.
            @Override
            public void onFailure(Throwable throwable) {
            }
        });
    }

    /**
     * Returns the raw response bytes from the cache, or downloads them on the shared thread and
     * caches them. Unlike getWmsImage, it does not check that the bytes decode. An IOException
     * while reading gives a null result rather than a failed future.
     */
    public static ListenableFuture<byte[]> getData(final String https_url) {
        Element element = imageCache.get(https_url);

        if (element != null) {
            byte[] buff = (byte[]) element.getObjectValue();
            return Futures.immediateFuture(buff);
        }
        return service.submit(
                new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                URL url = new URL(https_url);
                try {
                    InputStream is;
                    // Both branches read the stream the same way; the https branch only casts to
                    // the subclass.
                    if (url.getProtocol().equals("https")) {
                        HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                        is = con.getInputStream();
                    } else {
                        HttpURLConnection con = (HttpURLConnection) url.openConnection();
                        is = con.getInputStream();
                    }
                    try (is) {
                        byte[] bytes = ByteStreams.toByteArray(is);
                        imageCache.put(new Element(https_url, bytes));
                        return bytes;
                    }
                } catch (IOException ex) {
                    return null;
                }
            }
        });
    }
    /**
     * Shared by all instances and both static fetch methods. It stays null until the first
     * constructor runs, so getData or getWmsImage called before that throws NullPointerException.
     */
    static Cache imageCache;

    public static ListenableFuture<BufferedImage> getWmsImage(final String https_url) {
        Element element = imageCache.get(https_url);

        // If cached bytes fail to decode, the error is logged and the image is downloaded again;
        // bytes that are no image are downloaded again too.
        if (element != null) {
            try {
                byte[] buff = (byte[]) element.getObjectValue();
                // ImageIO.read returns null when no reader recognizes the bytes.
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(buff));
                if (img != null)
                    return Futures.immediateFuture(img);
            } catch (IOException ex) {
                Logger.getLogger(WMSLayer.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return service.submit(
                new Callable<BufferedImage>() {
            @Override
            public BufferedImage call() throws Exception {
                URL url = new URL(https_url);
                try {
                    InputStream is;
                    if (url.getProtocol().equals("https")) {
                        HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                        is = con.getInputStream();
                    } else {
                        HttpURLConnection con = (HttpURLConnection) url.openConnection();
                        is = con.getInputStream();
                    }
                    try (is) {
                        byte[] bytes = ByteStreams.toByteArray(is);
                        // Bytes are cached before decoding, so a later call finds them even when
                        // this decode returns null.
                        imageCache.put(new Element(https_url, bytes));
                        return ImageIO.read(new ByteArrayInputStream(bytes));
                    }
                } catch (IOException ex) {
                    return null;
                }
            }
        });
    }

    public void setDate(long animTime) {
        this.currentDate = animTime;
    }

    /**
     * Splits the query on & and =, URL-decodes names and values, and lowercases names, so later
     * puts with lowercase keys replace them. Example: "a?Width=10&x" gives width=10 and x mapped
     * to "". Only the text between the first and second '?' is read, and a value keeps only its
     * part before any further '='.
     */
    public static Map<String, String> getQueryParams(String url) {
        try {
            Map<String, String> params = new HashMap<String, String>();
            String[] urlParts = url.split("\\?");
            if (urlParts.length > 1) {
                String query = urlParts[1];
                for (String param : query.split("&")) {
                    String[] pair = param.split("=");
                    String value = pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "";
                    params.put(URLDecoder.decode(pair[0], "UTF-8").toLowerCase(), value);
                }
            }
            return params;
        } catch (UnsupportedEncodingException ex) {
            // UTF-8 is always available on Java platforms, so this branch is not reached.
            throw new AssertionError(ex);
        }
    }

    /**
     * Appends every entry to the part before '?' in the map's iteration order, with no
     * re-encoding. Values come decoded from getQueryParams and go out as they are. The result ends
     * with a trailing '&'.
     */
    public static String replaceQueryParams(final String url, final Map<String, String> params) {
        String[] urlParts = url.split("\\?");
        String newUrl = urlParts[0] + "?";
        for (Map.Entry<String, String> pair : params.entrySet()) {
            newUrl += pair.getKey() + "=" + pair.getValue() + "&";
        }
        return newUrl;
    }
    /**
     * Shared by all instances; only getWmsUrl formats with it.
     */
    private final static SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    /**
     * Keeps every parameter of baseUrl and overrides width, height and srs with the view's raster
     * values, plus time when a date is set. The bbox is written as minX,minY,maxX,maxY. Example: a
     * 1033 × 490 raster gives width=1033 and height=490.
     */
    private String getWmsUrl(ScreenProjection sp) {
        double[] bbox = sp.getRasterBBox();
        Dimension dim = sp.getRasterDimension();
        Map<String, String> params = getQueryParams(baseUrl);
        params.put("width", Integer.toString((int) dim.getWidth()));
        params.put("height", Integer.toString((int) dim.getHeight()));
        params.put("srs", sp.getRasterEPSGCode());
        params.put("bbox", Double.toString(bbox[ViewPort.ID_MIN_X]) + ","
                + Double.toString(bbox[ViewPort.ID_MIN_Y]) + ","
                + Double.toString(bbox[ViewPort.ID_MAX_X]) + ","
                + Double.toString(bbox[ViewPort.ID_MAX_Y]));
        if (currentDate != null) {
            params.put("time", formatDate.format(new Date(currentDate)));
        }
        return replaceQueryParams(baseUrl, params);
    }
}
