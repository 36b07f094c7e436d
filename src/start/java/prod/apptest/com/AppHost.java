/*
 * main hands the single test, run, to JUnitCore so the Robolectric runner can build the Android
 * environment, and turns the outcome into the exit status. run starts the page server through
 * serve, launches the activity, then loops. Each pass drains the main looper, and when the
 * WebView's last loaded URL is new it passes that URL once to actAsWebView, which plays the page
 * callbacks on the app's client. The loop ends when a pass finds no new URL and the worker
 * executor had finished every task it was given, or after sixty seconds. The report is printed
 * next, and the server is stopped last, but only if serve started it.
 */
package prod.apptest.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppUtils;
import unnamed.BaseActivity;
import unnamed.SpeedTestRunner;

/**
 * The start: serves stubs/site on the merchant_url of the manifest (unless something already
 * answers there), creates the manifest's Application and its launcher activity in Robolectric, runs
 * until the speed test has finished, and prints the app's log and what the screen shows. Robolectric's WebView loads
 * nothing, so this host does the WebView's part: it fetches each page the app asks for and tells the
 * app's WebViewClient that the page finished or failed. Run it with `mvn -q test-compile exec:exec`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    public static void main(String[] args) {
        // Running through JUnitCore instead of calling run directly lets RobolectricTestRunner set
        // up the Application and main looper that run casts and drives.
        Result result = new JUnitCore().run(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit code 0 only when the test passed, so a shell or build step can tell a failed start;
        // failure traces have already gone to stderr.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The cast holds only when the manifest names AppTestApp as its Application; otherwise it
        // throws ClassCastException before anything is served.
        AppTestApp app = (AppTestApp) RuntimeEnvironment.getApplication();
        // serve gives null when the port is taken; run keeps that null so it never stops a server
        // it did not start.
        HttpServer server = serve(Uri.parse(AppTestApp.Companion.getMerchantUrl()), new File("stubs/site"));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class comes from the launch intent's component, so the host follows
        // whichever activity the manifest marks as launcher; asSubclass throws at once if that
        // class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives create, start, postCreate, resume and visible; the cast to BaseActivity is
        // what gives access to getWebView.
        BaseActivity activity = (BaseActivity) Robolectric.buildActivity(launcher, launch).setup().get();

        // The cast needs the executor behind getWorkerExecutor to be a ThreadPoolExecutor, whose
        // task counts tell whether all queued work has run.
        ThreadPoolExecutor worker = (ThreadPoolExecutor) SpeedTestRunner.Companion.getWorkerExecutor();
        String handled = null;
        // Hard cap of 60,000 ms; on timeout the loop simply ends and the report prints whatever
        // state was reached, without failing the test.
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline) {
            // Sampled before the looper runs, so the break below acts on the state at the start of
            // this pass; both counts are approximate snapshots, and a worker that never got a task
            // gives 0 == 0, which counts as done.
            boolean speedTestDone = worker.getCompletedTaskCount() == worker.getTaskCount();
            // Runs every due main-looper message, which is where the app's posted UI work,
            // including its loadUrl calls, gets to run.
            shadowOf(Looper.getMainLooper()).idle();
            String url = shadowOf(activity.getWebView()).getLastLoadedUrl();
            // Comparing with the last handled URL means each distinct URL is fetched once; the
            // same URL loaded twice in a row is handled only once.
            if (url != null && !url.equals(handled)) {
                handled = url;
                actAsWebView(activity.getWebView(), url);
            } else if (speedTestDone) {
                // Quitting needs both conditions: this pass found no new URL, and the worker had
                // no outstanding tasks when the pass began.
                break;
            } else {
                // The 50 ms pause lets worker threads progress without this loop spinning, and it
                // bounds how late a change is noticed.
                Thread.sleep(50);
            }
        }

        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only these four tags are printed, matched exactly, case included.
            if (Set.of("AppTest", "Tracker", "OpenInstall", "Athena").contains(item.tag)) {
                System.out.println("Log " + item.tag + ": " + item.msg);
            }
        }
        System.out.println("User agent: " + AppUtils.INSTANCE.getUserAgent());
        System.out.println("WebView: " + shadowOf(activity.getWebView()).getLastLoadedUrl());
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // getLatestAlertDialog gives null when no dialog was ever created; a dialog that was
        // already dismissed is skipped by isShowing.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
        }
        if (server != null) {
            server.stop(0);
        }
    }

    /** Fetches the page and reports it to the app's WebViewClient, as a WebView would. */
    @SuppressWarnings("deprecation")
    private static void actAsWebView(WebView webView, String url) {
        // The client the app registered with setWebViewClient, as the shadow holds it, since no
        // browser engine will ever call it.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url, null);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // getResponseCode sends the request and reads only the status line and headers; the
            // body is never read, because the client only needs the outcome.
            int code = connection.getResponseCode();
            connection.disconnect();
            // For example, a 404 gives the description "HTTP 404"; statuses below 400, including
            // redirects that HttpURLConnection does not follow itself, raise no error.
            if (code >= 400) {
                client.onReceivedError(webView, WebViewClient.ERROR_FILE_NOT_FOUND, "HTTP " + code, url);
            }
        } catch (IOException e) {
            // Refused connections, unknown hosts and timeouts all arrive here as ERROR_CONNECT,
            // with the exception's text as the description.
            client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, e.toString(), url);
        }
        // Reached in every case, so the client always sees started, then an optional error, then
        // finished, in that order and on the calling thread.
        client.onPageFinished(webView, url);
    }

    /** Serves the folder on the line's host and port, or returns null when that port is taken. */
    private static HttpServer serve(Uri line, File root) throws IOException {
        HttpServer server;
        try {
            // Binds the exact host and port of the URL, so the requests the app sends to
            // merchant_url land here; a backlog of 0 means the system default.
            server = HttpServer.create(new InetSocketAddress(line.getHost(), line.getPort()), 0);
        } catch (BindException e) {
            System.out.println("Something already listens on " + line + ": the start uses it.");
            return null;
        }
        server.createContext("/", exchange -> {
            // The request path is resolved under root, so /m/index.html maps to
            // stubs/site/m/index.html; the query string is not part of getPath and is ignored.
            File file = new File(root, exchange.getRequestURI().getPath());
            // Directories and missing files both give a 404 with the body "not found".
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : "not found".getBytes();
            // The length is sent up front, so the body written next must have exactly that many
            // bytes; an empty file gives 0, which HttpServer treats as chunked, still ended by
            // close.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // With no executor set, the handler runs on the server's own dispatch thread, separate
        // from the thread that runs the loop in run.
        server.start();
        return server;
    }
}
