/*
 * Shows up to two downloaded ad images in a timed fade sequence, then tells the host activity to
 * move on. Volley fetches the first image and, only if it succeeds, the second; the listeners
 * write into fields the scheduler reads. mScheduler reruns every 50 ms on the main-thread Handler,
 * comparing seconds elapsed since mStart with mTimeout, which each state raises by its own
 * duration. onPause stops the ticks and onResume restarts them unless mState is FINISHED. As
 * shown, onCreateView sets FINISHED and calls goNext right away, so onResume posts no tick.
 */
package co.zallaza.quiz.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import co.zallaza.quiz.fc.peru.R;
import co.zallaza.quiz.util.GameFragmentListener;
import co.zallaza.quiz.util.GameInfo;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import java.util.Random;

public class GameAdvertisementFragment extends Fragment
{
	public static final String TAG = "ADVERTISEMENT-FRAGMENT";
	public static final float TRANSITION_TIME = 0.8f;
	/**
	 * Scheduler states, in the order the sequence visits them.
	 */
	public static final int WAITING1 = 1;
	public static final int FADEIN = 2;
	public static final int SHOWING1 = 3;
	public static final int FADEOUT1 = 4;
	public static final int INTERMISSION = 5;
	public static final int FADEIN2 = 6;
	public static final int SHOWING2 = 7;
	public static final int FADEOUT = 8;
	public static final int FINISHED = 9;

	private String mUrlAd1 = null;
	private String mUrlAd2 = null;
	private Bitmap mImage1 = null;
	private Bitmap mImage2 = null;
	private TextView mMessage;
	private ImageView mImageView;
	private RequestQueue mQueue;
	private int mState;
	private AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
	private AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
	/**
	 * Seconds measured from mStart, not from the last state change, so each state adds to it
	 * instead of replacing it.
	 */
	private float mTimeout = 5.0f;
	private Handler mHandler = new Handler();
	private long mStart;

	GameFragmentListener mListener;
	GameInfo mGameInfo;

