/*
 * Tests HttpHelper's retry and failure handling against local HTTP servers. One server answers
 * every request with an empty body, which shows how often an empty answer is retried and when
 * session fields are added. A stopped server shows the error code and the empty list returned for
 * a refused connection.
 */
package apps.cylario.fileboost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.simple.JSONObject;
import org.junit.Test;

public class HttpHelperTest extends AppTest {

	@Test
	public void emptyAnswerIsRetriedAndUserDataAddedOnceLoggedIn() throws Exception {
		List<String> queries = new CopyOnWriteArrayList<>();
		// Port 0 lets the system pick a free port; the handler records each query string and
		// replies 200 with no body (length -1).
		HttpServer mute = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mute.createContext("/", ex -> {
			queries.add(ex.getRequestURI().getQuery());
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		mute.start();
		HttpHelper.URL = "http://127.0.0.1:" + mute.getAddress().getPort() + "/";
		try {
			assertEquals("", app.httpHelper.httpQuery("x.php", "a=1", "", 1));
			// That single call reached the server three times, and before logIn no user field was
			// sent.
			assertEquals(3, queries.size());
			assertFalse(queries.get(0).contains("user="));
			JSONObject alice = logIn("alice");
			assertTrue(app.httpHelper.request("x.php", "a=1").isEmpty());
			// Once logged in, request appends user, uid and version after the caller's query, in
			// that order.
			assertTrue(queries.get(3).startsWith("a=1&user=" + alice.get("id") + "&uid=" + alice.get("uid") + "&version="));
		} finally {
			mute.stop(0);
		}
	}

	@Test
	public void refusedConnectionGivesTheTimeoutCode() {
		server.stop();
		// With the server stopped the connection is refused; request reports it as result "13",
		// and requestArray as an empty list.
		assertEquals("13", app.httpHelper.request("get_user_data.php", "").get("result"));
		assertTrue(app.httpHelper.requestArray("get_friends.php", "").isEmpty());
	}
}
