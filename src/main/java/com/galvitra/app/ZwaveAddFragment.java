/*
 * A screen that runs one wireless inclusion or exclusion on a controller over HTTP and follows it
 * by polling. A button click toggles the idle flag: starting sends add_wireless.php through
 * StartRequest, and a successful start launches a chain of PollRequest tasks. Each task polls
 * once, publishes progress to the UI, and, unless a final state came back, sleeps 1.5 s and starts
 * the next one from onPostExecute. Clicking while running cancels the current poll and sends
 * radio_detect_cancel.php. The idle flag, pollRequest, the saved button and content texts and the
 * vibrate flags are shared between the click handler, the tasks and the lifecycle methods, all on
 * the UI thread apart from doInBackground.
 */
package com.galvitra.app;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvitra.app.network.GalvitraHttpClient;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;

public class ZwaveAddFragment extends BaseFragment {
	/**
	 * Each flag lets its vibration fire at most once per run; they are cleared when a run is
	 * cancelled or reaches 100.
	 */
	private boolean hasVibratedTreated, hasVibratedInProcess, hasVibratedDeleted;
	/**
	 * Status codes from the poll response; any code not listed here, such as 5 or 7, takes the
	 * default branch and ends polling at 100.
	 */
	private static final int POLL_SAVED = 0;
	private static final int POLL_RECEIVED = 1;
	private static final int POLL_TREATED = 2;
	private static final int POLL_EXECUTED = 3;
	private static final int POLL_ADDED = 4;
	private static final int POLL_DELETED = 6;
	private static final int POLL_INPROCESS = 8;
	private static final int POLL_INPROCESS_LEARN = 11;
	/**
	 * Read from the arguments with a default of 0 and put into the start and poll URLs.
	 */
	private int controllerId;
	private ProgressBar progress;
	private TextView zwaveContent;
	private Button zwaveButton;
	private String title;
	/**
	 * True when no run is active; the click handler flips it, and onPostExecute and onResume check
	 * it before polling again.
	 */
	private boolean idle = true;
	/**
	 * buttonText and contentText keep the current texts so onCreateView can restore them when the
	 * view is recreated.
	 */
	private CharSequence buttonText = null;
	private CharSequence contentText = null;
	private boolean isInclusion = true;
	private boolean isSecure;
	/**
	 * The latest task in the polling chain; each round replaces it, so cancel reaches only the
	 * round now running.
	 */
	private PollRequest pollRequest = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on during a run; onDestroy clears the flag again.
		getActivity().getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		hasVibratedTreated = false;
		hasVibratedInProcess = false;
		hasVibratedDeleted = false;

		// The arguments must be set; a null Bundle would throw on the next line.
		Bundle b = getArguments();
		isInclusion = b.getBoolean("isInclusion", true);
		isSecure = b.getBoolean("isSecure", false);
		controllerId = b.getInt("controllerId", 0);
		title = b.getString("displayName");

		// The start texts are set unless a run is active on this instance and both texts already
		// exist, so an active run keeps its last message.
		if (idle || buttonText == null || contentText == null) {
			if (isInclusion) {
				buttonText = getText(R.string.zwave_inclusion_start);
				contentText = getText(R.string.zwave_inclusion_warning);
			} else {
				buttonText = getText(R.string.zwave_exclusion_start);
				contentText = getText(R.string.zwave_exclusion_warning);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.zwave_add, container, false);

		zwaveButton = (Button) rootView.findViewById(R.id.zwavebutton);
		TextView zwaveTitle = (TextView) rootView.findViewById(R.id.zwavetitle);
		progress = (ProgressBar) rootView.findViewById(R.id.zwaveprogress);
		zwaveContent = (TextView) rootView.findViewById(R.id.zwavetext);

		// Poll messages can be long, so the text view scrolls.
		zwaveContent.setMovementMethod(new ScrollingMovementMethod());

		progress.setProgressDrawable(getResources().getDrawable(
				R.drawable.progressbar));

		zwaveContent.setText(contentText);
		zwaveButton.setText(buttonText);

		// Without a displayName argument the title falls back to the start label for the chosen
		// mode.
		if (title != null) {
			zwaveTitle.setText(title);
		} else {
			if (isInclusion)
				zwaveTitle.setText(R.string.zwave_inclusion_start);
			else zwaveTitle.setText(R.string.zwave_exclusion_start);
		}

		zwaveButton.setOnClickListener(inclusionPressed);
		return rootView;
	}

