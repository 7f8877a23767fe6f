/*
 * Checks that ImageFetchTask turns a fetched URL into ImageDetails, against a local HTTP server
 * that is started before each test and stopped after it. The server answers two paths with a
 * generated SVG and a generated PNG, and a third path with 404. The test reads back the drawable
 * type and its size for the two images. For the 404 and for an unparseable URL it expects both the
 * type and the drawable to be null.
 */
package com.payu.assetprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.PictureDrawable;

import com.payu.assetprovider.enums.DrawableType;
import com.payu.assetprovider.model.ImageDetails;
import com.payu.assetprovider.task.ImageFetchTask;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImageFetchTaskTest {
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Binds to the loopback address on port 0 so the system picks a free port; base is built
        // from the real address only after start, so no fixed port is assumed.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        byte[] svg = ("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"24\" height=\"16\">"
                + "<rect width=\"24\" height=\"16\" fill=\"#1565C0\"/></svg>").getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 6 by 4 RGB image written as PNG; its width of 6 is what the bitmap assertion
        // checks, just as the SVG's width of 24 is checked on the picture.
        ImageIO.write(new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        serve("/logos/svg/visa", svg);
        serve("/logos/png/visa", png.toByteArray());
        // A length of -1 means no response body, so this path gives a bare 404 that the task must
        // report as an empty result.
        server.createContext("/logos/broken", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        // Read after start so the address and port are the ones the server actually bound.
        base = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    private void serve(String path, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private ImageDetails fetch(String url) throws Exception {
        // Waits on get() for the task's result, so the assertions that follow see a finished
        // fetch.
        return new ImageFetchTask().execute(url).get();
    }

    @Test
    public void fetchesSvgAsPictureAndOtherImagesAsBitmapAndFailuresAsEmpty() throws Exception {
        ImageDetails svg = fetch(base + "/logos/svg/visa");
        assertEquals(DrawableType.PictureDrawable, svg.getDrawableType());
        assertEquals(24, ((PictureDrawable) svg.getDrawable()).getPicture().getWidth());

        ImageDetails png = fetch(base + "/logos/png/visa");
        assertEquals(DrawableType.Bitmap, png.getDrawableType());
        assertTrue(png.getDrawable() instanceof Bitmap);
        assertEquals(6, ((Bitmap) png.getDrawable()).getWidth());

        for (String failing : new String[]{base + "/logos/broken", "not a url"}) {
            ImageDetails empty = fetch(failing);
            assertNull(empty.getDrawableType());
            assertNull(empty.getDrawable());
        }
    }
}
