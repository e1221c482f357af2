package com.draravio.speakwithmarvin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.InvocationTargetException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device's part for SpeakWithMarvinActivity under Robolectric: the TTS data check, the
 * engine's start, the speech recogniser, the user's taps and the back key. It also runs the
 * stand-ins of stubs/ in this process. MarvinStart and the tests drive the app through it.
 */
class Device
{
	private static HttpServer m_bot;
	private static HttpServer m_wiki;

	final ActivityController<SpeakWithMarvinActivity> m_controller;
	final SpeakWithMarvinActivity m_activity;

	Device()
	{
		m_controller = Robolectric.buildActivity(SpeakWithMarvinActivity.class).setup();
		m_activity = m_controller.get();
	}

	/**
	 * Answers the newest request for a result, as the activity that it started would, and returns
	 * the request.
	 */
	Intent answer(int resultCode, Intent data)
	{
		Intent request = shadowOf(m_activity).getNextStartedActivityForResult().intent;
		shadowOf(m_activity).receiveResult(request, resultCode, data);
		return request;
	}

	/**
	 * Answers the TTS data check as present, and has the engine report that it is ready.
	 */
	void startTts()
	{
		answer(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		tts().getOnInitListener().onInit(TextToSpeech.SUCCESS);
		settle();
	}

	/**
	 * A tap on the talk button, then the phrase as the speech recogniser's result. Returns the
	 * recogniser's request.
	 */
	Intent say(String phrase)
	{
		m_activity.findViewById(R.id.imageViewMarvinMiddleButton2).performClick();
		Intent request = answer(Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of(phrase))));
		settle();
		return request;
	}

	/**
	 * Taps the button of the dialog that shows whose text is the given word, e.g. "yes".
	 */
	static void tap(String word)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		for (int button = AlertDialog.BUTTON_NEUTRAL; button <= AlertDialog.BUTTON_POSITIVE; button++)
		{
			if (dialog.getButton(button).getText().toString().equalsIgnoreCase(word))
			{
				dialog.getButton(button).performClick();
			}
		}
		settle();
	}

	void back()
	{
		m_activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		m_activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
	}

	String text()
	{
		return ((TextView) m_activity.findViewById(R.id.textView)).getText().toString();
	}

	static ShadowTextToSpeech tts()
	{
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
	}

	/**
	 * Runs the main looper until the app's background tasks are done and their results are shown.
	 */
	static void settle()
	{
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 10000;
		for (int quiet = 0; quiet < 2 && System.currentTimeMillis() < end; )
		{
			shadowOf(Looper.getMainLooper()).idle();
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			quiet = pool.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
		}
	}

	/**
	 * Runs the bot stand-in for the bot id (none when null) and the wiki stand-in (when wiki), on
	 * the ports that the app's strings name, in place of those that this class ran before. A port
	 * that something else holds is left to it.
	 */
	static void serve(String botId, boolean wiki) throws ReflectiveOperationException
	{
		for (HttpServer server : new HttpServer[] { m_bot, m_wiki })
		{
			if (server != null)
			{
				server.stop(0);
			}
		}
		m_bot = botId == null ? null : stub("BotServer", "8090", botId);
		m_wiki = wiki ? stub("WikiServer", "8091") : null;
	}

	private static HttpServer stub(String name, String... args) throws ReflectiveOperationException
	{
		try
		{
			return (HttpServer) Class.forName(name).getMethod("start", String[].class).invoke(null, (Object) args);
		}
		catch (InvocationTargetException e)
		{
			if (e.getCause() instanceof BindException)
			{
				return null;
			}
			throw e;
		}
	}

	/**
	 * A text toast has a view on a device up to target SDK 29, and none under Robolectric: this
	 * gives it one. It is set in robolectric.properties.
	 */
	@Implements(Toast.class)
	public static class TextToast extends ShadowToast
	{
		@Implementation
		protected static Toast makeText(Context context, CharSequence text, int duration)
		{
			Toast toast = ShadowToast.makeText(context, text, duration);
			toast.setView(new TextView(context));
			return toast;
		}
	}
}
