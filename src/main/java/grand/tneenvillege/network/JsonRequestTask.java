/*
 * Runs one POST per task off the main thread. execute passes a JSON object to doInBackground,
 * which calls request with SERVICE_URL. The ServiceResponse then reaches onPostExecute on the main
 * thread, which calls whichever callback was given and opens NoConnection if the connection
 * failed. request can also be called directly, in which case it blocks the caller. The static
 * context and parseAsArray are shared by every task, so changing parseAsArray affects all requests
 * made afterwards.
 */
package grand.tneenvillege.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import grand.tneenvillege.AppHelper;
import grand.tneenvillege.NoConnection;

/**
 * Posts one JSON object to the backend's service URL and hands the answer to a callback on the
 * main thread. A failed connection gives the status "ConnectionError" with an empty body and opens
 * the NoConnection screen.
 */
public class JsonRequestTask extends AsyncTask<JSONObject, Integer, ServiceResponse> {

    private static final String CONNECTION_ERROR = "ConnectionError";
    private static final String SUCCESS = "success";

    public static String SERVICE_URL;
    // The screen that last set itself here; used to open NoConnection when a task has no context.
    public static Context context;
    // When false, the answer is also parsed into ServiceResponse.getJsonObject().
    public static boolean parseAsArray = true;

    static {
        // The URL is built once when the class loads, from AppHelper.baseUrl as it is at that
        // moment; a later change to baseUrl does not reach SERVICE_URL unless SERVICE_URL is
        // reassigned.
        SERVICE_URL = AppHelper.baseUrl + "web_service/go.php";
    }

    private Context taskContext;
    private ResponseCallback callback;
    private AsyncTaskCompleteListener completeListener;

    public interface ResponseCallback {
        void onResponse(ServiceResponse response);
    }

    public interface AsyncTaskCompleteListener {
        void onTaskComplete(ServiceResponse response);
    }

    /**
     * With no callback set, onPostExecute only handles the connection-error screen.
     */
    public JsonRequestTask() {
    }

    public JsonRequestTask(Context context, ResponseCallback callback) {
        this.taskContext = context;
        this.callback = callback;
    }

    public JsonRequestTask(Context context, AsyncTaskCompleteListener completeListener) {
        this.taskContext = context;
        this.completeListener = completeListener;
    }

    @Override
    protected ServiceResponse doInBackground(JSONObject... params) {
        // Only the first JSON object is sent, and any extra arguments are ignored.
        return request(SERVICE_URL, params[0]);
    }

    /**
     * Sends json as the body of a POST to url and waits for the answer. Runs on the calling
     * thread.
     */
    public ServiceResponse request(String url, JSONObject json) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            // The connection gets 15 seconds to open and 30 seconds per read. If either runs out,
            // an IOException is thrown and the result becomes ConnectionError.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(json.toString().getBytes("UTF-8"));
            out.close();

            int code = connection.getResponseCode();
            // Codes of 400 and above are read from the error stream, which may be null; the
            // empty-body fallback on the next line covers that case.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = in == null ? "" : readText(in).trim();
            // Only 2xx codes count as success. A 404, for example, gives the status "HttpError
            // 404" but still carries the body and does not open NoConnection.
            String status = code >= 200 && code < 300 ? SUCCESS : "HttpError " + code;

            JSONObject object = null;
            // A body that is not a JSON object, such as an array or an HTML page, leaves object
            // null instead of failing the request.
            if (!parseAsArray) {
                try {
                    object = new JSONObject(body);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return new ServiceResponse(status, body, object);
        } catch (IOException e) {
            e.printStackTrace();
            return new ServiceResponse(CONNECTION_ERROR, "", null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int count;
        while ((count = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, count);
        }
        in.close();
        // The bytes are decoded as UTF-8, matching the charset declared on the request.
        return buffer.toString("UTF-8");
    }

    @Override
    protected void onPostExecute(ServiceResponse response) {
        // Each constructor sets at most one of the two callbacks, so at most one fires, and it
        // runs before any NoConnection screen opens.
        if (callback != null) {
            callback.onResponse(response);
        }
        if (completeListener != null) {
            completeListener.onTaskComplete(response);
        }
        if (CONNECTION_ERROR.equals(response.getStatus())) {
            // The task's own context is preferred, and the static one is used when it is absent. A
            // context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK before it can start an
            // activity.
            Context screen = taskContext != null ? taskContext : context;
            if (screen != null) {
                Intent intent = new Intent(screen, NoConnection.class);
                if (!(screen instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                screen.startActivity(intent);
            }
        }
    }
}
