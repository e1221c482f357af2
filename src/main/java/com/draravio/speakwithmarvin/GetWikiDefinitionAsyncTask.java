/*
 * Fetches the JSON at the given URL and passes the page extract to a listener. The request and the
 * JSON parsing run in doInBackground. The parsed object goes through publishProgress to the UI
 * thread, where onProgressUpdate takes the extract, filters it and calls the listener. The
 * listener gets null whenever the fetch, the parse or the lookup fails, and it has to be set
 * before the task publishes, or it gets no result.
 */
package com.draravio.speakwithmarvin;

import android.os.AsyncTask;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class GetWikiDefinitionAsyncTask extends AsyncTask<Void, JSONObject, Void>
{
	private String m_url;
	private OnWikiResponseListener m_listener;

	GetWikiDefinitionAsyncTask(String url)
	{
		m_url = url;
	}

	void setOnWikiResponseListener(OnWikiResponseListener listener)
	{
		m_listener = listener;
	}

	@Override
	protected Void doInBackground(Void... voids)
	{
		String httpResponse = Statics.getHttpResponse(m_url);
		JSONObject jsonObject = null;
		try
		{
			jsonObject = new JSONObject(httpResponse);
		}
		// A failed request gives a null response, on which JSONObject throws NullPointerException.
		catch (JSONException | NullPointerException e)
		{
			e.printStackTrace();
		}
		// jsonObject stays null when the request or parsing fails, so the listener receives null.
		publishProgress(jsonObject);

		return null;
	}

	@Override
	protected void onProgressUpdate(JSONObject... values)
	{
		super.onProgressUpdate(values);
		String text;

		if (m_listener != null)
		{
			if (values != null && values[0] != null)
			{
				try
				{
					// The extract comes from the first key that pages.keys() yields; if that text
					// is a "refer to" list, the next page's extract is used instead.
					JSONObject pages = values[0].getJSONObject("query").getJSONObject("pages");
					Iterator<String> keys = pages.keys();
					JSONObject page = pages.getJSONObject(keys.next());
					text = page.getString("extract");
					//For ambiguous wikipedia's definition, take the second
					if (text.contains("refer to:") || text.contains("refers to:"))
					{
						page = pages.getJSONObject(keys.next());
						text = page.getString("extract");
					}
					m_listener.onWikiResponseReady(wikiTextFilter(text));
				}
				catch (JSONException e)
				{
					m_listener.onWikiResponseReady(null);
				}
			}
			else
			{
				m_listener.onWikiResponseReady(null);
			}
		}
	}

	private String wikiTextFilter(String text)
	{
		// Strips the "listen" markers left in the extract. The full "(listen)" forms go first,
		// then the one-sided fragments, so "Foo (listen) bar" becomes "Foo  bar" and not "Foo (
		// bar".
		return (text.replaceAll("\\(listen\\)", "").replaceAll("\\( listen\\)", "").replaceAll("\\(listen \\)", "").replaceAll("listen\\)", "").replaceAll("listen \\)", "").replaceAll("\\(listen", "").replaceAll("\\( listen", ""));
	}

	public interface OnWikiResponseListener
	{
		void onWikiResponseReady(String finalText);
	}
}
