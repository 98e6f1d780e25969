/*
 * Robolectric tests drive the promotion flow end to end against a local HTTP server: campaign and
 * image loading, display limits, error codes, the CrossSell entry point and the promotion screen.
 * setUp serves a generated 200x100 PNG from a loopback server, and tests register more bodies in
 * the files map before loading. Downloads run on real threads, so await polls while idling the
 * main looper to deliver their UI-thread callbacks. The class is its own Promotion.Listener and
 * records the loaded promotion or the error code.
 */
package com.veldanix.promotion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PromotionTest implements Promotion.Listener {
    /**
     * Maps a request path to its response body; any path not in the map gets a 404.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    private HttpServer server;
    private Activity game;
    private Promotion loaded;
    private int error;

    @Before
    public void setUp() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, png);
        files.put("/banner.png", png.toByteArray());
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A length of -1 tells HttpServer the response has no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private String serve(String path, String body) {
        // The body is registered before the URL is returned, so any load started with that URL
        // finds it.
        files.put(path, body.getBytes());
        return url(path);
    }

    private String campaign(String... apps) {
        return serve("/campaign.json", "{\"apps\": [" + String.join(",", apps) + "]}");
    }

    private String app(String packageName, String image, int displayLimit) {
        return String.format("{\"packageName\": \"%s\", \"imageUrl\": \"%s\", \"displayLimit\": %d}",
                packageName, url(image), displayLimit);
    }

    /**
     * Waits up to about five seconds (500 rounds of 10 ms), draining main-looper tasks each round,
     * then fails if done is still false.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Override
    public void onPromotionLoaded(Promotion promotion) {
        loaded = promotion;
    }

    @Override
    public void onPromotionFailedToLoad(Promotion promotion, int error) {
        this.error = error;
    }

    /**
     * Both fields are reset first so that await waits for this load's callback and not an earlier
     * one's.
     */
    private void load(String url) throws InterruptedException {
        loaded = null;
        error = 0;
        Promotion promotion = new Promotion(game);
        promotion.setListener(this);
        promotion.loadCampaign(url);
        await(() -> loaded != null || error != 0);
    }

    @Test
    public void crossSellShowsTheLatestCallsFirstAppNotInstalledUnlessAdsAreOff() throws Exception {
        // The first app is the test's own installed package, so only com.example.game should be
        // shown.
        String url = campaign(app(game.getPackageName(), "/banner.png", 3),
                app("com.example.game", "/banner.png", 3));
        CrossSell crossSell = new CrossSell();

        crossSell.ShowCrossSell(game, url);
        // A second call replaces the promotion; although both finish loading, only one activity
        // start is expected, and it must promote the uninstalled app.
        Promotion dropped = crossSell._promotion;
        assertEquals(url, crossSell.ShowCrossSell(game, url));
        Promotion kept = crossSell._promotion;
        await(() -> dropped.isLoaded() && kept.isLoaded());
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(PromotionActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("com.example.game", started.getStringExtra(Promotion.EXTRA_PACKAGE_NAME));
        // The temp image path passed to the screen must point at a decodable bitmap.
        assertNotNull(Utils.getBitmap(started.getStringExtra(Promotion.EXTRA_TMP_IMAGE_PATH)));
        assertNull(shadowOf(game).getNextStartedActivity());

        // With ads off, the new promotion is cleared and nothing is started.
        crossSell.SetAllowAd(false);
        crossSell.ShowCrossSell(game, url);
        await(() -> crossSell._promotion == null);
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void showCountsDisplaysAndLoadingSkipsAppsAtTheirLimit() throws Exception {
        // A limit of 0 makes the first app ineligible from the start, while a limit of 1 lets the
        // second app show once.
        String url = campaign(app("com.example.spent", "/banner.png", 0),
                app("com.example.game", "/banner.png", 1));
        load(url);
        Promotion promotion = loaded;
        assertTrue(promotion.hasPromotion());

        promotion.show();
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals("com.example.game", started.getStringExtra(Promotion.EXTRA_PACKAGE_NAME));
        assertEquals(promotion.tmpImagePath, started.getStringExtra(Promotion.EXTRA_TMP_IMAGE_PATH));
        // Showing raised com.example.game's stored count from 0 to its limit of 1, so the reloaded
        // campaign has no app left to promote.
        load(url);
        assertFalse(loaded.hasPromotion());
    }

    @Test
    public void failuresReportTheirErrorCode() throws Exception {
        // A missing campaign and a malformed one both give code 1, while an image that can't be
        // fetched gives code 2.
        load(url("/missing.json"));
        assertEquals(1, error);
        // The empty entry lacks packageName, so Campaign's constructor throws JSONException.
        load(serve("/bad.json", "{\"apps\": [{}]}"));
        assertEquals(1, error);
        load(campaign(app("com.example.game", "/missing.png", 1)));
        assertEquals(2, error);
    }

    @Test
    public void screenFitsTheBannerAndItsButtonsCloseOrOpenTheStore() throws Exception {
        File image = new File(game.getCacheDir(), "banner.png");
        Files.write(image.toPath(), files.get("/banner.png"));
        Intent intent = new Intent(game, PromotionActivity.class)
                .putExtra(Promotion.EXTRA_PACKAGE_NAME, "com.example.game")
                .putExtra(Promotion.EXTRA_TMP_IMAGE_PATH, image.getPath());
        PromotionActivity screen = Robolectric.buildActivity(PromotionActivity.class, intent).setup().get();
        ImageView banner = screen.findViewById(R.id.banner_image);
        // The banner fills 90% of the display width and keeps the PNG's 2:1 ratio; a 480-pixel
        // display, for example, gives 432 by 216.
        int width = (int) (screen.getWindowManager().getDefaultDisplay().getWidth() * 0.9);
        assertNotNull(banner.getDrawable());
        assertEquals(width, banner.getLayoutParams().width);
        assertEquals(width / 2, banner.getLayoutParams().height);

        screen.findViewById(R.id.closeBtn).performClick();
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
        // The validate button and the banner both open the store page and finish the screen; a
        // fresh screen is built for each, since a click finishes it.
        for (int button : new int[] {R.id.validateBtn, R.id.banner_image}) {
            screen = Robolectric.buildActivity(PromotionActivity.class, intent).setup().get();
            screen.findViewById(button).performClick();
            Intent store = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals(Uri.parse("market://details?id=com.example.game"), store.getData());
            assertTrue(screen.isFinishing());
        }
    }
}
