/*
 * Serves a 7 by 5 PNG from a JDK HttpServer on a free loopback port and checks that GetBitmapByUrl
 * decodes it at that size. It then checks that the method returns null for a port nothing listens
 * on.
 */
package com.evnotec.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilTest {

    @Test
    public void fetchesThePictureAnAddressServesAndNullWhereNothingAnswers() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system choose a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/pic.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            OutputStream out = exchange.getResponseBody();
            png.writeTo(out);
            out.close();
        });
        server.start();
        try {
            Bitmap bitmap = ImageUtil.GetBitmapByUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/pic.png");
            assertEquals(7, bitmap.getWidth());
            assertEquals(5, bitmap.getHeight());
        } finally {
            // Stopped in finally, so the port is freed even when an assertion fails.
            server.stop(0);
        }

        int closedPort;
        // A socket is bound and closed again to obtain a port with no listener, so the request to
        // it fails to connect.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        assertNull(ImageUtil.GetBitmapByUrl("http://127.0.0.1:" + closedPort + "/pic.png"));
    }
}
