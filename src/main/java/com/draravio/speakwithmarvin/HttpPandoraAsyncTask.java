/*
 * Sends one user utterance to the bot service and sorts the reply into a response code. The
 * constructor builds the request URI from string resources on the UI thread. doInBackground
 * URL-encodes the input, performs the request, and parses the reply into a PandoraChatObject. It
 * then removes the wiki or rate markers and sets m_responseCode. onPostExecute passes the code,
 * the client id and the text to SpeakWithMarvinActivity.onPandoraRequestCompleted, and does
 * nothing if the activity has been collected.
 */
package com.draravio.speakwithmarvin;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

class HttpPandoraAsyncTask extends AsyncTask<Void, Void, Void>
{
	private final WeakReference<Activity> m_weakActivity;
	private String m_uri;
	private String m_input;
	private String m_clientId;
	private String m_responseString = null;
	/**
	 * A plain reply leaves this at its default of 0, which the activity treats as text to speak.
	 */
	private int m_responseCode;

	/**
	 * Positive codes mark special replies that need more handling, and negative codes mark
	 * failures.
	 */
	static final int CODE_WIKI = 1;
	static final int CODE_RATE = 2;
	static final int CODE_INTERNET_ERROR = -1;
	static final int CODE_BOT_ERROR = -2;
	static final int ENCODE_ERROR = -3;

	HttpPandoraAsyncTask(Activity activity, String clientId, String input)
	{
		m_weakActivity = new WeakReference<>(activity);
		String custIdParameter;

		// With no stored client id the custid parameter is left out; the reply's client id then
		// comes back through onPostExecute, and the activity saves it.
		if (clientId == null)
		{
			custIdParameter = "";
		}
		else
		{
			custIdParameter = "&custid=" + clientId;
		}

		//The input parameter is appended, URL-encoded, in doInBackground
		m_uri = activity.getResources().getString(R.string.bot_url) + activity.getResources().getString(R.string.botID) + custIdParameter;
		m_clientId = clientId;
		m_input = input;
	}

	//background
	@Override
	protected Void doInBackground(Void... voids)
	{
		String encodedInput = null;
		try
		{
			// For example, "What is life" becomes "What+is+life".
			encodedInput = URLEncoder.encode(m_input, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		// encodedInput stays null only when encoding throws.
		if (encodedInput == null)
		{
			m_responseCode = ENCODE_ERROR;
		}
		else
		{
			String response = Statics.getHttpResponse(m_uri + "&input=" + encodedInput);
			if (response == null)
			{
				m_responseCode = CODE_INTERNET_ERROR;
			}
			else
			{
				PandoraChatObject pandoraChatObject = Statics.getPandoraChatObject(response);

				// The client id and the message are read before the status check, so they are set
				// even for a bot error.
				m_clientId = pandoraChatObject.getClientId();
				m_responseString = pandoraChatObject.getMessage();

				// Once the activity is collected, the reply has nowhere to go.
				Activity activity = m_weakActivity.get();
				if (activity == null)
				{
					return null;
				}
				String openTag = activity.getResources().getString(R.string.wiki_start_tag);
				String closeTag = activity.getResources().getString(R.string.wiki_end_tag);
				// Any status but "0" is the bot's error, and comes with no message.
				if (!"0".equals(pandoraChatObject.getStatusCode()))
				{
					m_responseCode = CODE_BOT_ERROR;
				}
				else if (m_responseString.contains(openTag))
				{
					// The kept text starts just after openTag and runs to the end of closeTag; the
					// activity uses this text as the URL for GetWikiDefinitionAsyncTask.
					m_responseString = (m_responseString.substring(m_responseString.indexOf(openTag) + openTag.length(), m_responseString.indexOf(closeTag) + closeTag.length()));
					m_responseCode = CODE_WIKI;
				}
				else if (m_responseString.startsWith(activity.getResources().getString(R.string.rate_tag)))
				{
					//Just remove the rate tag: the condition is checked in the Activity
					m_responseString = m_responseString.replace(activity.getResources().getString(R.string.rate_tag), "");
					m_responseCode = CODE_RATE;
				}
			}
		}

		return null;
	}

	//ui
	@Override
	protected void onPostExecute(Void aVoid)
	{
		super.onPostExecute(aVoid);
		// The cast requires that the activity given to the constructor is a
		// SpeakWithMarvinActivity.
		SpeakWithMarvinActivity activity = (SpeakWithMarvinActivity) m_weakActivity.get();
		if (activity != null)
		{
			activity.onPandoraRequestCompleted(m_responseCode, m_clientId, m_responseString);
		}
	}
}
