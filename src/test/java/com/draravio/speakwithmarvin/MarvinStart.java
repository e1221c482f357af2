package com.draravio.speakwithmarvin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, with Robolectric as its host (not a test: mvn test leaves it out). It runs the
 * stand-ins of stubs/ unless they run already, starts SpeakWithMarvinActivity, plays the device's
 * part, and takes the user's actions in order from the property "say": a quoted phrase is said
 * to the talk button, [yes], [no] or [ok] taps that dialog button, [back] presses the back key.
 * After each action it prints what a user would see and hear.
 */
@RunWith(RobolectricTestRunner.class)
public class MarvinStart
{
	private Device m_device;
	private int m_textLength;
	private int m_spoken;
	private int m_dialogs;
	private int m_toasts;

	@Test
	public void start() throws ReflectiveOperationException
	{
		Device.serve("marvin", true);
		m_device = new Device();
		m_device.startTts();
		show("start");
		Matcher action = Pattern.compile("\\[(\\w+)]|\"([^\"]*)\"").matcher(System.getProperty("say", ""));
		while (action.find())
		{
			if (action.group(2) != null)
			{
				m_device.say(action.group(2));
			}
			else if (action.group(1).equals("back"))
			{
				m_device.back();
			}
			else
			{
				Device.tap(action.group(1));
			}
			show(action.group());
		}
	}

	private void show(String action)
	{
		System.out.println("== " + action);
		String text = m_device.text();
		if (text.length() > m_textLength)
		{
			System.out.println("screen: " + text.substring(m_textLength).trim());
			m_textLength = text.length();
		}
		List<String> spoken = Device.tts().getSpokenTextList();
		for (; m_spoken < spoken.size(); m_spoken++)
		{
			System.out.println("speaks: " + spoken.get(m_spoken));
		}
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (; m_dialogs < dialogs.size(); m_dialogs++)
		{
			AlertDialog dialog = (AlertDialog) dialogs.get(m_dialogs);
			StringBuilder buttons = new StringBuilder();
			for (int button = AlertDialog.BUTTON_POSITIVE; button >= AlertDialog.BUTTON_NEUTRAL; button--)
			{
				buttons.append(dialog.getButton(button).getText().length() > 0 ? " [" + dialog.getButton(button).getText() + "]" : "");
			}
			System.out.println("dialog: " + shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage() + " |" + buttons);
		}
		for (Intent intent; (intent = shadowOf(m_device.m_activity).getNextStartedActivity()) != null; )
		{
			System.out.println("starts: " + intent.getAction() + (intent.getData() == null ? "" : " " + intent.getData()));
		}
		for (; m_toasts < ShadowToast.shownToastCount(); m_toasts++)
		{
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		if (m_device.m_activity.isFinishing())
		{
			System.out.println("the activity finished");
		}
	}
}
