/*
 * Uploads a bitmap as a JPEG file to the server's background-image endpoint and reports the file
 * name the server stored it under. It can be started directly with execute(bitmap), or registered
 * as a BitmapLoader listener, in which case onImageDisplayed starts it once the image is ready.
 * doInBackground compresses the bitmap, sends a multipart POST through the shared
 * GalvitraHttpClient, reads the JSON reply and picks the name. onPostExecute passes that name, or
 * null on failure, to the weakly held delegate.
 */
package com.galvitra.app.network;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Process;
import android.util.Log;

import com.galvitra.app.AppSettings;
import com.galvitra.app.BitmapLoader;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;

public class SaveBackImg2dRequest extends AsyncTask<Bitmap, Void, String> implements BitmapLoader.BitmapLoaderListener {
    public interface SaveBackImg2dRequestCallbacks {
        void onSaveBackImg2dRequestPreExecute();
        void onSaveBackImg2dRequestPostExecute(String realImgName);
    }

    public WeakReference<SaveBackImg2dRequestCallbacks> mDelegate;

    private Boolean run;
    /**
     * Path or URI whose last segment becomes the uploaded file name; a null value makes the task
     * return null without sending anything.
     */
    private String  mFullPath;

    public SaveBackImg2dRequest(SaveBackImg2dRequestCallbacks delegate, String fullPath) {
        super();
        run = true;
        mDelegate = new WeakReference<SaveBackImg2dRequestCallbacks>(delegate);
        mFullPath = fullPath;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (mDelegate != null && mDelegate.get() != null) {
            mDelegate.get().onSaveBackImg2dRequestPreExecute();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        run = false;
    }

    @Override
    protected String doInBackground(Bitmap... values) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND + Process.THREAD_PRIORITY_MORE_FAVORABLE);

        if (run && mDelegate != null && mDelegate.get() != null && values != null) {
            Bitmap bmp = values[0];
            if (null == mFullPath) {
                return null;
            }

            if (bmp != null) {
                try {
                    String fileName = Uri.parse(mFullPath).getLastPathSegment();
                    // A ".jpg" suffix is appended when missing, so "/img/wall.png" is sent as
                    // "wall.png.jpg" while "/img/wall.jpg" stays "wall.jpg", matching the JPEG
                    // bytes produced below.
                    if (!fileName.endsWith(".jpg")) {
                        fileName += ".jpg";
                    }

                    HttpPost postRequest = new HttpPost(AppSettings.getURL("/json/img_upload.php?type=bg_full"));

                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // Quality 90 on the 0 to 100 scale; the whole compressed image is held in
                    // memory as one byte array.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                    byte[] body = bos.toByteArray();

                    ContentBody cbFile = new ByteArrayBody(body, fileName);

                    MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                    builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                    // The server reads the file from the "img_perso[]" form field;
                    // BROWSER_COMPATIBLE mode writes the part headers the way browser forms do.
                    builder.addPart("img_perso[]", cbFile);
                    HttpEntity reqEntity = builder.build();
                    postRequest.setEntity(reqEntity);

                    HttpResponse response = GalvitraHttpClient.getInstance().execute(postRequest);
                    // Only status 200 is parsed; any other status falls through to the null return
                    // at the end.
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        StringBuilder sb = new StringBuilder();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        Log.e("[TEST]", sb.toString());

                        // The collected text is re-read through Gson's streaming reader; readLine
                        // dropped the line breaks, which JSON does not need.
                        ByteArrayInputStream inStream = new ByteArrayInputStream(sb.toString().getBytes());
                        JsonReader jsonReader = new JsonReader(new InputStreamReader(inStream, "UTF-8"));

                        String storedFileName = null;
                        boolean success = false;
                                int duplicate = 0;

                                JsonToken nextToken = jsonReader.peek();
                                // A reply that is not a JSON object leaves success false, so the
                                // method returns null.
                                if (nextToken == JsonToken.BEGIN_OBJECT) {
                                    jsonReader.beginObject();
                                    while (jsonReader.hasNext()) {
                                        String element = jsonReader.nextName();
                                        if (element.equals("success")) {
                                            success = jsonReader.nextBoolean();
                                        }
                                        else if (element.equals("duplicate")) {
                                            duplicate = jsonReader.nextInt();
                                }
                                        else if (element.equals("file")) {
                                            storedFileName = jsonReader.nextString();
                                        }
                                        else {
                                            jsonReader.skipValue();
                                        }
                                    }
                                    jsonReader.endObject();
                                }
                                jsonReader.close();

                        // Example: {"success":true,"duplicate":1,"file":"wall_2.jpg"} returns
                        // "wall_2.jpg"; with duplicate 0, or an empty or absent file, it returns
                        // the locally built name instead.
                        if (success) {
                            if (duplicate == 1 && storedFileName != null && storedFileName.length() > 0) {
                                return storedFileName;
                            }
                            return fileName;
                        }
                    }
                }
                catch (IOException e) {
                    // nop
                }
            }
        }
        // Reached for a null bitmap, a non-200 status, success false, or a caught IOException,
        // which includes malformed JSON from Gson.
        return null;
    }

    @Override
    protected void onPostExecute(String realImgName) {
        super.onPostExecute(realImgName);

        if (run && mDelegate != null && mDelegate.get() != null && !this.isCancelled()) {
            // Unlike the retrieve task, a null name is passed on, so the delegate also hears about
            // a failed upload.
            mDelegate.get().onSaveBackImg2dRequestPostExecute(realImgName);
        }
    }

    // callback on BitmapLoader
    @Override
    public void onImageDisplayed(Bitmap bmp) {
        // Now, here we have the full image with bmp so we can send it
        this.execute(bmp);
    }
}