	private View.OnClickListener inclusionPressed = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Starting picks the mode: "del" for exclusion, "add" for secure inclusion,
			// "add_non_secure" otherwise. For example, with controllerId 3 and plain inclusion the
			// URL is /add_wireless.php?new_controller_id=3&v=2&wireless_mode=add_non_secure.
			if (idle) {
				idle = false;
				String wirelessMode = "del";

				if (isInclusion) {
					if (isSecure) wirelessMode = "add";
					else wirelessMode = "add_non_secure";
				}
				new StartRequest().execute("/add_wireless.php?new_controller_id=" + controllerId + "&v=2&wireless_mode=" + wirelessMode);
				// The bar shows 10 until the first poll result replaces it.
				buttonText = getText(R.string.zwave_cancel);
				progress.setProgress(10);
				progress.setVisibility(View.VISIBLE);
			} else {
				// A second click cancels the run, and also acts as the close action after a run
				// has reached 100.
				idle = true;
				hasVibratedTreated = false;
				hasVibratedInProcess = false;
				hasVibratedDeleted = false;

				if (isInclusion) {
					buttonText = getText(R.string.zwave_inclusion_start);
					contentText = getText(R.string.zwave_inclusion_warning);
				} else {
					buttonText = getText(R.string.zwave_exclusion_start);
					contentText = getText(R.string.zwave_exclusion_warning);
				}

				progress.setVisibility(View.GONE);
				// A cancelled task gets onCancelled rather than onPostExecute, so it never
				// schedules the next poll; idle being true would block that as well.
				if (pollRequest != null)
					pollRequest.cancel(true);
				// The cancel request is sent even if the start request failed or polling has
				// already ended.
				new StopRequest().execute("/new/radio_detect_cancel.php");
			}
			// Both branches change the texts, so the views are updated here once.
			zwaveContent.setText(contentText);
			zwaveButton.setText(buttonText);
		}
	};

	/**
	 * Sends the start request and returns the "success" boolean from the top-level JSON object.
	 */
	private class StartRequest extends AsyncTask<String, Void, Boolean> {
		boolean status = false;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// An unreachable network returns false and no polling starts; with no activity
			// attached the check is skipped and the request still goes out.
			if (getActivity() != null) {
				if (!((MainActivity) getActivity()).isNetworkReachable)
					return status;
			}

			InputStream stream = null;
			String param = params[0];
			HttpGet get = new HttpGet(AppSettings.getURL(param));

			BasicResponseHandler handler = new BasicResponseHandler();
			try {
				String responseStr = GalvitraHttpClient.getInstance().execute(get, handler);

				// Only the "success" key is read and every other key is skipped; if it is missing
				// the result stays false.
				stream = new ByteArrayInputStream(responseStr.getBytes());
				JsonReader json = new JsonReader(new InputStreamReader(stream, "UTF-8"));
				json.beginObject();
				while (json.hasNext()) {
					String nameObj = json.nextName();
					if (nameObj.equals("success"))
						status = json.nextBoolean();
					else
						json.skipValue();
				}
				json.endObject();
				json.close();

			} catch (IOException ex) {
				// HTTP error statuses and malformed JSON both arrive here as IOException and count
				// as a failed start.
				Log.e("[ZwaveAdd-IOException]", ex.getLocalizedMessage(), ex);
				status = false;
			}
			return status;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Polling starts only if the user has not cancelled while the start request was in
			// flight.
			if (result && !idle) {
				pollRequest = new PollRequest();
				pollRequest.execute("/add_wireless_poll.php?new_controller_id=" + controllerId);
			}
		}
	}

	/**
	 * Sends the cancel request in the background; the response body is ignored.
	 */
	private class StopRequest extends AsyncTask<String, Void, Void> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(String... params) {
			if (getActivity() != null) {
				if (!((MainActivity) getActivity()).isNetworkReachable)
					return null;
			}


			String param = params[0];
			HttpGet get = new HttpGet(AppSettings.getURL(param));

			BasicResponseHandler handler = new BasicResponseHandler();
			try {
				GalvitraHttpClient.getInstance().execute(get, handler);
			} catch (IOException ex) {
				Log.e("[ZwaveAdd-IOExcep]", ex.getLocalizedMessage(), ex);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
		}
	}

	/**
	 * One round of the polling chain: a single GET, progress updates for each entry, then an
	 * optional pause.
	 */
	private class PollRequest extends AsyncTask<String, PollProgress, Boolean> {
		/**
		 * Pause between rounds in milliseconds, taken inside doInBackground before the next round
		 * is scheduled.
		 */
		private static final int SLEEP_TIME = 1500;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(PollProgress... progress) {
			super.onProgressUpdate(progress);

			PollProgress pollProgress = progress[0];
			// POLL_EXECUTED publishes null, which leaves the bar and the text unchanged.
			if (pollProgress == null) return;

			int progressValue = pollProgress.getValue();
			String progressString = pollProgress.getString();

			if (ZwaveAddFragment.this.progress != null) {
				// The bar is moved to the absolute value through its difference: at 40 with a new
				// value of 80 it is incremented by 40.
				int diffValue = progressValue - ZwaveAddFragment.this.progress
						.getProgress();
				ZwaveAddFragment.this.progress.incrementProgressBy(diffValue);
			}
			if (progressString != null) {
				// Image tags are stripped before the HTML is rendered, and the result goes into
				// contentText so a recreated view shows it again.
				progressString = progressString.replaceAll("<img.+?>", "");

				contentText = Html.fromHtml(progressString);
				zwaveContent.setText(contentText);
			}
			// At 100 idle stays false, so the "Ok" button runs the cancel branch, which resets the
			// texts and sends the cancel request.
			if (!idle && progressValue == 100) {
				hasVibratedTreated = false;
				hasVibratedInProcess = false;
				hasVibratedDeleted = false;
				buttonText = "Ok";
				zwaveButton.setText(buttonText);
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// With no activity attached the round returns false, which ends the chain.
			if (getActivity() == null) {
				return false;
			}

			if (getActivity() != null) {
				if (!((MainActivity) getActivity()).isNetworkReachable)
					return false;
			}


			// keeps polling until a final state is received
			boolean status = true;
			InputStream stream = null;
			String param = params[0];

			Vibrator vib = (Vibrator) getActivity()
					.getSystemService(Context.VIBRATOR_SERVICE);

			HttpGet get = new HttpGet(AppSettings.getURL(param));

			BasicResponseHandler handler = new BasicResponseHandler();
			try {
				String responseStr = GalvitraHttpClient.getInstance().execute(get, handler);

				stream = new ByteArrayInputStream(responseStr.getBytes());
				JsonReader json = new JsonReader(new InputStreamReader(stream, "UTF-8"));

				// The response is an array of arrays, each holding a status code, an optional
				// string message and any other values, which are skipped. For example,
				// [[2,"found"],[4,"done"]] publishes 60 and then 100 and ends polling.
				json.beginArray();
				while (json.hasNext()) {
					json.beginArray();
					while (json.hasNext()) {
						int statusCode = json.nextInt();
						String message = "";

						// If the second element is not a string the message stays empty.
						if (json.peek() == JsonToken.STRING)
							message = json.nextString();

						while (json.peek() != JsonToken.END_ARRAY)
							json.skipValue();

						PollProgress pollProgress = null;

						// Codes map to progress: 0 to 20, 1 to 40, 2 to 60, 8 and 11 to 80, and 4,
						// 6 or any unknown code to 100, which stops polling.
						switch (statusCode) {
							case POLL_SAVED:
								pollProgress = new PollProgress(20, message);
								break;

							case POLL_RECEIVED:
								pollProgress = new PollProgress(40, message);
								break;

							case POLL_TREATED:
								// Vibrates only on the first TREATED entry of the run, not on
								// every poll that repeats it.
								if (!hasVibratedTreated) {
									vib.vibrate(400);
									hasVibratedTreated = true;
								}

								pollProgress = new PollProgress(60, message);
								break;

							case POLL_INPROCESS:
								if (!hasVibratedInProcess) {
									vib.vibrate(400);
									hasVibratedInProcess = true;
								}

								pollProgress = new PollProgress(80, message);
								break;

							case POLL_INPROCESS_LEARN:
								pollProgress = new PollProgress(80, message);
								break;

							// A deletion vibrates once and then falls through to the same final
							// result as an addition.
							case POLL_DELETED:
								if (!hasVibratedDeleted) {
									vib.vibrate(400);
									hasVibratedDeleted = true;
								}
								// fall through
							case POLL_ADDED:
								pollProgress = new PollProgress(100, message);
								// status is never set back to true, so a final entry ends polling
								// even if later entries in the same response are not final.
								status = false;
								break;

							case POLL_EXECUTED:
								// no progress shown, polling goes on
								break;

							default:
								pollProgress = new PollProgress(100, message);
								status = false;
								break;
						}
						// For POLL_EXECUTED, pollProgress is null, and onProgressUpdate ignores null.
						publishProgress(pollProgress);
					}
					json.endArray();
				}
				json.endArray();
				json.close();

			} catch (IOException ex) {
				Log.e("[ZwaveAdd-IOException]", ex.getLocalizedMessage(), ex);
				status = false;
			}
			// The pause runs before returning, so the next round starts about 1.5 s later;
			// cancel(true) interrupts the sleep, which ends the chain.
			if (status && !isCancelled()) {
				try {
					Thread.sleep(SLEEP_TIME);
				} catch (InterruptedException e) {
					Log.w("[ZwaveAdd-InterExcep]", e.getLocalizedMessage(), e);
					status = false;
				}
			}

			return status;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// After a user cancel nothing is scheduled. Otherwise a true result starts the next
			// round, while a final state or a failure hides the bar and leaves idle false.
			if (!idle) {
				if (result && !isCancelled()) {
					pollRequest = new PollRequest();
					pollRequest.execute("/add_wireless_poll.php?new_controller_id=" + controllerId);
				} else {
					progress.setVisibility(View.GONE);
				}
			}

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// If a run was active when the fragment paused and its polling has ended, polling restarts
		// and the bar is shown again from 10%; a chain still running goes on alone.
		if (!idle && (pollRequest == null || pollRequest.getStatus() == AsyncTask.Status.FINISHED)) {
			pollRequest = new PollRequest();
			pollRequest.execute("/add_wireless_poll.php?new_controller_id=" + controllerId);
			if (progress != null) {
				progress.setVisibility(View.VISIBLE);
				progress.setProgress(10);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Cancelling the current round stops the chain before the keep-screen-on flag is cleared.
		if (pollRequest != null)
			pollRequest.cancel(true);
		getActivity().getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}

	/**
	 * Carries a progress percentage and a raw HTML message from doInBackground to
	 * onProgressUpdate.
	 */
	private static class PollProgress {
		private int progressValue;
		private String progressString;

		PollProgress(int value, String message) {
			progressValue = value;
			progressString = message;
		}

		int getValue() {
			return progressValue;
		}

		String getString() {
			return progressString;
		}
	}

}
