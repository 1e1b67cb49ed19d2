/*
 * Shows a camera peripheral's picture in a zoomable view, next to a list of actions that open
 * related screens. onCreate first builds a URL to the last stored snapshot from the fragment
 * arguments. When live parameters are given and intimacy is off, VerifyIpRequest parses them and
 * asks the server which address reaches the camera. It then swaps in the camera's own image URL
 * and an HTTP client that holds its credentials. DownloadImageRequest fetches and decodes the
 * picture and, unless intimacy is set, starts the next download at once, which gives a refresh
 * loop. runLive, cleared in onPause and set again in onResume, decides in startTask whether that
 * loop continues.
 */
package com.galvitra.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvitra.app.network.GalvitraHttpClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ortiz.touchview.TouchImageView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraLiveFragment extends BaseFragment {

    /**
     * Holds only the most recent download, since each startTask call overwrites it. The weak
     * reference lets stopTask reach a running task without keeping a finished one alive.
     */
    private WeakReference<DownloadImageRequest> imageRequest;

    /**
     * Read only by startTask. It is false between onPause and the next onResume in which the
     * network is reachable.
     */
    private boolean runLive;
    /**
     * When true, no live verification is started and a single download is shown, with no refresh
     * loop.
     */
    private boolean intimacy;
    private String periphName;
    private int    periphId;
    private String cameraLiveURL;
    /**
     * Starts as the shared client, which is used for the stored snapshot. VerifyIpRequest may
     * replace it with a client holding camera credentials. onDestroy sets it to null so that
     * pending downloads return nothing.
     */
    private DefaultHttpClient httpClient = null;
    private TouchImageView liveImage;

    /**
     * Lets the first onResume skip startTask, because onCreate has already started the first
     * request; only resumes after a pause restart the loop.
     */
    private boolean backFromPause;
    /**
     * Icon file names that match items by index; getView reads images[position], so both lists
     * must keep the same length and order.
     */
    private String[] images;

    /**
     * Static and set in every onCreate, so getCurrentContext returns the activity of the most
     * recently created instance.
     */
    static Activity currentContext;

    private ArrayList<String> items = new ArrayList<String>();

    private RectF rectF;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: it must match images, and listListener picks its action by comparing a
        // clicked label with these strings.
        items.add(getString(R.string.cameraHistory));
        items.add(getString(R.string.cameraMovementsHistory));
        items.add(getString(R.string.cameraVideoGeneration));
        items.add(getString(R.string.menu2d_modify));
        images = new String[] {
                "historical.png",
                "historical_mvt.png",
                "play.png",
                "pilotage.png" };
        runLive = true;
        currentContext = getActivity();

        Bundle bundle = getArguments();
        Date periphValueDateWithOffset = null;
        String periphValueString = null;
        String periphParams = null;
        if(bundle != null) {
            periphName = bundle.getString("periphName");
            intimacy   = bundle.getBoolean("intimacy", false);
            periphId   = bundle.getInt("periphId", 0);
            periphParams = bundle.getString("periphParams");
            periphValueDateWithOffset = (Date)bundle.getSerializable("periphValuDateWithOffset");
            periphValueString = bundle.getString("periphValueString");
        } else {
            periphName = "";
            intimacy = false;
            periphId = 0;
        }
        // Keeps the replaceFirst call in the URL below from failing on a missing value.
        if(periphValueString == null)
            periphValueString = "";

        // The last snapshot, named as the panel list and the history name it: the value's "." becomes "-".
        String camYYYYMMDD = "";
        String camHHMMSS   = "";
        // Without a date, both parts stay empty and the URL ends up with empty segments around the
        // file name.
        if(periphValueDateWithOffset != null) {
            camYYYYMMDD = new SimpleDateFormat("yyyyMMdd", Locale.US).format(periphValueDateWithOffset);
            camHHMMSS   = new SimpleDateFormat("HHmmss", Locale.US).format(periphValueDateWithOffset);
        }
        // Example: periphId 7 and value "12.5" give 7/<day>/<day>_<time>_12-5.jpg. Only the first
        // dot is replaced, so "1.2.3" becomes "1-2.3".
        cameraLiveURL = AppSettings.getCameraUrl(periphId + "/" + camYYYYMMDD + "/" + camYYYYMMDD + "_" + camHHMMSS + "_" + periphValueString.replaceFirst("\\.", "-") + ".jpg");
        httpClient = GalvitraHttpClient.getInstance();
        // Without live parameters, VerifyIpRequest answers null and the snapshot is shown.
        if(!intimacy && periphParams != null)
            new VerifyIpRequest(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(periphId), periphParams);
        else
            startTask();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.cameralive, container, false);

        // DownloadImageRequest writes into this view. A download that finishes before the view
        // exists skips the picture but still schedules the next one.
        liveImage = (TouchImageView) rootView.findViewById(R.id.image);

        Bundle bundle = getArguments();

        String title = bundle.getString("periphName");
        if(title != null)
            ((TextView) rootView.findViewById(R.id.titre)).setText(title);

        ListView listView = rootView.findViewById(R.id.list);
        listView.setAdapter(new ChooseActionAdapter());
        listView.setOnItemClickListener(listListener);

        return rootView;
    }

    public void onResume() {
        super.onResume();
        // If the network is unreachable, runLive stays false from onPause and the loop stays
        // stopped.
        if (((MainActivity) getActivity()).isNetworkReachable) {
            runLive = true;
            if (backFromPause)
                startTask();
        }
    }

    public void onPause() {
        super.onPause();
        // A running download is not cancelled. When it finishes, its call to startTask does
        // nothing, which ends the loop.
        runLive = false;

        backFromPause = true;
    }

    public void onDestroy() {
        super.onDestroy();
        // stopTask clears the task's fragment reference before cancelling it, so any later
        // callback finds no fragment and touches no view.
        stopTask();
        httpClient = null;
    }

    private void startTask() {
         // Each call starts exactly one download of the current cameraLiveURL; repeated downloads
         // come from DownloadImageRequest calling back here.
         if(runLive) {
             DownloadImageRequest request = new DownloadImageRequest(this);
             request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cameraLiveURL);
             imageRequest = new WeakReference<>(request);
        }
    }

    private void stopTask() {
        if(imageRequest != null && imageRequest.get() != null) {
            imageRequest.get().mFragment = null;
            imageRequest.get().cancel(true);
        }
    }

    public static Activity getCurrentContext() {
        return currentContext;
    }

    private static class CameraViewHolder {
        TextView label;
        ImageView image;
        ImageView background;
    }

    private class ChooseActionAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public ChooseActionAdapter() {
            mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Always four rows once onCreate has run; the null check only guards access to an unset
         * list.
         */
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        public String getItem(int position) {
            // Returns null for a position past the end instead of throwing.
            return items != null && position < getCount() ? items.get(position) : null;
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CameraViewHolder holder;
            // Inflates a row only when there is none to recycle, and caches its views in the tag
            // so reused rows skip findViewById.
            if (convertView == null) {
                holder = new CameraViewHolder();
                convertView = mInflater.inflate(R.layout.row, parent, false);
                holder.label = (TextView) convertView.findViewById(R.id.label);
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.background = (ImageView) convertView.findViewById(R.id.fond);
                convertView.setTag(holder);
            } else {
                holder = (CameraViewHolder) convertView.getTag();
            }

            // The background image is loaded only if the row layout contains that view.
            if(holder.background != null)
                ImageLoader.getInstance().displayImage(AppSettings.getIconBgURL(), holder.background);

            holder.label.setText(getItem(position));
            ImageLoader.getInstance().displayImage(AppSettings.getIconImgUrl(images[position]), holder.image);

            return convertView;
        }
    }

    /**
     * Takes a controller id and a config string. It returns {image URL, password, camera IP,
     * login}, or null when the config lacks the needed keys or the server call fails.
     */
    private static class VerifyIpRequest extends AsyncTask<String, Void, String[]> {

        Boolean run;
        WeakReference<CameraLiveFragment> mFragment;

        VerifyIpRequest(CameraLiveFragment f) {
            super();
            run = true;
            mFragment = new WeakReference<CameraLiveFragment>(f);
        }

        /**
         * Sets run to true only if the fragment is still alive and MainActivity reports the
         * network as reachable.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            if(mFragment == null || mFragment.get() == null)
                run = false;
            else {
                run = false;
                if (((MainActivity) mFragment.get().getActivity()).isNetworkReachable) {
                    if (mFragment != null)
                        run = true;
                }
            }
        }

        @Override
        protected String[] doInBackground(String... params) {
            String controllerId = null;
            String config = null;
            String wifiCam_img_url = null;

            if (!run || mFragment == null || mFragment.get() == null)
                return null;

            controllerId = params[0];
            config = params[1];

            // An empty config yields null, so onPostExecute falls back to the stored snapshot.
            if(config.length() == 0)
                return null;

            // All four keys must appear somewhere in the config, ignoring case, before any value
            // is extracted.
            if (!((config.matches("(?i).*direct_img.*")) && (config.matches("(?i).*FTP_PASS.*")) && (config.matches("(?i).*WAN_PORT.*")) && (config.matches("(?i).*LAN_PORT.*"))))
                return null;

            String regex;
            // Each pattern captures the text between single quotes after its key, so a value
            // cannot contain a quote. For example, LAN_PORT='80' gives "80".
            regex = "(?i)direct_img='([^']*)'";
            Matcher m_wifiCam_img_url = Pattern.compile(regex).matcher(config);
            m_wifiCam_img_url.find();
            wifiCam_img_url = m_wifiCam_img_url.group(1);

            regex = "(?i)FTP_PASS='([^']*)'";
            Matcher m_wifiCam_ftp_pass = Pattern.compile(regex).matcher(config);
            m_wifiCam_ftp_pass.find();
            String ftpPass = m_wifiCam_ftp_pass.group(1);

            regex = "(?i)LAN_PORT='([^']*)'";
            Matcher m_wifiCam_lanPort = Pattern.compile(regex).matcher(config);
            m_wifiCam_lanPort.find();
            String lanPort = m_wifiCam_lanPort.group(1);

            regex = "(?i)WAN_PORT='([^']*)'";
            Matcher m_wifiCam_wanPort = Pattern.compile(regex).matcher(config);
            m_wifiCam_wanPort.find();
            String wanPort = m_wifiCam_wanPort.group(1);

            regex = "(?i)ADMIN_LOGIN='([^']*)'";
            Matcher m_wifiCam_cameraLogin = Pattern.compile(regex).matcher(config);
            // ADMIN_LOGIN is optional; when it is absent, the login defaults to "root".
            String cameraLogin = m_wifiCam_cameraLogin.find() ? m_wifiCam_cameraLogin.group(1) : "root";

            // Fetch the camera's addresses
            String path = "/json/json_camera_live.php?" + "controller_module_id=" + controllerId;
            // The server answers with JSON holding IP, WAN_IP and LAN_IP; a missing key raises
            // JSONException, which ends in null.
            HttpGet get = new HttpGet(AppSettings.getURL(path));
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            String response;
            String cameraIpWan;
            String cameraIpLan;
            try {
                response = GalvitraHttpClient.getInstance().execute(get, responseHandler);
                JSONObject parse = new JSONObject(response);
                cameraIpWan = parse.getString("IP");
                String wanIp = parse.getString("WAN_IP");
                String lanIp = parse.getString("LAN_IP");

                if (cameraIpWan.equals(wanIp)) {
                    return new String[]{"http://" + lanIp + ":" + lanPort + "/" + wifiCam_img_url, ftpPass, lanIp, cameraLogin};
                } else {
                    return new String[]{"http://" + wanIp + ":" + wanPort + "/" + wifiCam_img_url, ftpPass, wanIp, cameraLogin};
                }
            } catch (ClientProtocolException e) {
                // Every caught failure is logged and ends in the null return below.
                Log.e("[CamLive-CltPrtclExcep]", e.getLocalizedMessage(), e);
            } catch (IOException e) {
                Log.e("[CameraLive-IOExcep]", e.getLocalizedMessage(), e);
            } catch (JSONException e) {
                Log.e("[CameraLive-JSONExcep]", e.getLocalizedMessage(), e);
            }

            return null;
        }

        /**
         * A null result, or a live fragment with no usable answer, falls through to the else
         * branch, which downloads the snapshot URL set in onCreate.
         */
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);
            if (result != null &&  mFragment != null && mFragment.get() != null){
                String cameraFtpPass = null;
                String cameraLogin = null;
                String cameraIp = null;
                // The URL is replaced before the credentials check, so it changes even when no
                // client is set up below.
                mFragment.get().cameraLiveURL = result[0];
                cameraFtpPass = result[1];
                cameraIp = result[2];
                // Set up the login to the camera page
                cameraLogin = result[3];
                // A client is built and the loop started only when both IP and password are
                // non-empty; otherwise this callback starts no download.
                if (cameraIp != null && cameraIp.length() > 0 && cameraFtpPass != null && cameraFtpPass.length() > 0) {
                    // The new client replaces the shared one for this fragment, so every later
                    // download goes through it.
                    mFragment.get().httpClient = new DefaultHttpClient();
                    // Set the credentials to use for all authentications with that camera
                    mFragment.get().httpClient.getCredentialsProvider().setCredentials(new AuthScope(cameraIp, AuthScope.ANY_PORT, AuthScope.ANY_REALM, "Basic"), new UsernamePasswordCredentials(cameraLogin, cameraFtpPass));
                    // The same login is registered for the Basic, Digest and NTLM schemes on any
                    // port of that host, so whichever scheme the camera asks for gets an answer.
                    mFragment.get().httpClient.getCredentialsProvider().setCredentials(new AuthScope(cameraIp, AuthScope.ANY_PORT, AuthScope.ANY_REALM, "Digest"), new UsernamePasswordCredentials(cameraLogin, cameraFtpPass));
                    mFragment.get().httpClient.getCredentialsProvider().setCredentials(new AuthScope(cameraIp, AuthScope.ANY_PORT, AuthScope.ANY_REALM, "NTLM"), new UsernamePasswordCredentials(cameraLogin, cameraFtpPass));

                    if (!mFragment.get().intimacy)
                        mFragment.get().startTask();
                }
            } else if (mFragment != null && mFragment.get() != null)
                mFragment.get().startTask();
        }
    }


    /**
     * Downloads one picture, shows it, and re-arms startTask to keep the live view refreshing.
     */
    private static class DownloadImageRequest extends AsyncTask<String, Void, Bitmap> {

        Boolean run;
        WeakReference<CameraLiveFragment> mFragment;

        DownloadImageRequest(CameraLiveFragment f) {
            super();
            run = true;
            mFragment = new WeakReference<CameraLiveFragment>(f);
        }

        /**
         * Unlike VerifyIpRequest, it also requires an attached activity before checking network
         * reachability.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            if(mFragment == null || mFragment.get() == null || mFragment.get().getActivity() == null)
                run = false;
            else {
                run = false;
                if (((MainActivity) mFragment.get().getActivity()).isNetworkReachable) {
                    if (mFragment != null)
                        run = true;
                }
            }
        }

        protected Bitmap doInBackground(String... params) {

            // httpClient is null after onDestroy, so a download that was already queued returns
            // without a request.
            if(!run || mFragment == null || mFragment.get() == null || mFragment.get().httpClient == null)
                return null;

            Bitmap result = null;
            String myUrl = params[0];

            try {
                // Request the camera image
                String encodedUrl = Uri.encode(myUrl, "@#&=*+-_.,:!?()/~'%");
                HttpGet get = new HttpGet(encodedUrl);
                HttpResponse response = mFragment.get().httpClient.execute(get);

                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                // Any status other than 200 leaves the result null, and the code and reason are
                // logged.
                if(statusCode == HttpStatus.SC_OK)
                {
                    // The response is a correct OK - Read the data
                    byte[] bytes = EntityUtils.toByteArray(response.getEntity());
                    // decodeByteArray returns null for data it cannot decode, which then counts as
                    // a failed download.
                    result = BitmapFactory.decodeByteArray(bytes , 0, bytes.length);
                }
                else
                    Log.e("[CameraLive]", "Download failed, HTTP response code " + statusCode + " - " + statusLine.getReasonPhrase());

            } catch (ClientProtocolException e) {
                if(e.getLocalizedMessage() != null)
                    Log.e("[CameraLive]", e.getLocalizedMessage());
                result = null;
            } catch (IOException e) {
                if(e.getLocalizedMessage() != null)
                    Log.e("[CameraLive]", e.getLocalizedMessage());
                result = null;
            } catch (IllegalStateException e) {
                if(e.getLocalizedMessage() != null)
                    Log.e("[CameraLive]", e.getLocalizedMessage());
                result = null;
            } catch (Exception e) {
                if(e.getLocalizedMessage() != null)
                    Log.e("[CameraLive]", e.getLocalizedMessage());
                result = null;
            }
            return result;
        }

        /**
         * A null result hides the progress bar and returns without calling startTask. After a
         * failure the loop stays stopped until an onResume after a pause restarts it.
         */
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);

            if(result == null || mFragment == null || mFragment.get() == null) {
                if(mFragment != null && mFragment.get() != null && mFragment.get().getView() != null) {
                    ProgressBar progressBar = mFragment.get().getView().findViewById(R.id.progress);
                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);
                }
                return;
            }

            if(mFragment.get().liveImage != null)
                mFragment.get().liveImage.setImageBitmap(result);

            if(mFragment.get().getView() != null) {
                ProgressBar progressBar = mFragment.get().getView().findViewById(R.id.progress);
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
            }
            // Starts the next download immediately, with no delay; startTask stops the loop once
            // runLive is false.
            if (!mFragment.get().intimacy)
                mFragment.get().startTask();
        }
    }

    /**
     * Picks the target screen by comparing the clicked label with string resources, so item order
     * does not matter here, but the labels must match.
     */
    private AdapterView.OnItemClickListener listListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            // The modify entry opens DevicesMenuFragment with this peripheral's webview URL
            // instead of a copy of the arguments.
            if(items.get(position).equals(getString(R.string.menu2d_modify))) {
                Bundle bundle = new Bundle();
                bundle.putString("URL", AppSettings.getPeriphWebviewURL(getActivity(), periphId));
                DevicesMenuFragment fragment = new DevicesMenuFragment();
                fragment.setArguments(bundle);
                ((MainActivity)getActivity()).replaceDetailFrag(CameraLiveFragment.this, fragment);
            } else {
                // Copies this fragment's arguments, so the target receives the same peripheral
                // fields plus "mvt".
                Bundle bundle = new Bundle(getArguments());

                // mvt chooses the history mode: 1 for movements, 2 for figures, 0 for anything
                // else.
                if(items.get(position).equals(getString(R.string.cameraMovementsHistory)))
                    bundle.putInt("mvt", 1);
                else if(items.get(position).equals(getString(R.string.cameraFiguresHistory)))
                    bundle.putInt("mvt", 2);
                else
                    bundle.putInt("mvt", 0);

                Fragment fragment;
                // The video label opens VideoFragment; other labels, such as the plain history
                // entry, fall through to HistoryFragment.
                if(items.get(position).equals(getString(R.string.cameraLive)))
                    fragment = new CameraLiveFragment();
                else if (items.get(position).equals(getString(R.string.cameraVideoGeneration)))
                    fragment = new VideoFragment();
                else
                    fragment = new HistoryFragment();

                fragment.setArguments(bundle);
                ((MainActivity)getActivity()).replaceDetailFrag(CameraLiveFragment.this, fragment);
            }
        }
    };

}