	@Override
	public void onResume() {
		super.onResume();
		if (mState!= FINISHED) {
			mHandler.postDelayed(mScheduler, 0);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mHandler.removeCallbacks(mScheduler);
	}

	public static GameAdvertisementFragment newInstance() {
		GameAdvertisementFragment fragment = new GameAdvertisementFragment();
		return fragment;
	}

	/**
	 * A 1-pixel-wide response marks no ad; a null response or an error ends the wait the same way.
	 * With mTimeout at 0, the next tick that measures positive elapsed time moves WAITING1 to
	 * FINISHED.
	 */
	private void downloadFirst() {
		ImageRequest ir = new ImageRequest(mUrlAd1, new Response.Listener<Bitmap>() {
			@Override
			public void onResponse(Bitmap response) {
				if (response!=null) {
					if (response.getWidth()==1) {
						// Nao baixe segunda imagem
						mStart = 9;
						mTimeout = 0;
					} else {
						mImage1 = response;
						downloadSecond();
					}
				} else {
					mStart = 9;
					mTimeout = 0;
				}
			}
		}, 0, 0, null, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mStart = 9;
				mTimeout = 0;
			}
		});
		ir.setShouldCache(false);
		mQueue.add(ir);
	}

	/**
	 * Failure here is silent: mImage2 stays null and SHOWING1 then skips the second-image states.
	 */
	private void downloadSecond() {
		ImageRequest ir = new ImageRequest(mUrlAd2, new Response.Listener<Bitmap>() {
			@Override
			public void onResponse(Bitmap response) {
				if (response!=null) {
					if (response.getWidth()>1) {
						mImage2 = response;
					}
				}
			}
		}, 0, 0, null, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
		ir.setShouldCache(false);
		mQueue.add(ir);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Joins a random number in 1000000..9999998 with the current time in whole seconds, so the
	 * result starts with seven random digits.
	 */
	public String getRandomSuffix() {

		Random r = new Random();
		int rand = r.nextInt(8999999)+1000000;
		float ct = System.currentTimeMillis()/1000;
		return "" + rand + (int)ct;
	}

	private Runnable mScheduler = new Runnable() {
		@Override
		public void run() {
			// dt is elapsed seconds since mStart, from System.nanoTime.
			long end = System.nanoTime();
			float dt = (float)(end-mStart)/(float)1e9;
			// Trace: image 1 arrives at dt 2.0, so the timeout is 2.8. SHOWING1 adds 3 to reach
			// 5.8. With image 2, FADEOUT1 adds 0.8 (6.6), INTERMISSION 0.3 (6.9), FADEIN2 0.8
			// (7.7), SHOWING2 3 (10.7). Without GameInfo a final 0.8 fade ends at 11.5.
			if (dt>mTimeout) {
				// Nothing arrived within mTimeout, 5 seconds unless a download listener changed
				// it.
				if (mState == WAITING1) {
					mState = FINISHED;
				} else if (mState == FADEIN) {
					mState = SHOWING1;
					mTimeout += 3.0;
					mMessage.setAlpha(1.0f);
					mMessage.startAnimation(fadeIn);
					mImageView.setAlpha(1.0f);
					mImageView.startAnimation(fadeIn);
				} else if (mState == SHOWING1) {
					if (mImage2!=null) {
						mState = FADEOUT1;
						mTimeout += TRANSITION_TIME;
						mImageView.startAnimation(fadeOut);
					} else if (mGameInfo==null) {
						mState = FADEOUT;
						mTimeout += TRANSITION_TIME;
						mMessage.startAnimation(fadeOut);
						mImageView.startAnimation(fadeOut);
					} else {
						mState = FINISHED;
					}
				} else if (mState == FADEOUT1) {
					mImageView.setAlpha(0.0f);
					mImageView.setImageBitmap(mImage2);
					mState = INTERMISSION;
					mTimeout += 0.3;
				} else if (mState == INTERMISSION) {
					mImageView.setAlpha(1.0f);
					mImageView.startAnimation(fadeIn);
					mState = FADEIN2;
					mTimeout += TRANSITION_TIME;
				} else if (mState == FADEIN2) {
					mState = SHOWING2;
					mTimeout += 3.0f;
				} else if (mState == SHOWING2) {
					if (mGameInfo==null) {
						mState = FADEOUT;
						mTimeout += TRANSITION_TIME;
						mMessage.startAnimation(fadeOut);
						mImageView.startAnimation(fadeOut);
					} else {
						mState = FINISHED;
					}
				} else if (mState == FADEOUT) {
					mMessage.setAlpha(0.0f);
					mImageView.setAlpha(0.0f);
					mState = FINISHED;
				}

			}
			// Checked after the timeout branch, so the first image's arrival starts a fade-in from
			// the current dt.
			if (mState == WAITING1 && mImage1 != null) {
				mTimeout = dt + TRANSITION_TIME;
				mState = FADEIN;
				mImageView.setImageBitmap(mImage1);
			}
			if (mState != FINISHED) {
				mHandler.postDelayed(this, 50);
			} else {
				// Stops further ticks before goNext so the host is advanced once.
				mHandler.removeCallbacks(mScheduler);
				mListener.goNext();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// When the fragment is restored from saved state it builds no view.
		if (savedInstanceState != null) {
			return null;
		}

		// mListener is set in onAttach, which runs before onCreateView.
		mGameInfo = mListener.getGameInfo();

		View v;

		if (mGameInfo==null) {
			v = inflater.inflate(R.layout.fragment_home_advertisement, container, false);
		} else {
			v = inflater.inflate(R.layout.fragment_game_advertisement, container, false);
			v.setBackgroundColor(mGameInfo.firstColor);
		}

		mState = FINISHED;
		mListener.goNext();
		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (GameFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement GameFragmentListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}
}
