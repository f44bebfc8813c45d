package co.zallaza.quiz.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import co.zallaza.quiz.util.GameFragmentListener;

/**
 * Plain screen in the game's colour, shown between two game screens. After a short pause it tells
 * the listener to move on, once.
 */
public class GameBackgroundFragment extends Fragment {

	public static final String TAG = "BACKGROUND-FRAGMENT";
	/**
	 * Milliseconds, as postDelayed takes them.
	 */
	private static final int DELAY = 500;

	GameFragmentListener mListener;
	private Handler mHandler = new Handler();
	/**
	 * Stays true once goNext has run, so a later resume does not move on a second time.
	 */
	private boolean mDone = false;

	private Runnable mGoNext = new Runnable() {
		@Override
		public void run() {
			// Set before goNext, since the listener may change screens during that call.
			mDone = true;
			mListener.goNext();
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Posting in onResume and removing in onPause keeps goNext away from a detached listener.
		if (!mDone) {
			mHandler.postDelayed(mGoNext, DELAY);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mHandler.removeCallbacks(mGoNext);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A game rebuilt by the system closes itself in onCreate and has no game info to show.
		if (mListener.getGameInfo() == null) return null;
		// Built in code, with no layout file, and filled only with the game's first colour.
		View v = new FrameLayout(getActivity());
		v.setBackgroundColor(mListener.getGameInfo().firstColor);
		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (GameFragmentListener) activity;
		} catch (ClassCastException e) {
			// Rethrown with the activity's name, so the failing host shows in the error.
			throw new ClassCastException(activity.toString()
					+ " must implement GameFragmentListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Nothing is pending by now, since onPause removed the runnable.
		mListener = null;
	}
}
