package standin.server;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class StandInServerTest {

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void loginChecksThePassword() throws Exception {
        assertEquals("{\"d\":\"Success\"}", login("{\"name\":\"driver1\",\"pass\":\"Pass-1\"}"));
        assertEquals("{\"d\":\"Fail\"}", login("{\"name\":\"driver1\",\"pass\":\"wrong\"}"));
    }

    private static String login(String body) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://vendorapi.example/service.asmx/login").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
