/*
 * Static helpers that each build an AlertDialog on the given activity and show it at once. The
 * half-volume dialog always leads to the welcome greeting, whichever way it closes. The like
 * dialog branches into the rate dialog or the improve dialog. The download and rate dialogs open a
 * store page with an ACTION_VIEW intent.
 */
package com.draravio.speakwithmarvin;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

class DialogBuilder
{
	static void showAudioToHalfDialog(final SpeakWithMarvinActivity activity)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setTitle(activity.getResources().getString(R.string.audioToHalfHead));
		builder.setMessage(activity.getResources().getString(R.string.audioToHalfBody));

		// The music stream is set to half its maximum, rounded: a maximum of 15 gives 7.5, which
		// rounds to 8; FLAG_SHOW_UI shows the system volume panel while it changes.
		builder.setPositiveButton(activity.getResources().getString(R.string.yes), (dialog, which) ->
		{
			activity.getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC,
					Math.round(activity.getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2.0f),
					AudioManager.FLAG_SHOW_UI);
			// Yes, No and cancel (back key or a touch outside the dialog) all end in
			// sayWelcomeGreeting, so Marvin greets once the dialog closes, whichever way it
			// closes.
			activity.sayWelcomeGreeting();
		}).setNegativeButton(R.string.no, (dialog, which) -> activity.sayWelcomeGreeting())
				.setOnCancelListener(dialog -> activity.sayWelcomeGreeting());

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	static void showDownloadDialog(final SpeakWithMarvinActivity activity)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getResources().getString(R.string.showDownloadHead));
		builder.setMessage(activity.getResources().getString(R.string.showDownloadBody));
		// The page address is the store URL resource with the recognition package name appended,
		// so the page opens on that package; there is no negative button, so dismissing the dialog
		// does nothing.
		builder.setPositiveButton(activity.getResources().getString(R.string.yes), (dialog, which) ->
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(activity.getResources().getString(R.string.playstoreUrl) + activity.getResources().getString(R.string.voiceRecognitionPackage)));
			activity.startActivity(intent);
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	static void showLikeDialog(final SpeakWithMarvinActivity activity)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setMessage(activity.getResources().getString(R.string.showLikeBody));
		// Yes goes on to the rate dialog and No goes on to the improve dialog, so only one of them
		// follows.
		builder.setPositiveButton(activity.getResources().getString(R.string.yes), (dialog, which) -> showRateDialog(activity));
		builder.setNegativeButton(activity.getResources().getString(R.string.no), (dialog, which) -> showImproveDialog(activity));

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	static void showRateDialog(final SpeakWithMarvinActivity activity)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setTitle(activity.getResources().getString(R.string.showRateHead));
		builder.setMessage(activity.getResources().getString(R.string.showRateBody));

		// Unlike the download dialog, this opens the store URL resource on its own, with nothing
		// appended.
		builder.setPositiveButton(activity.getResources().getString(R.string.yes), (dialog, which) ->
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(activity.getResources().getString(R.string.playstoreUrl)));
			activity.startActivity(intent);
		});

		// A null listener means No only closes the dialog.
		builder.setNegativeButton(activity.getResources().getString(R.string.no), null);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	static void showImproveDialog(final SpeakWithMarvinActivity activity)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setTitle(activity.getResources().getString(R.string.showImproveHead));
		builder.setMessage(activity.getResources().getString(R.string.showImproveBody));

		// The single OK button only closes the dialog.
		builder.setPositiveButton(activity.getResources().getString(R.string.ok), null);

		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
