package com.alralia.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Transfer against a small server of the test's own that reads the form and answers deflated text. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    HttpServer server;
    String url;
    String result;
    int who;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/post", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String kv : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                form.put(kv.split("=")[0], URLDecoder.decode(kv.split("=", 2)[1], StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try (OutputStream inflate = new InflaterOutputStream(data)) {
                inflate.write(Base64.getMimeDecoder().decode(form.get("data")));
            }
            String reply = form.get("user") + "/" + form.get("pass") + " " + form.get("cmd") + " " + form.get("ver")
                    + " " + form.get("dev") + ": " + data.toString(StandardCharsets.UTF_8);
            ByteArrayOutputStream deflated = new ByteArrayOutputStream();
            try (OutputStream deflate = new DeflaterOutputStream(deflated)) {
                deflate.write(reply.getBytes(StandardCharsets.UTF_8));
            }
            exchange.sendResponseHeaders(200, deflated.size());
            exchange.getResponseBody().write(deflated.toByteArray());
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        Global.UserInfo.g_UserName = "ivan";
        Global.UserInfo.g_Password = "1234";
        Global.APP_VERSION = "v.4.0";
        Global.DEVICE_ID = "tablet-0007";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void transfer(String path, String cmd, String data) throws Exception {
        new Transfer(RuntimeEnvironment.getApplication(), (who, result) -> {
            this.who = who;
            this.result = result;
        }, MainActivity.WHO_ERROR_LOG, Global.postPars(cmd, data)).execute(url + path);
        Device.settle();
    }

    @Test
    public void postsTheFormAndHandsOnTheInflatedReply() throws Exception {
        transfer("/post", "order", "ред 1\nред 2");

        assertEquals(MainActivity.WHO_ERROR_LOG, who);
        assertEquals("ivan/1234 order v.4.0 tablet-0007: ред 1\nред 2", result);
    }

    @Test
    public void aBodyThatDeflatesToOver100KBArrivesWhole() throws Exception {
        StringBuilder codes = new StringBuilder();
        Random random = new Random(7);
        while (codes.length() < 300_000) {
            codes.append(Long.toHexString(random.nextLong())).append('\n');
        }
        transfer("/post", "order", codes.toString());

        assertEquals("ivan/1234 order v.4.0 tablet-0007: " + codes, result);
    }

    @Test
    public void anHttpErrorArrivesAsErrorText() throws Exception {
        transfer("/missing", "order", "x");

        assertTrue(result, result.startsWith("Error: Server returned HTTP 404"));
    }
}
