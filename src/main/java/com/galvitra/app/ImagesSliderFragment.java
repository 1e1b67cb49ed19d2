/*
 * Shows a swipeable pager of the history photos passed in the arguments, opened at the selected
 * index. When a photo is tapped, it asks the camera server for the matching video and opens it in
 * PlayVideoFragment. onCreateView builds the pager and its adapter from the arguments. Each tap
 * starts a new GetVideoUrlAsyncTask, which shows the progress bar before the request and hides it
 * afterwards.
 */
package com.galvitra.app;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.galvitra.app.adapter.SlidingImageAdapter;
import com.galvitra.app.data.HistoryElement;
import com.galvitra.app.data.VideoInfo;
import com.galvitra.app.interfaces.PhotoClickedListener;
import com.galvitra.app.network.GalvitraHttpClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;

public class ImagesSliderFragment extends Fragment implements PhotoClickedListener
{

    ViewPager mViewPager;
    ProgressBar mProgressBar;
    /**
     * Page opened first, read from selected_photo_index; getInt gives 0 when the key is absent.
     */
    int selectedPhotoIndex = 0;
    SlidingImageAdapter mSlidingImageAdapter;
    /**
     * Replaced by the photo_list argument in initData.
     */
    ArrayList<HistoryElement> historyElements = new ArrayList<>();



    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_images_slider, container, false);
        // initView must run first, since initData uses the pager it finds.
        initView(rootView);
        initData();
        return rootView;
    }

    private void initView(View rootView)
    {
       mViewPager = (ViewPager) rootView.findViewById(R.id.pager);
       mProgressBar = (ProgressBar) rootView.findViewById(R.id.progress);
    }

    private void initData()
    {
        Bundle b = getArguments();
        // Any exception here, such as from missing arguments, is only logged, so the view still
        // appears but the pager may have no adapter or data.
        try{

            selectedPhotoIndex = b.getInt("selected_photo_index");
            historyElements = b.getParcelableArrayList("photo_list");

            //init viewpager
            mSlidingImageAdapter = new SlidingImageAdapter(getActivity(),this);
            mViewPager.setAdapter(mSlidingImageAdapter);
            // The adapter is attached and filled before the current item is chosen, so the index
            // refers to pages that exist.
            mSlidingImageAdapter.setData(historyElements);
            //open current photo
            mViewPager.setCurrentItem(selectedPhotoIndex);

        } catch (Exception e){
            Log.e("[ImageSlider]", e.getLocalizedMessage());

        }

    }

    @Override
    public void photoClicked(String urlPhoto)
    {
        //call get video url async task
        GetVideoUrlAsyncTask getVideoUrlAsyncTask = new GetVideoUrlAsyncTask();
        // The tapped photo's URL is the single parameter; each tap starts its own task.
        getVideoUrlAsyncTask.execute(urlPhoto);
    }

    private class GetVideoUrlAsyncTask extends AsyncTask<String,Void,Void> {

        Boolean run = true;

        public GetVideoUrlAsyncTask(){

        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            //show progress
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            run = false;
        }

        @Override
        protected Void doInBackground(String... params)
        {
            // BACKGROUND plus MORE_FAVORABLE gives priority 9, one step above the default
            // background level.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND + android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);

            // The photo URL is appended as the convert value, e.g. a.jpg gives
            // camera_video.php?convert=a.jpg.
            String videoUrl = "camera_video.php?convert=" +  params[0];
            String url = AppSettings.getCameraUrlWithoutSecure(videoUrl);

            try {
                HttpGet methodGet = new HttpGet(url);
                final ResponseHandler<String> responseHandler = new BasicResponseHandler();
                String body = GalvitraHttpClient.getInstance().execute(methodGet, responseHandler);

                //parse video url

                Gson gson = new GsonBuilder().create();

                // Throws JsonSyntaxException, caught below, when the body is not valid JSON; gson
                // returns null for an empty body, and no video is opened.
                VideoInfo videoInfo = gson.fromJson(body,VideoInfo.class);
                if (videoInfo == null)
                    return null;

                String video = videoInfo.getVideo();

                //open play video
                PlayVideoFragment playVideoFragment = new PlayVideoFragment();
                Bundle b = new Bundle();
                b.putString("video_url", video);
                playVideoFragment.setArguments(b);

                // getActivity returns null if the fragment detached while the request ran; then
                // the video is not opened.
                MainActivity mainActivity = (MainActivity) getActivity();
                if(mainActivity!=null){
                    mainActivity.replaceDetailFrag(ImagesSliderFragment.this, playVideoFragment);
                }

            } catch (IOException | JsonSyntaxException e) {
                // Network errors and malformed JSON are only logged; the progress bar is still
                // hidden in onPostExecute.
                Log.e("[History - IOException]", e.getLocalizedMessage(), e);
            }

            // The result is always null; it only serves to trigger onPostExecute.
            return null;
        }

        /**
         * Runs on the UI thread after every finished request, whether or not a video was found.
         */
        @Override
        protected void onPostExecute(Void res) {
            super.onPostExecute(res);
            //hide progress
            mProgressBar.setVisibility(View.GONE);


        }

    }
}
