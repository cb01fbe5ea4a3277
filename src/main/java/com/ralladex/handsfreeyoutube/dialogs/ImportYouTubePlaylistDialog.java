/*
 * Imports a YouTube playlist through one layout with three states: a progress bar, an ask panel
 * showing the playlist title, and an error panel with retry. On creation it requests the
 * playlist's title from the YouTube Data API. The OK button then pages through the playlist's
 * items, collecting Videos into importedItems until no nextPageToken comes back, and hands a copy
 * to the ImportCallback. Each request takes a key from ApiKeyManager. A quota error marks that key
 * invalid and repeats the same request with whatever key getKey returns next. Dismissing the
 * dialog cancels the current request.
 */
package com.ralladex.handsfreeyoutube.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ralladex.handsfreemusic.R;
import com.ralladex.handsfreeyoutube.data.OkHttpTask;
import com.ralladex.handsfreeyoutube.model.Video;
import com.ralladex.handsfreeyoutube.network.ApiKeyManager;

import okhttp3.Response;
import okhttp3.Request;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportYouTubePlaylistDialog extends DialogFragment implements View.OnClickListener
{
	private View progressView;
	private View askView;
	private TextView askTextView;
	private View importOkButton;
	private View errorView;
	private TextView errorTextView;
	private View retryButton;

	/**
	 * Holds only the latest request, since each fetch replaces it, so onDismiss cancels whichever
	 * details or page request is current.
	 */
	private OkHttpTask fetchTask;
	private ImportCallback callback;

	private String playlistTitle;
	/**
	 * Must be set before onCreateDialog, which starts the details request with it.
	 */
	public String playlistId;
	/**
	 * Accumulates Videos across pages in the order received. fetchFirstPage clears it, so each new
	 * import starts from an empty list.
	 */
	private ArrayList<Video> importedItems = new ArrayList<>();

	private void fetchPlaylistDetails()
	{
		final String apiKey = ApiKeyManager.getInstance().getKey();
		// When ApiKeyManager has no key, no request is made and the views stay as they are.
		if (apiKey == null)
			return;
		String url = String.format("https://www.googleapis.com/youtube/v3/playlists?part=snippet&id=%s&key=%s", playlistId, apiKey);
		Request.Builder requestBuilder = new Request.Builder();
		requestBuilder.url(url);
		Request request = requestBuilder.build();
		// The key is captured so that a quota error marks exactly the key this request used.
		fetchTask = new OkHttpTask(new OkHttpTask.TaskCallback() {
			@Override public void onResult(Response response) {
				handleDetailsResponse(apiKey, response);
			}
		});
		fetchTask.execute(request);
	}

	/**
	 * A null response or body, a parse failure, or a reply lacking items[0].snippet shows the
	 * details error. A usageLimits or youtube.quota error domain retries with another key instead.
	 * Any other error domain falls through to the items check.
	 */
	private void handleDetailsResponse(String apiKey, Response response)
	{
		if (response == null)
		{
			// error
			showDetailsError();
			return;
		}
		if (response.body() == null)
		{
			// error
			showDetailsError();
			return;
		}

		try
		{
			// string() reads the whole body at once and can throw IOException, which the catch
			// below turns into the details error.
			String json = response.body().string();
			JSONObject playlistsListJson = new JSONObject(json);
			if (playlistsListJson.has("error"))
			{
				JSONArray errors = playlistsListJson.getJSONObject("error").getJSONArray("errors");
				for (int i = 0; i < errors.length(); ++i)
				{
					if (errors.getJSONObject(i).getString("domain").equals("usageLimits") || errors.getJSONObject(i).getString("domain").equals("youtube.quota"))
					{
						// quota exceeded: drop this key and retry with another one
						ApiKeyManager.getInstance().markKeyInvalid(apiKey);
						fetchPlaylistDetails();
						return;
					}
				}
			}

			JSONArray items = playlistsListJson.optJSONArray("items");
			if (items == null || items.length() == 0)
			{
				// error
				showDetailsError();
				return;
			}

			JSONObject item = items.optJSONObject(0);
			if (item == null)
			{
				// error
				showDetailsError();
				return;
			}
			JSONObject snippet = item.optJSONObject("snippet");
			if (snippet == null)
			{
				// error
				showDetailsError();
				return;
			}
			playlistTitle = snippet.optString("title");
			// The ask panel appears only after a snippet is found, and its OK button starts the
			// item import.
			askTextView.setText(getString(R.string.ImportYouTubePlaylistAsk, playlistTitle));
			progressView.setVisibility(View.GONE);
			askView.setVisibility(View.VISIBLE);

		} catch (IOException | JSONException e)
		{
			// error
			showDetailsError();
			return;
		}
	}

	private void fetchFirstPage()
	{
		// Clearing first makes a retry start over instead of appending pages that were already
		// collected.
		importedItems.clear();
		fetchItemsPage(null);
	}

	private void fetchItemsPage(final String pageToken)
	{
		final String apiKey = ApiKeyManager.getInstance().getKey();
		if (apiKey == null)
			return;
		// The first page has no pageToken. Each later page appends the token returned with the
		// page before it.
		String url = String.format("https://www.googleapis.com/youtube/v3/playlistItems?part=snippet,contentDetails&playlistId=%s&resultsPerPage=40&key=%s", playlistId, apiKey);
		if (pageToken != null)
			url += "&pageToken=" + pageToken;
		Request.Builder requestBuilder = new Request.Builder();
		requestBuilder.url(url);
		Request request = requestBuilder.build();
		fetchTask = new OkHttpTask(new OkHttpTask.TaskCallback() {
			@Override public void onResult(Response response) {
				// pageToken is captured so a quota retry asks for the same page again and keeps
				// the items already collected.
				handleItemsPage(apiKey, pageToken, response);
			}
		});
		fetchTask.execute(request);
	}

	/**
	 * Appends one page of items, then either requests the next page or delivers the finished list.
	 * Example: if pages A and B carry a nextPageToken and page C does not, three requests run and
	 * the callback receives the items of A, B and C in that order. A null response or body,
	 * missing or empty items, and parse errors show the import error.
	 */
	private void handleItemsPage(String apiKey, String pageToken, Response response)
	{
		if (response == null)
		{
			// error
			showImportError();
			return;
		}
		if (response.body() == null)
		{
			// error
			showImportError();
			return;
		}

		try
		{
			String json = response.body().string();
			JSONObject playlistItemsListJson = new JSONObject(json);
			if (playlistItemsListJson.has("error"))
			{
				JSONArray errors = playlistItemsListJson.getJSONObject("error").getJSONArray("errors");
				for (int i = 0; i < errors.length(); ++i)
				{
					if (errors.getJSONObject(i).getString("domain").equals("usageLimits") || errors.getJSONObject(i).getString("domain").equals("youtube.quota"))
					{
						// quota exceeded: drop this key and retry with another one
						ApiKeyManager.getInstance().markKeyInvalid(apiKey);
						fetchItemsPage(pageToken);
						return;
					}
				}
				showImportError();
			}

			JSONArray items = playlistItemsListJson.optJSONArray("items");
			if (items == null)
			{
				// error
				showImportError();
				return;
			}
			if (items.length() == 0)
			{
				// error
				showImportError();
				return;
			}

			for (int i = 0; i < items.length(); ++i)
			{
				Video video = Video.fromPlaylistItemJson(items.optJSONObject(i));
				importedItems.add(video);
			}
			// A null fallback makes a missing token end the paging instead of producing a token
			// string.
			String nextPageToken = playlistItemsListJson.optString("nextPageToken", null);
			if (nextPageToken != null)
			{
				fetchItemsPage(playlistItemsListJson.optString("nextPageToken"));
			}
			else
			{
				// Passing a copy means later clears of importedItems, such as on retry, do not
				// change the list the caller received.
				if (callback != null)
					callback.onPlaylistLoaded(playlistTitle, new ArrayList<>(importedItems));
			}
		} catch (IOException | JSONException e)
		{
			// error
			showImportError();
			return;
		}
	}

	/**
	 * Each error method rebinds the single retry button, so retry repeats the phase that failed:
	 * here the details request, in showImportError the whole item import.
	 */
	private void showDetailsError()
	{
		progressView.setVisibility(View.GONE);
		errorView.setVisibility(View.VISIBLE);
		errorTextView.setText(R.string.ImportYouTubePlaylist_CheckingPlaylistDetailsFailed);
		retryButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				progressView.setVisibility(View.VISIBLE);
				askView.setVisibility(View.GONE);
				errorView.setVisibility(View.GONE);
				fetchPlaylistDetails();
			}
		});
	}

	/**
	 * Retry restarts from the first page through fetchFirstPage, discarding any pages already
	 * collected.
	 */
	private void showImportError()
	{
		progressView.setVisibility(View.GONE);
		errorView.setVisibility(View.VISIBLE);
		errorTextView.setText(R.string.ImportYouTubePlaylist_ImportingFailed);
		retryButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				progressView.setVisibility(View.VISIBLE);
				askView.setVisibility(View.GONE);
				errorView.setVisibility(View.GONE);
				fetchFirstPage();
			}
		});
	}

	public void setCallback(ImportCallback callback)
	{
		this.callback = callback;
	}

	@Override public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.ButtonImportPlaylistOk:
				// Hiding the ask panel while the import runs means its OK button cannot start a
				// second import.
				progressView.setVisibility(View.VISIBLE);
				askView.setVisibility(View.GONE);
				fetchFirstPage();
				break;
			case R.id.ButtonCancel:
				dismiss();
				break;
		}
	}

	/**
	 * Runs whether the dialog closes by Cancel, back or an outside touch, and cancels only the
	 * latest request task.
	 */
	@Override public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		if (fetchTask != null)
			fetchTask.cancel(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();

		View loadingLayoutView = inflater.inflate(R.layout.dialog_import_youtube_playlist, null);
		progressView = loadingLayoutView.findViewById(R.id.ProgressBar);
		askView = loadingLayoutView.findViewById(R.id.LayoutImportAsk);
		askTextView = loadingLayoutView.findViewById(R.id.TextViewImportAsk);
		importOkButton = loadingLayoutView.findViewById(R.id.ButtonImportPlaylistOk);
		errorView = loadingLayoutView.findViewById(R.id.LayoutError);
		errorTextView = loadingLayoutView.findViewById(R.id.TextViewErrorMessage);
		retryButton = loadingLayoutView.findViewById(R.id.ButtonRetry);

		importOkButton.setOnClickListener(this);
		loadingLayoutView.findViewById(R.id.ButtonCancel).setOnClickListener(this);

		builder.setView(loadingLayoutView);
		// The details request starts while the dialog is being built. The view fields above must
		// already be assigned because its handlers and the error methods write to them.
		fetchPlaylistDetails();

		return builder.create();
	}

	/**
	 * Receives the title and every item collected across all pages. It is not called when any step
	 * fails.
	 */
	public interface ImportCallback
	{
		public void onPlaylistLoaded(String playlistTitle, ArrayList<Video> items);
	}
}
