/*
 * Runs a spoken conversation with the bot. onCreate starts a text-to-speech data check, and
 * onActivityResult repeats check and install until it passes, then creates the engine. onInit then
 * greets, after a volume dialog if the volume is low. Tapping the button starts speech
 * recognition; the recognised text is shown and sent through HttpPandoraAsyncTask.
 * onPandoraRequestCompleted routes the reply to an error line, a wiki lookup, the like dialog or
 * speech. actionMarvin stores the text in m_marvinOutputEntry, and the utterance listener prints
 * that text when speech starts, while the eye blinker runs until the speech ends.
 */
package com.draravio.speakwithmarvin;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Locale;

public class SpeakWithMarvinActivity extends AppCompatActivity implements View.OnClickListener, TextToSpeech.OnInitListener
{
	/**
	 * The request codes tell onActivityResult which of the three started activities has returned.
	 */
	private static final int TTS_CHECK_CODE = 2;
	private static final int TTS_INSTALL_CODE = 3;
	private static final int STT_CODE = 1;
	private static final Locale LOCALE_LANGUAGE = Locale.UK;

	private SharedPreferences m_settings;
	private boolean m_isFirstTime;
	private boolean m_isNotRated;

	private AudioManager m_audioManager;

	private TextView m_textView;
	private TextToSpeech m_tts;
	private Bundle m_ttsParams = null;
	private ImageView m_button2ImageView;
	private ScrollView m_scrollView;
	private BlinkingAsyncTask m_blinker;
	private MediaPlayer m_mediaPlayer;
	/**
	 * first is true for a reply that continues the conversation and false for a greeting; second
	 * is the text that onStart prints once speech begins.
	 */
	private Pair<Boolean, String> m_marvinOutputEntry;
	private Toast m_exitToast;

	public AudioManager getAudioManager()
	{
		return m_audioManager;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_speak_with_marvin);

		// The volume keys act on the music stream, the same stream the half-volume dialog sets.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		m_settings = getSharedPreferences(getResources().getString(R.string.preference), Context.MODE_PRIVATE);
		m_exitToast = Toast.makeText(this, getResources().getString(R.string.exitWarning), Toast.LENGTH_SHORT);
		m_isFirstTime = Statics.loadIsFirstTime(m_settings);
		m_isNotRated = Statics.loadIsNotRated(m_settings);

		m_audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		m_mediaPlayer = new MediaPlayer();
		m_marvinOutputEntry = new Pair<>(false, "");

		m_button2ImageView = findViewById(R.id.imageViewMarvinMiddleButton2);
		m_button2ImageView.setOnClickListener(this);

		m_scrollView = findViewById(R.id.scrollView);
		m_textView = findViewById(R.id.textView);
		m_textView.setMovementMethod(LinkMovementMethod.getInstance());

		Intent checkIntent = new Intent().setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		// m_tts stays null until this check passes, so a tap before then gets an error line and
		// not recognition.
		startActivityForResult(checkIntent, TTS_CHECK_CODE);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		enableEyeBlinking(false);
		// The engine is only stopped here and kept for reuse; it is shut down in onDestroy.
		if (m_tts != null && m_tts.isSpeaking())
		{
			m_tts.stop();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (m_tts != null)
		{
			if (m_tts.isSpeaking())
			{
				m_tts.stop();
			}
			m_tts.shutdown();
		}
		if (m_mediaPlayer != null)
		{
			if (m_mediaPlayer.isPlaying())
			{
				m_mediaPlayer.stop();
			}
			m_mediaPlayer.reset();
			m_mediaPlayer.release();
			// Clearing the field stops later code from using the released player.
			m_mediaPlayer = null;
		}
	}

	@Override
	public void onBackPressed()
	{
		if (m_tts != null && m_tts.isSpeaking())
		{
			m_tts.stop();
		}
		enableEyeBlinking(false);
		//Check if the toast is shown
		if (m_exitToast.getView().getWindowToken() == null)
		{
			m_exitToast.show();
		}
		else
		{
			m_exitToast.cancel();
			super.onBackPressed();
		}
	}

