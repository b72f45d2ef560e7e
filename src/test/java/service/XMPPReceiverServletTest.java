/*
 * Tests the app end to end: the local server is started once on a free port, and each test posts
 * chat messages to the XMPP receive path as multipart forms. The bodies the app sends are read
 * back from lines printed to standard output, which the class redirects into one shared buffer.
 * chat clears that buffer before each post, so calls must run one at a time.
 */
package service;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

public class XMPPReceiverServletTest {

    private static final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        port = LocalServer.start(0).getURI().getPort();
        // Redirecting after startup keeps startup output out of the buffer; autoflush puts each
        // printed line into it at once.
        System.setOut(new PrintStream(sent, true, "UTF-8"));
    }

    // Posts a chat message the way App Engine delivers one; returns the bodies that the app sent.
    private static List<String> chat(String from, String body) throws Exception {
        String form = "";
        for (String[] field : new String[][] {{"to", "app@localhost"}, {"from", from}, {"body", body}}) {
            form += "--b\r\nContent-Disposition: form-data; name=\"" + field[0]
                    + "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + field[1] + "\r\n";
        }
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + port
                + "/_ah/xmpp/message/chat/").openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
        // The buffer is cleared just before posting, and getResponseCode then waits for the
        // request to finish, so the buffer holds only this request's output.
        sent.reset();
        conn.getOutputStream().write((form + "--b--\r\n").getBytes("UTF-8"));
        assertEquals(200, conn.getResponseCode());

        List<String> bodies = new ArrayList<>();
        // The dot stops at a line end, so a line "Body: こんにちは" yields "こんにちは".
        Matcher m = Pattern.compile("Body:\\s+(.+)").matcher(sent.toString("UTF-8"));
        while (m.find()) {
            bodies.add(m.group(1));
        }
        return bodies;
    }

    @Test
    public void weatherQuestionsGetGreetingThenForecast() throws Exception {
        assertEquals(Arrays.asList("こんにちは", "雨がふるでしょう。"), chat("alice@example.com", "朝の天気は"));
        assertEquals(Arrays.asList("こんにちは", "曇のち晴れでしょう"), chat("alice@example.com", "昼の天気は"));
        assertEquals(Arrays.asList("こんにちは", "晴れで星空でしょう"), chat("alice@example.com", "夜の天気は"));
    }

    @Test
    public void otherTextGetsInvitationNamingSender() throws Exception {
        // A trailing space makes the same question get the invitation instead of a forecast.
        assertEquals(Arrays.asList("こんにちは", "こんにちは。<JID: alice@example.com>さん。ここでは、お天気を聞いてください。"),
                chat("alice@example.com", "朝の天気は "));
    }

    @Test
    public void unavailableSenderGetsNothing() throws Exception {
        assertEquals(Arrays.asList(), chat("zed@example.com", "朝の天気は"));
    }
}
