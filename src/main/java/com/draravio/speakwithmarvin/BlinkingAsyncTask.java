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
	private boolean m_flag;
	private static final int TIMEOUT2 = 75;

	BlinkingAsyncTask(ImageView view)
	{
		m_running = true;
		m_flag = true;
		m_weakImageView = new WeakReference<>(view);
	}

	@Override
	protected Void doInBackground(Void... Void)
	{
		while (!isCancelled() && m_running)
		{
			try
			{
				Thread.sleep(TIMEOUT2);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}

			publishProgress();
		}
		// One last update after the loop: with m_running false it always shows cosine and clears
		// m_flag.
		publishProgress();

		return null;
	}

	@Override
	protected void onProgressUpdate(Void... values)
	{
		super.onProgressUpdate(values);

		// m_flag starts true, so the first tick shows cosine and later ticks alternate sine and
		// cosine while m_running holds.
		if (!m_flag && m_running)
		{
			m_weakImageView.get().setImageResource(R.drawable.marvin_head_center_eye_sine);
			m_flag = true;
		}
		else
		{
			m_weakImageView.get().setImageResource(R.drawable.marvin_head_center_eye_cosine);
			m_flag = false;
		}
	}

	@Override
	protected void onPostExecute(Void Void)
	{
		m_weakImageView.get().setImageResource(R.drawable.marvin_head_center_eye_line);
		super.onPostExecute(Void);
	}

	public void stopBlinker()
	{
		m_running = false;
		super.onCancelled();
	}
}
