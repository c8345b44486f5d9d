/*
 * Handles the reply to a firmware check. The JSON body's url, when present, is fetched with a
 * blocking call on a new OkHttpClient and saved to the given file, and success or any failure goes
 * to the ProgressListener.
 */
package app.ntrip;

import com.lanlanix.device.listener.ProgressListener;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FirmwareCheckCallback implements Callback {
    private final ProgressListener listener;
    private final File file;

    public FirmwareCheckCallback(ProgressListener listener, File file) {
        this.listener = listener;
        this.file = file;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        listener.onError(e);
    }

    @Override
    public void onResponse(Call call, Response response) {
        // The reply is closed even when parsing or the download throws, and JSON, HTTP and IO
        // errors all reach onError here.
        try (Response answer = response) {
            String url = new JSONObject(answer.body().string()).optString("url");
            // A reply without a url ends here, with neither onProgress nor onError called.
            if (!url.isEmpty()) {
                download(url);
            }
        } catch (Exception e) {
            listener.onError(e);
        }
    }

    private void download(String url) throws IOException {
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            // A status outside 2xx, say 404, becomes IOException "HTTP 404" before the file is
            // touched.
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            // REPLACE_EXISTING overwrites any earlier file. Progress is reported once, as 100,
            // after the whole body is copied.
            Files.copy(response.body().byteStream(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            listener.onProgress(100);
        }
    }
}
