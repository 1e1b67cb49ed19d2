/*
 * Lets the user pick a day, asks the server to build a camera video for one peripheral and that
 * day, polls until the video is ready, then downloads it into the public Downloads folder and
 * plays it in place. A click passes the storage permission check and reaches generateVideo, which
 * runs StartRequest. Its reply starts a chain of PollRequest tasks, each polling once and starting
 * the next. The POLL_DONE status makes startTask run DownloadRequest, whose result reaches
 * launchVideoView. The static generationStarted flag keeps one generation at a time and is cleared
 * on failure or in onStop, which also cancels the download.
 */
package com.galvitra.app;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.DatePicker;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.galvitra.app.dialogs.DateDialog;
import com.galvitra.app.network.GalvitraHttpClient;
import com.galvitra.app.network.OutputStreamProgress;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;

public class VideoFragment extends BaseFragment {

    /**
     * Request code matched in onRequestPermissionsResult to tell this storage request apart from
     * any other.
     */
    private final static int REQUEST_WRITE_STORAGE_REQUEST_CODE = 100;
    private PollRequest pollRequest = null;
    private int periphId;
    private TextView videoText;
    private ProgressBar progress;
    private WeakReference<DownloadRequest> downloadRequest;
    /**
     * Static, so shared by every instance of this fragment: set by generateVideo, cleared when the
     * start or a poll fails and in onStop. The poll chain and the download step stop once it is
     * false.
     */
    private static boolean generationStarted = false;
    /**
     * Poll status_id that means the video is ready; with it the poll's msg is taken as the video
     * file name.
     */
    private static final int POLL_DONE = 5;
    /**
     * Rebuilt in each onCreate for the app locale; being static, the pattern and locale of the
     * last created instance apply to all.
     */
    private static SimpleDateFormat dateFormat;
    /**
     * Selected day in Calendar terms, so month is zero-based (0 for January); starts at today.
     */
    private int year, month, day;
    /**
     * Set by launchVideoView so that a rebuilt view replays the same video in onViewCreated.
     */
    private Uri videoUri = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getArguments();
        if (extras != null) {
            // Missing arguments or a missing key leave periphId at 0, which still goes into the
            // request URLs.
            periphId = extras.getInt("periphId", 0);
        } else {
            periphId = 0;
        }