	//onActivityResult() = Callback for an activity we started, triggered when the activity has ended
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		//TTS
		if (requestCode == TTS_CHECK_CODE)
		{
			//Start the TextToSpeech engine
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)
			{
				// The activity is passed as the OnInitListener, so onInit runs once the engine is
				// ready.
				m_tts = new TextToSpeech(this, this);
			}
			//Install the TextToSpeech engine
			else
			{
				Intent installIntent = new Intent().setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				startActivityForResult(installIntent, TTS_INSTALL_CODE);
			}
		}
		else if (requestCode == TTS_INSTALL_CODE)
		{
			// After any install attempt the check runs again, so the engine is created only once a
			// check passes.
			Intent checkIntent = new Intent().setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
			startActivityForResult(checkIntent, TTS_CHECK_CODE);
		}

		//STT
		//check to see if this is our request for the speech recognition service
		else if (requestCode == STT_CODE && resultCode == RESULT_OK && data != null)
		{
			//get data from the Intent object
			ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			// RecognizerIntent orders its results by confidence, so index 0 is the best match.
			String result = results.get(0);

			//Capitalise first letter
			result = (result.substring(0, 1).toUpperCase() + result.substring(1).toLowerCase());

			actionUser(result);

			//Pandora Query Start
			String clientId = Statics.loadID(m_settings);
			HttpPandoraAsyncTask pandoraTask = new HttpPandoraAsyncTask(this, clientId, result);
			pandoraTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	//onInit() = call when the TextToSpeech engine has initialised.
	@Override
	public void onInit(int status)
	{
		//check for successful instantiation
		if (status == TextToSpeech.SUCCESS)
		{
			Bundle callbackBundle = new Bundle();
			callbackBundle.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "");
			m_ttsParams = callbackBundle;

			m_tts.setLanguage(LOCALE_LANGUAGE);

			// The callbacks run off the UI thread, so onStart posts its view changes with
			// runOnUiThread.
			m_tts.setOnUtteranceProgressListener(new UtteranceProgressListener()
			{
				@Override
				public void onStart(String utteranceId)
				{
					runOnUiThread(() ->
					{
						// A continuation starts with two line breaks. A greeting shows the button,
						// and on the first run it also starts the pulse animation and clears the
						// stored first-time flag.
						if (m_marvinOutputEntry.first)
						{
							m_textView.append(Html.fromHtml(getResources().getString(R.string.marvin_CDATA, "<br><br>", m_marvinOutputEntry.second)));
						}
						else
						{
							m_button2ImageView.setVisibility(View.VISIBLE);
							if (m_isFirstTime)
							{
								enableButtonAnimation(m_button2ImageView);
								Statics.setIsFirstTimeToFalse(m_settings);
							}
							m_textView.append(Html.fromHtml(getResources().getString(R.string.marvin_CDATA, "", m_marvinOutputEntry.second)));
						}
						m_scrollView.post(() -> m_scrollView.smoothScrollTo(0, m_textView.getHeight()));
					});

					enableEyeBlinking(true);
				}

				@Override
				public void onDone(String utteranceId)
				{
					enableEyeBlinking(false);
				}

				@Override
				public void onError(String utteranceId)
				{
					enableEyeBlinking(false);
				}
			});

			// The greeting waits until the engine is ready, because actionMarvin cannot speak
			// without m_tts.
			startAudioToHalfAction();
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.imageViewMarvinMiddleButton2)
		{
			// Any tap stops the first-run pulse animation.
			disableButtonAnimation(m_button2ImageView);
			if (m_tts != null)
			{
				startVoiceRecognitionActivity();
			}
			else
			{
				actionSystem("Error => Marvin can not speak, SST not present");
			}
		}
	}

	public void onPandoraRequestCompleted(int responseCode, String clientId, String responseString)
	{
		// The three error codes only add a system line. Any other code (0, CODE_WIKI or CODE_RATE)
		// first stores the reply's client id and then picks what to do.
		switch (responseCode)
		{
			case HttpPandoraAsyncTask.ENCODE_ERROR:
				actionSystem("Error: encoding language");
				break;

			case HttpPandoraAsyncTask.CODE_INTERNET_ERROR:
				actionSystem("Error: Internet connection timeout");
				break;

			case HttpPandoraAsyncTask.CODE_BOT_ERROR:
				actionSystem("Error: Marvin not available");
				break;

			default:
			{
				// The id is written only when it differs from the stored one; a null id leaves the
				// stored one in place.
				if (clientId != null)
					if (!clientId.equals(Statics.loadID(m_settings)))
					{
						Statics.saveID(m_settings, clientId);
					}

				if (responseCode == HttpPandoraAsyncTask.CODE_WIKI)
				{
					GetWikiDefinitionAsyncTask wikiQuery = new GetWikiDefinitionAsyncTask(responseString);
					wikiQuery.setOnWikiResponseListener(finalText ->
					{
						if (finalText != null)
						{
							actionMarvin(true, finalText);
						}
						else
						{
							actionMarvin(true, "Sorry I have not a definition for that.");
						}
					});
					wikiQuery.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				else if (responseCode == HttpPandoraAsyncTask.CODE_RATE && m_isNotRated)
				{
					DialogBuilder.showLikeDialog(this);
					// Both the saved flag and the field are cleared, so the like dialog appears at
					// most once.
					Statics.setIsNotRatedFalse(m_settings);
					m_isNotRated = false;
				}
				else
				{
					actionMarvin(true, Statics.customHtmlConverter(responseString));
				}
			}
			break;
		}
	}

	//startVoiceRecognitionActivity() = Start the voice recogniser activity
	private void startVoiceRecognitionActivity()
	{
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		// The recognition language comes from the lang resource, not from LOCALE_LANGUAGE.
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, getResources().getString(R.string.lang));
		try
		{
			startActivityForResult(intent, STT_CODE);
		}
		//if speech recognition not present
		catch (ActivityNotFoundException e)
		{
			DialogBuilder.showDownloadDialog(this);
		}
	}

	private void startAudioToHalfAction()
	{
		if (Statics.isAudioVolumeUnderHalf(m_audioManager))
		{
			DialogBuilder.showAudioToHalfDialog(this);
		}
		else
		{
			sayWelcomeGreeting();
		}
	}

	public void sayWelcomeGreeting()
	{
		// No stored client id means no reply has ever been saved, so the first-time greeting is
		// used.
		if (Statics.loadID(m_settings) == null)
		{
			actionMarvin(false, getResources().getString(R.string.hello_first_time));
		}
		else
		{
			actionMarvin(false, getResources().getString(R.string.hello_second_time));
		}
	}

	private void actionMarvin(boolean isContinued, String value)
	{
		//Use pair to disambiguate isContinued flag in onStart listener
		m_marvinOutputEntry = new Pair<>(isContinued, value);

		if (m_tts != null)
		{
			//Remove CDATA tags
			value = Html.fromHtml(Html.fromHtml(value).toString()).toString();

			// NFD splits an accented letter into its base letter and a combining mark, which the
			// next filter drops, so "café" becomes "cafe".
			value = Normalizer.normalize(value, Normalizer.Form.NFD);
			// Every character except letters, digits, spaces and , . ' ? ! _ - is removed before
			// speaking.
			value = value.replaceAll("[^A-Za-z0-9 ,.'?!_\\-]", "");
			// QUEUE_FLUSH cuts off any speech in progress, and m_marvinOutputEntry has already
			// been replaced, so onStart prints the new text.
			m_tts.speak(value, TextToSpeech.QUEUE_FLUSH, m_ttsParams, "1");
		}
		else
		{
			actionSystem("TTS Not available");
		}

	}

	private void actionUser(String value)
	{
		m_textView.append(Html.fromHtml(getResources().getString(R.string.user_CDATA, value)));
		// The scroll is posted so that it runs after the appended text has been laid out and the
		// view has grown.
		m_scrollView.post(() -> m_scrollView.smoothScrollTo(0, m_textView.getHeight()));
	}

	private void actionSystem(String value)
	{
		m_textView.append(Html.fromHtml(getResources().getString(R.string.system_CDATA, value)));
		m_scrollView.post(() -> m_scrollView.smoothScrollTo(0, m_textView.getHeight()));
	}

	private void enableEyeBlinking(boolean isToBeEnabled)
	{
		if (isToBeEnabled)
		{
			// A reply spoken over another gives no onDone for the one that it cuts off, so its
			// blinker stops here.
			enableEyeBlinking(false);
			ImageView view = findViewById(R.id.imageViewMarvinTopEyes);
			// A new task is made for each utterance, and it keeps only a weak reference to the
			// eyes view.
			m_blinker = new BlinkingAsyncTask(view);
			m_blinker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			if (m_blinker != null)
			{
				// stopBlinker makes the task leave its loop, and its onPostExecute then shows the
				// line image.
				m_blinker.stopBlinker();
				m_blinker = null;
			}
		}
	}

	private void enableButtonAnimation(View view)
	{
		// An animation that is already running is left alone, so repeated calls do not restart the
		// pulse.
		if (view != null && view.getAnimation() == null)
		{
			// The button scales between 100% and 75% around its centre, 750 ms each way, and
			// repeats until disableButtonAnimation clears it.
			ScaleAnimation anim = new ScaleAnimation(1.0f, 0.75f, 1.0f, 0.75f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setInterpolator(new AccelerateInterpolator());
			anim.setRepeatCount(Animation.INFINITE);
			anim.setRepeatMode(Animation.REVERSE);
			anim.setDuration(750);
			view.startAnimation(anim);
		}
	}

	private void disableButtonAnimation(View view)
	{
		if (view != null)
		{
			view.setAnimation(null);
		}
	}
}
