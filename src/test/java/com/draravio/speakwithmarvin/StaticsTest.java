/*
 * Checks Statics' reading of the bot's XML reply and its rule for a music volume under half, on
 * Robolectric's audio manager.
 */
package com.draravio.speakwithmarvin;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StaticsTest
{
	@Test
	public void readsTheBotsStatusMessageAndId()
	{
		// The message comes back with its entities decoded and its last character, the space,
		// dropped.
		PandoraChatObject reply = Statics.getPandoraChatObject("<result status=\"0\" botid=\"marvin\" custid=\"0123456789abcdef\"><input>Hi</input><that>Tom &amp; Jerry &lt;3 </that></result>");
		assertEquals("0", reply.getStatusCode());
		assertEquals("Tom & Jerry <3", reply.getMessage());
		assertEquals("0123456789abcdef", reply.getClientId());

		// A reply without a that element gives a null message.
		PandoraChatObject error = Statics.getPandoraChatObject("<result status=\"4\" botid=\"other\"><input>Hi</input></result>");
		assertEquals("4", error.getStatusCode());
		assertNull(error.getMessage());

		assertEquals("<b>Hi</b>", Statics.customHtmlConverter("((b))Hi((/b))"));
	}

	@Test
	public void volumeUnderHalfOfTheMaximumRounded()
	{
		AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// e.g. max 15 gives half 8, so 7 counts as under and 8 does not.
		int half = Math.round(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2F);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, half - 1, 0);
		assertTrue(Statics.isAudioVolumeUnderHalf(audioManager));
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, half, 0);
		assertFalse(Statics.isAudioVolumeUnderHalf(audioManager));
	}
}