        final Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);

        // French and Spanish settings get their own locale; any other value falls back to US
        // English for day and month names.
        Locale locale;
        if ("fr".equals(AppSettings.getLocale()))
            locale = Locale.FRANCE;
        else if ("es".equals(AppSettings.getLocale()))
            locale = new Locale("es", "ES");
        else
            locale = Locale.US;

        dateFormat = new SimpleDateFormat("EEEE d MMMM yyyy", locale);

        // If this instance already holds a live download task, point the task back at it so its
        // progress and result reach this fragment.
        if (downloadRequest != null && downloadRequest.get() != null)
            downloadRequest.get().mFragment = new WeakReference<VideoFragment>(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.video, container, false);
        progress = (ProgressBar) view.findViewById(R.id.progress);

        // The previous view's videoText, if any, has its text carried into the new view so server
        // messages survive a view rebuild.
        CharSequence text = null;

        if (videoText != null) {
            text = videoText.getText();
        }

        videoText = (TextView) view.findViewById(R.id.videotext);
        // Lets long server messages scroll inside the TextView.
        videoText.setMovementMethod(new ScrollingMovementMethod());

        if (text != null) {
            videoText.setText(text);
        }

        progress.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar));

        String periphName = getArguments().getString("periphName");

        if (periphName != null) {
            TextView tv = (TextView) view.findViewById(R.id.videotitle);
            tv.setText(periphName);
        }

        view.findViewById(R.id.buttondate).setOnClickListener(changeDateListener);
        view.findViewById(R.id.buttongo).setOnClickListener(generationPressed);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // refreshDate and launchVideoView find their views through getView(), which only returns
        // the view once onCreateView has returned, so they run here.
        refreshDate();
        if (videoUri != null)
            launchVideoView(videoUri);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Polling resumes only when a generation was started, no poll is still running and no
        // download has begun yet. A non-null downloadRequest means the poll already reached POLL_DONE.
        if (!generationStarted || downloadRequest != null
                || (pollRequest != null && pollRequest.getStatus() != AsyncTask.Status.FINISHED))
            return;

        pollRequest = new PollRequest();
        pollRequest.execute("/new/camera_video_poll.php?controller_module_id=" + periphId);

        progress.setVisibility(View.VISIBLE);
        progress.setIndeterminate(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing the flag makes a running poll chain stop at its next onPostExecute and keeps
        // its POLL_DONE update from starting a download; stopTask cancels a download already
        // running.
        generationStarted = false;
        stopTask();
    }

    @Override
    public void onDestroy() {
        // cancel(true) also interrupts a poll asleep in doInBackground. Clearing the task's
        // fragment reference makes its progress and result callbacks return early.
        if (pollRequest != null)
            pollRequest.cancel(true);
        if (downloadRequest != null && downloadRequest.get() != null)
            downloadRequest.get().mFragment = null;

        super.onDestroy();
    }

    /**
     * The task holds only a weak reference to this fragment and the fragment only a weak one to
     * the task. A non-null downloadRequest is what onResume and PollRequest take as a sign that
     * the download has begun.
     */
    private void startTask(String photoPath, String fileName) {
        DownloadRequest dr = new DownloadRequest(this);
        dr.execute(photoPath, fileName);
        downloadRequest = new WeakReference<DownloadRequest>(dr);
    }

    private void stopTask() {
        // Cancelling with interrupt makes DownloadRequest leave its copy loop and delete the
        // partial file.
        if (downloadRequest != null && downloadRequest.get() != null)
            downloadRequest.get().cancel(true);
    }

    private View.OnClickListener changeDateListener = new View.OnClickListener() {
        public void onClick(View view) {
            // The current selection is passed in as the dialog's initial date; the chosen date
            // comes back through datePickerListener.
            DateDialog newFragment = new DateDialog();
            Bundle args = new Bundle();
            args.putInt("year", year);
            args.putInt("month", month);
            args.putInt("day", day);
            newFragment.setArguments(args);
            newFragment.setDateDialogListener(datePickerListener);
            newFragment.show(getChildFragmentManager(), "dateDialog");
        }
    };

    private DatePickerDialog.OnDateSetListener datePickerListener
            = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Qualified names are needed because the parameters shadow the fields.
            VideoFragment.this.year = year;
            VideoFragment.this.month = month;
            VideoFragment.this.day = day;
            refreshDate();
        }
    };

    private void refreshDate() {
        Calendar c = Calendar.getInstance();

        // Only the date part is set; the time of day stays at now, which the pattern does not
        // show.
        c.set(year, month, day);

        // The pattern gives the full weekday name, the day number without padding, the full month
        // name and the four-digit year in the chosen locale.
        String dateText = dateFormat.format(c.getTime());

        if (dateText != null) {
            TextView tv = (TextView) getView().findViewById(R.id.videosubtitle);
            tv.setText(dateText);
        }
    }

    private View.OnClickListener generationPressed = new View.OnClickListener() {
        public void onClick(View view) {

            // Without storage permission the click only asks for it; generateVideo then runs from
            // onRequestPermissionsResult once it is granted.
            if (!hasWritePermissions()) {
                requestAppPermissions();
            } else {
                generateVideo();
            }

        }
    };

    private void generateVideo() {
        // Ignored while a generation is running, so repeated clicks start only one StartRequest.
        if (generationStarted)
            return;

        generationStarted = true;

        // Builds yyyyMMdd with zero padding, shifting the zero-based month by one; for example
        // month 0 and day 5 give "01" and "05".
        String date = String.format("%04d", year) + String.format("%02d", (month + 1)) + String.format("%02d", day);

        StartRequest sr = new StartRequest();
        sr.execute("/new/camera_video_generate.php?controller_module_id=" + periphId
                + "&date=" + date);

        progress.setVisibility(View.VISIBLE);
        progress.setIndeterminate(true);
    }

    private void requestAppPermissions() {

        // Below API 21 no runtime request is made, so a click without the permission does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        if (hasWritePermissions()) {
            return;
        }

        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE_REQUEST_CODE);
    }

    private boolean hasWritePermissions() {
        int writeStorage = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writeStorage == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_WRITE_STORAGE_REQUEST_CODE) {
            // Only the first result is checked for a grant; a denial shows the explanation toast.
            // An empty grantResults, as when the request is interrupted, does nothing and leaves
            // the button to be pressed again.
            for (int grantResult : grantResults) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    generateVideo();
                    return;
                } else if (grantResult == PackageManager.PERMISSION_DENIED) {
                    // show message that will explain feature why we need it
                    Toast.makeText(getActivity(), getString(R.string.write_storage_permission), Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }
    }

    /**
     * Sends the generation request once and returns the reply's status_id as text plus msg, or
     * null when the network is marked unreachable, the request fails or the reply cannot be read.
     */
    private class StartRequest extends AsyncTask<String, Void, String[]> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String[] doInBackground(String... params) {
            // Just an early exit to free some ressources
            if (getActivity() != null && !((MainActivity) getActivity()).isNetworkReachable) {
                return null;
            }

            String url = params[0];
            HttpGet httpGet = new HttpGet(AppSettings.getURL(url));
            ResponseHandler<String> responseHandler = new BasicResponseHandler();

            try {
                // BasicResponseHandler returns the body of a 2xx answer and throws an IOException
                // subtype for other statuses, which lands in the catch below.
                String response = GalvitraHttpClient.getInstance().execute(httpGet, responseHandler);

                InputStream is = new ByteArrayInputStream(response.getBytes());

                JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));

                String msg = null, status = null;

                // The reply must be one JSON object; only status_id, an integer, and msg are read,
                // in any order, and other keys are skipped.
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (name.equals("status_id")) {
                        status = Integer.toString(reader.nextInt());
                    } else if (name.equals("msg")) {
                        msg = reader.nextString();
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
                reader.close();

                return new String[]{status, msg};

            } catch (IOException e) {
                Log.e("[ZwaveAdd-IOException]", e.getLocalizedMessage(), e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);

            // Both status_id and msg must be present in the reply, or no poll is started and the
            // generation can be asked again.
            if (result == null || result[0] == null || result[1] == null) {
                generationStarted = false;
                progress.setVisibility(View.GONE);
                return;
            }

            // An empty msg keeps whatever text is already shown.
            if (result[1].length() > 0) {
                videoText.setText(result[1]);
            }

            // Any status is accepted here; the poll chain decides what happens next.
            pollRequest = new PollRequest();
            pollRequest.execute("/new/camera_video_poll.php?controller_module_id=" + periphId);
        }
    }

    /**
     * Carries one poll's status and message from the background thread to onProgressUpdate.
     */
    private static class PollProgress {
        private int progressValue;
        private String progressString;

        PollProgress(int v, String s) {
            this.progressValue = v;
            this.progressString = s;
        }

        int getValue() {
            return this.progressValue;
        }

        String getString() {
            return this.progressString;
        }
    }

    /**
     * Polls generation status once per task. If the status is not POLL_DONE, it sleeps SLEEP_TIME
     * and then chains a new task from onPostExecute. A failed request returns false, which ends
     * the chain and the generation.
     */
    private class PollRequest extends AsyncTask<String, PollProgress, Boolean> {

        private static final int SLEEP_TIME = 1500; // Milliseconds

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onProgressUpdate(PollProgress... progress) {
            super.onProgressUpdate(progress);

            // doInBackground publishes at most one PollProgress per task.
            PollProgress p = progress[0];

            if (p == null)
                return;

            int progressValue = p.getValue();
            String message = p.getString();

            // Progress messages are shown as HTML; the POLL_DONE message is a file name and is not
            // shown.
            if (message != null && message.length() > 0 && progressValue != POLL_DONE) {
                Spanned html = Html.fromHtml(message);
                videoText.setText(html);
            }

            // On POLL_DONE the msg names the file both in the camera path and in Downloads: with
            // periphId 12 and msg "clip.mp4" the request path is "/12/video/clip.mp4" and the file
            // is saved as "clip.mp4". The bar turns determinate so DownloadRequest can fill it.
            if (generationStarted && progressValue == POLL_DONE) {
                VideoFragment.this.progress.setIndeterminate(false);
                videoText.setText(R.string.video_download);
                startTask("/" + periphId + "/video/" + message, message);
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean cont = false;

            // Returning false here ends the chain just as a failed request does.
            if (getActivity() != null && !((MainActivity) getActivity()).isNetworkReachable) {
                return cont;
            }

            int progressValue = 0;
            String message = null;
            String url = params[0];
            HttpGet httpGet = new HttpGet(AppSettings.getURL(url));
            ResponseHandler<String> responseHandler = new BasicResponseHandler();

            try {
                String response = GalvitraHttpClient.getInstance().execute(httpGet, responseHandler);

                InputStream is = new ByteArrayInputStream(response.getBytes());

                JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));

                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (name.equals("status_id")) {
                        progressValue = reader.nextInt();
                    } else if (name.equals("msg")) {
                        message = reader.nextString();
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
                reader.close();

                // cont stays false if the request or the parsing threw, so a failure ends the
                // chain.
                cont = (progressValue != POLL_DONE);
                publishProgress(new PollProgress(progressValue, message));
            } catch (IOException e) {
                Log.e("[ZwaveAdd-IOException]", e.getLocalizedMessage(), e);
            }

            // Sleeping before returning spaces the polls: the next task starts from onPostExecute
            // about SLEEP_TIME later. An interrupt from cancel(true) ends the chain.
            if (cont && !isCancelled()) {
                try {
                    Thread.sleep(SLEEP_TIME);
                } catch (InterruptedException e) {
                    Log.w("[VideoAc-InterrupExcep]", e.getLocalizedMessage(), e);
                    cont = false;
                }
            }

            return cont;
        }


        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (!generationStarted || !result || isCancelled()) {
                // A failed poll (no download begun) ends the generation, so it can be asked again.
                if (generationStarted && !result && downloadRequest == null) {
                    generationStarted = false;
                    progress.setVisibility(View.GONE);
                }
                return;
            }

            // A new task is needed for each poll because an AsyncTask instance can be executed
            // only once.
            pollRequest = new PollRequest();
            pollRequest.execute("/new/camera_video_poll.php?controller_module_id=" + periphId);
        }
    }

    /**
     * Static, so it keeps no implicit reference to the fragment and reaches it only through
     * mFragment, which onCreate re-points and onDestroy clears. As the write listener of
     * OutputStreamProgress it turns byte counts into progress updates.
     */
    private static class DownloadRequest extends AsyncTask<String, Long, Uri>
            implements OutputStreamProgress.WriteListener {

        WeakReference<VideoFragment> mFragment;
        /**
         * Set in onPreExecute on the UI thread; doInBackground does nothing unless it is true.
         */
        Boolean run = true;
        /**
         * Kept so onProgressUpdate can read the total content length.
         */
        HttpEntity entity = null;

        DownloadRequest(VideoFragment fragment) {
            this.mFragment = new WeakReference<VideoFragment>(fragment);
        }

        @Override
        public void onRegisterWrite(long bytesWritten) {
            // Forwards the count to onProgressUpdate on the UI thread, which treats it as the
            // bytes written so far.
            this.publishProgress(bytesWritten);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Starts false so that any early return below leaves doInBackground with nothing to
            // do.
            run = false;

            if (mFragment == null || mFragment.get() == null) {
                return;
            }

            // Just an early exit to free some ressources
            if (!((MainActivity) mFragment.get().getActivity()).isNetworkReachable) {
                return;
            }

            if (mFragment != null)
                run = true;
        }

        @Override
        protected Uri doInBackground(String... params) {

            if (!run || isCancelled()) {
                return null;
            }

            if (mFragment == null || mFragment.get() == null)
                return null;

            // Only mounted external storage is used; otherwise no file is made.
            if (!isExternalStorageWritable())
                return null;

            String url = params[0];
            String fileName = params[1];
            HttpGet httpGet = new HttpGet(AppSettings.getCameraUrl(url));
            httpGet.setHeader("Content-Type", "application/octet-stream");
            Uri ret = null;
            byte[] buffer = new byte[1024];
            InputStream is = null;
            OutputStreamProgress os = null;

            // The target file is created, replacing any file of that name, before the request is
            // sent.
            File of = getVideoStorageFile(fileName);

            if (of == null)
                return null;

            try {
                HttpResponse httpResponse = GalvitraHttpClient.getInstance().execute(httpGet);

                entity = httpResponse.getEntity();
                if (entity == null) {
                    return null;
                }

                is = entity.getContent();
                // An error answer, such as not found, is no video: nothing is kept or played.
                if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    of.delete();
                    return null;
                }

                os = new OutputStreamProgress(of, this);

                int length;
                // Copies in 1 KB chunks until end of stream; a cancel stops the loop after the
                // current chunk.
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                    if (isCancelled())
                        break;
                }
                ret = Uri.fromFile(of);
            } catch (IOException io) {
                Log.e("[VideoActivity-IOExcep]", io.getLocalizedMessage(), io);
            } finally {
                // A cancelled download leaves no partial file; AsyncTask then calls onCancelled
                // instead of onPostExecute, so ret goes unused.
                if (isCancelled()) {
                    of.delete();
                }

                try {
                    if (os != null)
                        os.close();
                    if (is != null)
                        is.close();
                } catch (IOException io) {
                    Log.e("[VideoActivity-IOExcep]", io.getLocalizedMessage(), io);
                }
            }

            return ret;
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            super.onProgressUpdate(progress);

            long n = progress[0];
            int chunkProgress, latestProgress;

            if (mFragment == null || mFragment.get() == null)
                return;

            if (entity == null)
                return;

            // The count becomes a percentage of the content length and the bar moves by the
            // difference; for 250 of 1000 bytes with the bar at 20, it gets +5 to reach 25.
            chunkProgress = (int) ((n * 100) / (entity.getContentLength()));
            latestProgress = mFragment.get().progress.getProgress();
            mFragment.get().progress.incrementProgressBy(chunkProgress - latestProgress);
        }

        @Override
        protected void onPostExecute(Uri result) {
            super.onPostExecute(result);

            if (mFragment == null || mFragment.get() == null) {
                return;
            }

            // A failed download leaves the screen as it is, with the download message shown.
            if (result == null) {
                return;
            }

            mFragment.get().launchVideoView(result);
        }

        protected boolean isExternalStorageWritable() {
            String state = Environment.getExternalStorageState();
            // Any state other than MEDIA_MOUNTED, including read-only, counts as not writable.
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                return true;
            }
            return false;
        }

        protected File getVideoStorageFile(String fileName) {

            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File videoFile = new File(
                    downloadsDir,
                    fileName
            );

            try {
                // The canonical path must lie strictly inside Downloads, so a name that resolves
                // outside it, such as one with "..", or to the folder itself, gets no file.
                if (!videoFile.getCanonicalPath().startsWith(downloadsDir.getCanonicalPath() + File.separator)) {
                    Log.e("[VideoActivity]", "File " + fileName + " not created");
                    return null;
                }

                // An old file of the same name is replaced rather than written over in place.
                if (videoFile.exists())
                    videoFile.delete();

                if (!videoFile.createNewFile()) {
                    Log.e("[VideoActivity]", "File " + fileName + " not created");
                    videoFile = null;
                }
            } catch (IOException io) {
                Log.e("[VideoActivity-IOExcep]", io.getLocalizedMessage());
                videoFile = null;
            }

            return videoFile;

        }
    }

    private void launchVideoView(Uri filePath) {

        // Stored so onViewCreated can show the same video again after the view is rebuilt.
        videoUri = filePath;

        VideoView videoView = (VideoView) getView().findViewById(R.id.videoView);

        MediaController mediaController =
                new MediaController(getActivity());
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);

        if (filePath != null)
            videoView.setVideoURI(filePath);

        View title = getView().findViewById(R.id.videotitle);
        View subtitle = getView().findViewById(R.id.videosubtitle);
        View buttons = getView().findViewById(R.id.videobuttons);

        // Each view gets its own fade animation; the views are then hidden so only the video
        // remains, and playback starts.
        videoText.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
        progress.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
        title.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
        subtitle.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
        buttons.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
        videoView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));

        videoText.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        title.setVisibility(View.GONE);
        subtitle.setVisibility(View.GONE);
        buttons.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);

        videoView.start();
    }
}
