package com.draravio.speakwithmarvin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One test for each of the app's jobs, run as the program joins them, then the rules that they
 * rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakWithMarvinActivityTest
{
	private Device m_device;

	@Before
	public void setUp() throws ReflectiveOperationException
	{
		Device.serve("marvin", true);
		m_device = new Device();
	}

	private String string(int id)
	{
		return m_device.m_activity.getString(id);
	}

	private SharedPreferences settings()
	{
		// The tests read the keys "APP_INIT", "ID" and "APP_RATED" from this file; defaults that
		// differ from the expected value show that the app wrote the key.
		return m_device.m_activity.getSharedPreferences(string(R.string.preference), Context.MODE_PRIVATE);
	}

	private View talkButton(Device device)
	{
		return device.m_activity.findViewById(R.id.imageViewMarvinMiddleButton2);
	}

	private static void startAtHalfVolume(Device device)
	{
		AudioManager audioManager = device.m_activity.getAudioManager();
		// (max + 1) / 2 rounds a half up as Math.round(max / 2F) does: max 15 gives 8 both ways,
		// and max 14 gives 7. The volume is then not under half, so the app shows no prompt.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + 1) / 2, 0);
		device.startTts();
	}

	private static String dialogText()
	{
		// A dialog without a title gives a text that starts with "|", as the rate test expects.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
	}

	@Test
	public void greetsOnTheFirstStartAndPulsesTheTalkButton()
	{
		// The views are checked before the engine starts, so they come from the layout alone.
		for (int id : new int[] { R.id.imageViewMarvinTopEyes, R.id.imageViewMarvinMiddleButton2, R.id.scrollView, R.id.textView })
		{
			assertNotNull(m_device.m_activity.findViewById(id));
		}
		startAtHalfVolume(m_device);

		assertTrue(m_device.text().startsWith("Marvin: " + string(R.string.hello_first_time)));
		assertEquals(View.VISIBLE, talkButton(m_device).getVisibility());
		assertNotNull(talkButton(m_device).getAnimation());
		// The default true can only come back false if the first greeting stored the flag.
		assertFalse(settings().getBoolean("APP_INIT", true));
	}

	@Test
	public void laterStartsGreetAgainWithoutThePulse()
	{
		startAtHalfVolume(m_device);
		m_device.say("Hello");
		// The later Device reads the same preferences, so it starts as a second start.
		Device later = new Device();
		startAtHalfVolume(later);

		assertTrue(later.text().contains(string(R.string.hello_second_time)));
		assertNull(talkButton(later).getAnimation());
	}

	@Test
	public void installsTheTtsDataUntilTheCheckPasses()
	{
		// answer returns the request it answered, which shows the order: the data check first,
		// then, after it fails, the install request, which is cancelled here.
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, m_device.answer(TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null).getAction());
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, m_device.answer(Activity.RESULT_CANCELED, null).getAction());
		// No engine is built while the data is missing; startAtHalfVolume then answers the next
		// request with the pass code.
		assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
		startAtHalfVolume(m_device);

		assertTrue(m_device.text().contains(string(R.string.hello_first_time)));
	}

	@Test
	public void lowVolumePromptSetsHalfVolumeThenGreets()
	{
		// The stream starts at volume 0, which is under half, so the prompt shows and the greeting
		// waits for it, as the empty screen shows.
		m_device.startTts();
		assertEquals(string(R.string.audioToHalfHead) + "|" + string(R.string.audioToHalfBody), dialogText());
		assertEquals("", m_device.text());
		Device.tap("yes");

		AudioManager audioManager = m_device.m_activity.getAudioManager();
		// e.g. max 15 gives round(7.5) = 8.
		assertEquals(Math.round(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2F), audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(m_device.text().contains(string(R.string.hello_first_time)));
	}

	@Test
	public void declinedOrDismissedVolumePromptStillGreets()
	{
		m_device.startTts();
		Device.tap("no");
		assertTrue(m_device.text().contains(string(R.string.hello_first_time)));
		assertEquals(0, m_device.m_activity.getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC));

		Device dismissed = new Device();
		dismissed.startTts();
		// cancel is not a tap, so settle has to run here to let the greeting through.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		Device.settle();
		assertTrue(dismissed.text().contains(string(R.string.hello_first_time)));
	}

	@Test
	public void talksWithTheBotUnderOneClientId()
	{
		startAtHalfVolume(m_device);
		// say returns the recogniser's request, so its language extra can be read.
		assertEquals(string(R.string.lang), m_device.say("café & CRÈME").getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		assertNull(talkButton(m_device).getAnimation());
		assertTrue(m_device.text().endsWith("You: Café & crème\n\nMarvin: You said: Café & crème. Tell me more."));
		// The spoken text drops the accents, the colon and "&", which leaves two spaces where "&"
		// stood.
		assertEquals("You said Cafe  creme. Tell me more.", Device.tts().getLastSpokenText());
		String clientId = settings().getString("ID", null);
		assertEquals(16, clientId.length());

		m_device.say("My name is Ann");
		m_device.say("What is my name");
		assertEquals("Your name is Ann.", Device.tts().getLastSpokenText());
		assertEquals(clientId, settings().getString("ID", null));
	}

	@Test
	public void showsEachTalkErrorAsASystemLineAndGoesOn() throws ReflectiveOperationException
	{
		talkButton(m_device).performClick();
		// The tap comes before startTts, so the app has no engine yet.
		assertTrue(m_device.text().endsWith("System: Error => Marvin can not speak, SST not present"));
		startAtHalfVolume(m_device);

		// With no bot on its port, the app's line reads as a timeout.
		Device.serve(null, true);
		m_device.say("Hello");
		assertTrue(m_device.text().endsWith("System: Error: Internet connection timeout"));

		// A bot under another id answers status 4 to the app's "marvin" requests.
		Device.serve("other", true);
		m_device.say("Hello");
		assertTrue(m_device.text().endsWith("System: Error: Marvin not available"));

		// A talk after the errors works again, so no error stops later ones.
		Device.serve("marvin", true);
		m_device.say("Hello");
		assertTrue(m_device.text().endsWith("Marvin: You said: Hello. Tell me more."));
	}

	@Test
	public void speaksTheWikiDefinitionWithoutListen()
	{
		startAtHalfVolume(m_device);
		// The bot answers with its [wiki] tag and the lookup URL for "cat", and the app shows the
		// wiki's extract in place of the bot's line.
		m_device.say("What is a cat");

		assertTrue(m_device.text().endsWith("Marvin: The cat (Felis catus), also called the domestic cat , is a small carnivorous mammal that people keep as a pet."));
		assertTrue(Device.tts().getLastSpokenText().startsWith("The cat Felis catus"));
	}

	@Test
	public void wikiTakesTheNextPageOfAnAmbiguousTitleElseSaysSorry() throws ReflectiveOperationException
	{
		startAtHalfVolume(m_device);
		Device.serve("marvin", false);
		m_device.say("What is a cat");
		assertEquals("Sorry I have not a definition for that.", Device.tts().getLastSpokenText());

		Device.serve("marvin", true);
		m_device.say("What is Mercury");
		assertTrue(m_device.text().endsWith("Marvin: Mercury is the first planet from the Sun and the smallest planet of the Solar System."));

		m_device.say("What is a zork");
		assertTrue(m_device.text().endsWith("Marvin: Sorry I have not a definition for that."));
	}

	@Test
	public void rateReplyAsksOnceThenOpensTheStore()
	{
		startAtHalfVolume(m_device);
		// The reply's [rate] tag brings up a dialog with no title.
		m_device.say("Rate Marvin");
		assertEquals("|" + string(R.string.showLikeBody), dialogText());
		assertFalse(settings().getBoolean("APP_RATED", true));
		Device.tap("yes");
		assertEquals(string(R.string.showRateHead) + "|" + string(R.string.showRateBody), dialogText());
		Device.tap("yes");
		assertEquals(string(R.string.playstoreUrl), shadowOf(m_device.m_activity).getNextStartedActivity().getDataString());

		int dialogs = ShadowDialog.getShownDialogs().size();
		// Once rated, the same reply shows no new dialog, only its text without the tag.
		m_device.say("Rate Marvin");
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertTrue(m_device.text().endsWith("Marvin: Thank you. Rate me in the store, if you can bear it."));
	}

	@Test
	public void dislikeLeadsToTheImproveDialog()
	{
		startAtHalfVolume(m_device);
		m_device.say("Rate Marvin");
		Device.tap("no");
		assertEquals(string(R.string.showImproveHead) + "|" + string(R.string.showImproveBody), dialogText());
		Device.tap("ok");
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void withoutARecogniserOffersItsDownload()
	{
		startAtHalfVolume(m_device);
		// With checkActivities on, an intent that no activity resolves is not started, so the
		// recogniser's request fails and the app offers the download.
		shadowOf(m_device.m_activity.getApplication()).checkActivities(true);
		talkButton(m_device).performClick();
		assertEquals(string(R.string.showDownloadHead) + "|" + string(R.string.showDownloadBody), dialogText());

		// Turned off again, so the store intent can start.
		shadowOf(m_device.m_activity.getApplication()).checkActivities(false);
		Device.tap("yes");
		assertEquals(string(R.string.playstoreUrl) + string(R.string.voiceRecognitionPackage), shadowOf(m_device.m_activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void eyesBlinkWhileSpeakingAndEndOnTheLine() throws InterruptedException
	{
		startAtHalfVolume(m_device);
		ImageView eyes = m_device.m_activity.findViewById(R.id.imageViewMarvinTopEyes);
		Set<Integer> shown = new HashSet<>();
		// A reply that cuts off the one before it gives no onDone for that one.
		Device.tts().getUtteranceProgressListener().onStart("1");
		Device.tts().getUtteranceProgressListener().onStart("1");
		// The blink runs on the main looper over time: eight ticks of 50 ms collect each drawable
		// shown, and both frames must appear.
		for (int tick = 0; tick < 8; tick++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			shown.add(shadowOf(eyes.getDrawable()).getCreatedFromResId());
		}
		assertTrue(shown.containsAll(Set.of(R.drawable.marvin_head_center_eye_sine, R.drawable.marvin_head_center_eye_cosine)));

		// A single onDone ends the blink even though two starts came before it.
		Device.tts().getUtteranceProgressListener().onDone("1");
		Device.settle();
		assertEquals(R.drawable.marvin_head_center_eye_line, shadowOf(eyes.getDrawable()).getCreatedFromResId());
	}

	@Test
	@Config(shadows = SpeakingTts.class)
	public void backStopsSpeechAndWarnsThenLeavingReleasesTts() throws Exception
	{
		startAtHalfVolume(m_device);
		// SpeakingTts reports speaking after the greeting, so back stops the engine and shows the
		// warning.
		m_device.back();
		assertTrue(Device.tts().isStopped());
		assertEquals(string(R.string.exitWarning), ShadowToast.getTextOfLatestToast());

		m_device.m_controller.pause().stop().destroy();
		// Destroying the activity shuts the engine down.
		assertTrue(Device.tts().isShutdown());

		// A bot reply that comes once the activity is collected is dropped.
		HttpPandoraAsyncTask pending = new HttpPandoraAsyncTask(m_device.m_activity, null, "Hello");
		// The field is private, so reflection clears the reference the task holds.
		Field activity = HttpPandoraAsyncTask.class.getDeclaredField("m_weakActivity");
		activity.setAccessible(true);
		((WeakReference<?>) activity.get(pending)).clear();
		// get() waits for the background work, so an exception there would fail the test; settle
		// then runs the result on the main looper.
		pending.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
		Device.settle();
	}

	/**
	 * The engine speaks from an utterance's start until it is stopped.
	 */
	@Implements(TextToSpeech.class)
	public static class SpeakingTts extends ShadowTextToSpeech
	{
		@Implementation
		protected boolean isSpeaking()
		{
			return getLastSpokenText() != null && !isStopped();
		}
	}
}
