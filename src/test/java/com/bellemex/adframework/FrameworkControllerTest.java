/*
 * Tests FrameworkController's JSON-RPC bridge by posting JSON messages into the page's "sdk"
 * JavaScript interface, as the page does, and reading replies back from the wisp.rpc.message
 * scripts evaluated in the controller WebView. Setup resets the singleton, initializes it with a
 * fresh activity, reaches its WebView by reflection, finishes the page load and completes the
 * handshake. call sends a request with an id and waits for the matching reply; event sends the
 * same message shape without an id. Remote objects are created with "Class~", which returns an id;
 * properties are set with "Class:!" events, and methods are called as "Class:method" with the
 * instance id first.
 */
package com.bellemex.adframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;

import com.bellemex.adframework.ui.WisperRootView;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The controller page's RPC calls, sent as the page sends them (sdk.message) to the
 * FrameworkController that the SDK sets up, and read back from what is evaluated in the page.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameworkControllerTest {
    /**
     * The group captures the quoted argument; DOTALL lets payloads with newlines still match, and
     * matches() requires the whole script to be this single call.
     */
    private static final Pattern RPC_CALL = Pattern.compile("wisp\\.rpc\\.message\\('(.*)'\\)", Pattern.DOTALL);
    /**
     * Every message sent to the page in this test, in arrival order; call searches the whole list
     * for its reply id.
     */
    private final List<JSONObject> toPage = new ArrayList<>();
    private Activity activity;
    private WebView page;
    private JSExecutor sdk;
    /**
     * Compared by reference in receive, so the same String returned again after a task that
     * evaluated nothing is not parsed twice.
     */
    private String lastScript;
    private int lastId;

    @Before
    public void startControllerPage() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Clearing the singleton makes sharedInstance build a new controller bound to this test's
        // activity instead of an earlier test's.
        FrameworkController.instance = null;
        FrameworkController.sharedInstance().initialize(activity);
        // The controller's jsExecutor field and that object's webView field are read by reflection
        // to reach the controller page.
        page = ReflectionHelpers.getField(ReflectionHelpers.getField(FrameworkController.sharedInstance(), "jsExecutor"), "webView");
        // Robolectric's WebView does not finish loading on its own, so the finish callback is
        // fired with the last loaded URL.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        // The object registered as "sdk" is the JSExecutor, and calling its message method is how
        // page traffic enters the controller.
        sdk = (JSExecutor) shadowOf(page).getJavascriptInterface("sdk");
        // The handshake is the first call and takes id "r1"; its empty result and a single message
        // in toPage mean nothing else reached the page before it.
        assertEquals("", call(".handshake").getString("result"));
        assertEquals(1, toPage.size());
    }

    @Test
    public void systemProperties() throws Exception {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        JSONObject screen = call("wisp.device.system.properties.screenSize").getJSONObject("result");
        assertEquals(size.x, screen.getInt("width"));
        assertEquals(size.y, screen.getInt("height"));
        assertEquals(Build.MANUFACTURER, call("wisp.device.system.properties.manufacturer").getString("result"));
        // The idfa only has to be non-empty.
        assertFalse(call("wisp.device.system.properties.idfa").getString("result").isEmpty());
    }

    @Test
    public void networkProperties() throws Exception {
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        // "24001" splits into the first three digits as the mcc, "240", and the rest as the mnc,
        // "01".
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("24001");
        assertEquals("wifi", call("wisp.device.network.properties.connectionType").getString("result"));
        assertEquals("240", call("wisp.device.network.properties.mcc").getString("result"));
        assertEquals("01", call("wisp.device.network.properties.mnc").getString("result"));
    }

    @Test
    public void locationProvider() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.33);
        fix.setLongitude(18.07);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        JSONObject location = call("wisp.device.locationProvider.location").getJSONObject("result");
        assertEquals(59.33, location.getDouble("latitude"), 1e-9);
        assertEquals(18.07, location.getDouble("longitude"), 1e-9);
    }

    @Test
    public void application() throws Exception {
        assertEquals(activity.getString(com.ralnovio.battleshipsworld.R.string.app_name),
                call("wisp.application.appName").getString("result"));
        // Creates a wisp.application instance and sets its statusBar to false; the decor view is
        // then expected to carry the fullscreen flag.
        event("wisp.application:!", create("wisp.application"), "statusBar", false);
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, activity.getWindow().getDecorView().getSystemUiVisibility());
    }

    @Test
    public void logger() throws Exception {
        // Logger.log replies with a null result, and the text appears at the end of a log line
        // under the SDK's tag.
        assertTrue(call("Logger.log", "page says hi").isNull("result"));
        assertTrue(ShadowLog.getLogsForTag("BELLEMEX SDK").stream().anyMatch(log -> log.msg.endsWith("page says hi")));
    }

    @Test
    public void viewsTakeFrameAndChildren() throws Exception {
        String parent = create("wisp.ui.View");
        String child = create("wisp.ui.View");
        // A frame of x 5 and width 30 is expected to become a translationX of 5 and a layout width
        // of 30 on the native view.
        event("wisp.ui.View:!", child, "frame", new JSONObject("{x:5, y:6, width:30, height:40}"));
        event("wisp.ui.View:!", parent, "children", new JSONArray().put(child));
        View childView = ((WisperRootView) instance(child)).getView();
        assertSame(((WisperRootView) instance(parent)).getView(), childView.getParent());
        assertEquals(30, childView.getLayoutParams().width);
        assertEquals(5f, childView.getTranslationX(), 0f);
        // Adding the child makes the controller tell the page, as an event on the child, that its
        // "parent" property is the parent's id.
        assertEquals(Arrays.asList(child, "parent", parent), params(toPage.get(toPage.size() - 1), "wisp.ui.View:!"));

        // the ad web view's clean-up destructs the views, and the child leaves its parent
        FrameworkController.sharedInstance().getRemoteObjectController().flushInstances();
        // After the flush, the child view is detached from its parent.
        assertNull(childView.getParent());
    }

    @Test
    public void webViewLoadsEvaluatesAndPassesScriptMessages() throws Exception {
        String web = create("wisp.ui.WebView");
        // Events are enabled before the page loads, and the test expects a scriptMessage event
        // from the inner page.
        event("wisp.ui.WebView:!", web, "eventsEnabled", true);
        event("wisp.ui.WebView:!", web, "url", "https://ad.example/page.html");
        WebView view = (WebView) ((WisperRootView) instance(web)).getView();
        assertEquals("https://ad.example/page.html", shadowOf(view).getLastLoadedUrl());
        call("wisp.ui.WebView:evaluate", web, "document.title");
        // Evaluating shows up as a loadUrl of a javascript: URL built from the script text.
        assertEquals("javascript:document.title", shadowOf(view).getLastLoadedUrl());
        sendFromInnerPage(view, "hello");
        assertEquals(Arrays.asList(web, "scriptMessage", "hello"), params(toPage.get(toPage.size() - 1), "wisp.ui.WebView:!"));
    }

    @Test
    public void channelAndGatewayJoinAWebViewToThePage() throws Exception {
        String web = create("wisp.ui.WebView");
        String channel = create("wisper.WebViewChannel");
        call("wisper.WebViewChannel:setWebView", channel, web);
        String gateway = create("wisper.RemoteGateway");
        event("wisper.RemoteGateway:!", gateway, "channel", channel);
        WebView view = (WebView) ((WisperRootView) instance(web)).getView();
        // A message from the inner page reaches the controller page unchanged, as a "message"
        // event from the gateway joined to that web view's channel.
        sendFromInnerPage(view, "{\"method\":\"ad.ping\",\"id\":\"a1\"}");
        assertEquals(Arrays.asList(gateway, "message", "{\"method\":\"ad.ping\",\"id\":\"a1\"}"),
                params(toPage.get(toPage.size() - 1), "wisper.RemoteGateway:!"));
        String answer = "{\"id\":\"a1\",\"result\":\"pong\"}";
        call("wisper.RemoteGateway:sendMessage", gateway, answer);
        // The answer is escaped for a JavaScript string and loaded into the inner view wrapped in
        // a wisp.rpc.message call.
        assertTrue(shadowOf(view).getLastLoadedUrl().endsWith(
                "wisp.rpc.message('" + StringEscapeUtils.escapeJavaScript(answer) + "')"));
    }

    @Test
    public void httpRequest() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/echo", exchange -> {
            InputStream in = exchange.getRequestBody();
            // The "\A" delimiter makes Scanner return the whole body as one token.
            String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            // The echo is method, X-Test header and body joined by spaces, so this request should
            // answer "POST 7 ping".
            byte[] reply = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Test")
                    + " " + body).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        try {
            String request = create("wisp.network.HTTPRequest");
            event("wisp.network.HTTPRequest:!", request, "url", "http://127.0.0.1:" + server.getAddress().getPort() + "/echo");
            event("wisp.network.HTTPRequest:!", request, "method", "POST");
            event("wisp.network.HTTPRequest:!", request, "headers", new JSONObject().put("X-Test", "7"));
            event("wisp.network.HTTPRequest:!", request, "payload", "ping");
            JSONObject result = call("wisp.network.HTTPRequest:perform", request).getJSONObject("result");
            assertEquals(200, result.getInt("statusCode"));
            assertEquals("POST 7 ping", result.getString("payload"));
        } finally {
            // Stopped in finally so the server shuts down even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void badRequestsGetErrorMessages() throws Exception {
        // These are standard JSON-RPC codes: -32601 for an unknown method, -32602 for bad
        // parameters, and later -32700 for unparseable JSON.
        assertError(call("wisp.device.unknown.screenSize"), "RPC", -32601);
        assertError(call("wisp.device.system.properties.unknown"), "RPC", -32601);
        assertError(call("Logger.log", 42), "RPC", -32602);
        assertError(call("wisp.ui.View:getAbsolutePosition", "404"), "RPC", -32602);
        // A request that its class answers with an error: no URL was set.
        assertError(call("wisp.network.HTTPRequest:perform", create("wisp.network.HTTPRequest")), "NATIVE", 0);
        // Truncated JSON cannot be parsed, so its error reply carries a null id and is read
        // straight from toPage rather than through call.
        sdk.message("{\"method\": ");
        receive();
        assertTrue(toPage.get(toPage.size() - 1).isNull("id"));
        assertError(toPage.get(toPage.size() - 1), "RPC", -32700);
    }

    private void assertError(JSONObject reply, String domain, int code) throws Exception {
        assertEquals(domain, reply.getJSONObject("error").getString("domain"));
        assertEquals(code, reply.getJSONObject("error").getInt("code"));
    }

    private Object instance(String id) {
        return FrameworkController.sharedInstance().getRemoteObjectController().getWisperClassInstance(id).getInstance();
    }

    private String create(String mapName) throws Exception {
        // The "~" suffix is the constructor call, and its result object holds the new instance id.
        return call(mapName + "~").getJSONObject("result").getString("id");
    }

    /** A script in a page-made web view calls native.message(text). */
    private void sendFromInnerPage(WebView view, String text) throws Exception {
        // The inner view's "native" interface is called by reflection with a String argument, as a
        // script in that page would call it.
        ReflectionHelpers.callInstanceMethod(shadowOf(view).getJavascriptInterface("native"), "message",
                ReflectionHelpers.ClassParameter.from(String.class, text));
        receive();
    }

    private void event(String method, Object... params) throws Exception {
        // No id is set, so this is a notification and the helper only drains the looper instead of
        // waiting for a reply.
        sdk.message(new JSONObject().put("method", method).put("params", new JSONArray(Arrays.asList(params))).toString());
        receive();
    }

    /** Sends a request from the page and waits up to 10 s for the reply to reach the page. */
    private JSONObject call(String method, Object... params) throws Exception {
        // Ids run r1, r2 and so on, in call order, within one test instance.
        String id = "r" + (++lastId);
        sdk.message(new JSONObject().put("method", method).put("params", new JSONArray(Arrays.asList(params)))
                .put("id", id).toString());
        // Each pass drains the looper, scans the replies, then sleeps 10 ms, until the 10000 ms
        // deadline passes.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            receive();
            for (JSONObject message : toPage) {
                if (id.equals(message.optString("id"))) {
                    return message;
                }
            }
        }
        throw new AssertionError("No reply to " + method);
    }

    /** Runs the main looper task by task, collecting every wisp.rpc.message call evaluated in the page. */
    private void receive() throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Tasks run one at a time so each evaluated script is read before a later task replaces
        // the last evaluated one.
        while (!looper.isIdle()) {
            looper.runOneTask();
            String script = shadowOf(page).getLastEvaluatedJavascript();
            if (script != null && script != lastScript) {
                lastScript = script;
                Matcher call = RPC_CALL.matcher(script);
                if (call.matches()) {
                    // The captured text is unescaped as a JavaScript string literal before being
                    // parsed as JSON.
                    toPage.add(new JSONObject(StringEscapeUtils.unescapeJavaScript(call.group(1))));
                }
            }
        }
    }

    /**
     * Checks the message's method, then returns its params as a list so it can be compared with
     * Arrays.asList.
     */
    private static List<Object> params(JSONObject message, String method) throws Exception {
        assertEquals(method, message.getString("method"));
        JSONArray params = message.getJSONArray("params");
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < params.length(); i++) {
            values.add(params.get(i));
        }
        return values;
    }
}
