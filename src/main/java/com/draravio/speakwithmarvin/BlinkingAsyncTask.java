package com.draravio.speakwithmarvin;

import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Alternates the eye image every 75 ms while running, then leaves it on the line image once the
 * task finishes normally.
 */
class BlinkingAsyncTask extends AsyncTask<Void, Void, Void>
{
	private final WeakReference<ImageView> m_weakImageView;
	private boolean m_running;
	private boolean m_showCosineNext;
	private static final int BLINK_INTERVAL = 75;

	BlinkingAsyncTask(ImageView view)
	{
		m_running = true;
		m_showCosineNext = true;
		m_weakImageView = new WeakReference<>(view);
	}

	@Override
	protected Void doInBackground(Void... voids)
	{
		while (!isCancelled() && m_running)
		{
			try
			{
				Thread.sleep(BLINK_INTERVAL);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}

			publishProgress();
		}
		// One last update after the loop: with m_running false it always shows cosine and clears
		// m_showCosineNext.
		publishProgress();

		return null;
	}

	@Override
	protected void onProgressUpdate(Void... values)
	{
		super.onProgressUpdate(values);

		// m_showCosineNext starts true, so the first tick shows cosine and later ticks alternate
		// sine and cosine while m_running holds.
		if (!m_showCosineNext && m_running)
		{
			m_weakImageView.get().setImageResource(R.drawable.marvin_head_center_eye_sine);
			m_showCosineNext = true;
		}
		else
		{
			m_weakImageView.get().setImageResource(R.drawable.marvin_head_center_eye_cosine);
			m_showCosineNext = false;
		}
	}

	@Override
	protected void onPostExecute(Void aVoid)
	{
		m_weakImageView.get().setImageResource(R.drawable.marvin_head_center_eye_line);
		super.onPostExecute(aVoid);
	}

	public void stopBlinker()
	{
		m_running = false;
		super.onCancelled();
	}
}
