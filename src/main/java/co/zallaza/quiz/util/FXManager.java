/*
 * Drives two frame-by-frame animations for a View: an alpha fade between 0 and 255, and a
 * rectangle that grows or shrinks toward a target RectF. Callers set starting values with
 * initAlphaState and initRectState. They start a move with calculateAlphaTransitionAndAnime or
 * calculateRectTransitionAndAnime, then call checkTransitions once per draw and paint with
 * getAlpha and getRect. Each step invalidates the target view, so the next draw can take the next
 * step until the values settle. A finished rectangle move snaps to its target and fires the expand
 * or compress listener.
 */
package co.zallaza.quiz.util;

import android.graphics.RectF;
import android.view.View;

/**
 * The FxManager is a helper class to manage different fx events related to drawing on a View.
 * This class can be used in any view and encapsulates many operations that are required
 * for transitions and events in views.
 */
public class FXManager {
    // Alpha related vars
    public enum STATE_ALPHA { HIDDEN, SHOW, SHOWN, HIDE };
    private STATE_ALPHA state_alpha = STATE_ALPHA.SHOWN;

    /**
     * Current alpha in 0..255, the alpha being moved toward, and the signed change added per step.
     */
    private int alpha;
    private int transitionBound_alpha;
    private int transitionFactor_alpha;

    // Rect related vars
    public enum STATE_RECT { EXPAND, COMPRESS, NONE }
    private STATE_RECT state_rect = STATE_RECT.NONE;

    /**
     * Current rectangle, per-side step sizes as non-negative amounts, and the target rectangle.
     */
    private RectF rect;
    private RectF transitionFactor_rect;
    private RectF transitionBounds_rect;

    // View properties
    private View target;

    // Callbacks EventListeners
    public interface OnExpandFinishedListener {
        void OnExpandFinished();
    }

    /**
     * Called from inside checkTransitions, during the step that ends an expand.
     */
    public OnExpandFinishedListener onExpandFinishedListener;

    public interface OnCompressFinishedListener {
        void OnCompressFinished();
    }

    public OnCompressFinishedListener onCompressFinishedListener;

    // Methods
    public FXManager(View target) {
        this.target = target;
    }

    /**
     * SHOW or HIDE passed here only set the state and leave alpha as it was.
     */
    public void initAlphaState(STATE_ALPHA state_alpha) {
        if(state_alpha == STATE_ALPHA.SHOWN)
            alpha = 255;
        else if(state_alpha == STATE_ALPHA.HIDDEN)
            alpha = 0;

        this.state_alpha = state_alpha;
        target.invalidate();
    }

    /**
     * Stops any running rectangle move without firing a listener.
     */
    public void initRectState(RectF rect) {
        state_rect = STATE_RECT.NONE;
        this.rect = rect;

        target.invalidate();
    }

    public void checkTransitions() {
        boolean invalidate = false;

        // Alpha transitions
        if(state_alpha != STATE_ALPHA.HIDDEN && state_alpha != STATE_ALPHA.SHOWN) {
            alpha += transitionFactor_alpha;

            // Check if we are close enough to the final alpha value
            if(Math.abs(transitionBound_alpha - alpha) <= Math.abs(transitionFactor_alpha)) {
                if(state_alpha == STATE_ALPHA.SHOW) {
                    state_alpha = STATE_ALPHA.SHOWN;
                    alpha = 255;
                } else {
                    state_alpha = STATE_ALPHA.HIDDEN;
                    alpha = 0;
                }
            }

            invalidate = true;
        }

        // Rect transitions
        if(state_rect != STATE_RECT.NONE) {
            // Step sizes are magnitudes, so the mode picks the direction: EXPAND pushes sides
            // outward, COMPRESS pulls them inward.
            if(state_rect == STATE_RECT.EXPAND) {
                // Builds a new RectF each step instead of changing the one a caller may hold from
                // getRect.
                rect = new RectF(
                        rect.left - transitionFactor_rect.left,
                        rect.top - transitionFactor_rect.top,
                        rect.right + transitionFactor_rect.right,
                        rect.bottom + transitionFactor_rect.bottom);
            } else {
                rect = new RectF(
                        rect.left + transitionFactor_rect.left,
                        rect.top + transitionFactor_rect.top,
                        rect.right - transitionFactor_rect.right,
                        rect.bottom - transitionFactor_rect.bottom);
            }

            // BE INVALIDATE
            invalidate = true;

            // Check if the transition is finished
            RectF d = resizeDelta();
            // The move ends when any moving side is within one step of its target. Sides with a
            // zero step are ignored, and nullTransition ends a move in which no side moves at all,
            // which would otherwise never end.
            boolean leftCondition = transitionFactor_rect.left != 0 && d.left <= transitionFactor_rect.left;
            boolean topCondition = transitionFactor_rect.top != 0 && d.top <= transitionFactor_rect.top;
            boolean rightCondition = transitionFactor_rect.right != 0 && d.right <= transitionFactor_rect.right;
            boolean bottomCondition = transitionFactor_rect.bottom != 0 && d.bottom <= transitionFactor_rect.bottom;
            boolean nullTransition = transitionFactor_rect.left == 0 && transitionFactor_rect.top == 0 &&
                    transitionFactor_rect.right == 0 && transitionFactor_rect.bottom == 0;
            if(leftCondition || topCondition || rightCondition || bottomCondition || nullTransition) {
                // Fire callback or set specific value
                if(state_rect == STATE_RECT.COMPRESS) {
                    if(onCompressFinishedListener != null) onCompressFinishedListener.OnCompressFinished();
                } else {
                    if(onExpandFinishedListener != null) onExpandFinishedListener.OnExpandFinished();
                }

                // Restore default state
                state_rect = STATE_RECT.NONE;
                // Snapping to the target removes any gap or overshoot left by the fixed steps; the
                // target object itself becomes the current rectangle.
                rect = transitionBounds_rect;
            }
        }

        if(invalidate) {
            target.invalidate();
        }
    }

    /**
     * smooth must be non-zero because it divides the distance. Example: hiding from 255 with
     * smooth 15 gives 255 / 15 = 17, negated to -17.
     */
    public void calculateAlphaTransitionAndAnime(STATE_ALPHA state_alpha, int smooth) {
        if(state_alpha == STATE_ALPHA.SHOW)
            transitionBound_alpha = 255;
        else if(state_alpha == STATE_ALPHA.HIDE)
            transitionBound_alpha = 0;
        // Passing SHOWN or HIDDEN leaves the target unchanged and the state at rest, so
        // checkTransitions takes no alpha step.
        this.state_alpha = state_alpha;

        // If the distance is below smooth the step is 1, so the fade still moves and finishes
        // through the closeness check.
        transitionFactor_alpha = Math.max(1, Math.abs(alpha - transitionBound_alpha) / smooth);

        // Set count to negative if we are hiding
        transitionFactor_alpha *= (state_alpha == STATE_ALPHA.SHOW ? 1 : -1);
        target.invalidate();
    }

    /**
     * Reads this.rect, so initRectState must have set a current rectangle first.
     */
    public void calculateRectTransitionAndAnime(STATE_RECT state_rect, RectF rect) {
        transitionBounds_rect = rect;

        // Get the delta for resizing
        RectF delta = resizeDelta();

        float dl, dt, dr, db;
        dl = dt = dr = db = 0;

        // Each moving side covers its distance in about 15 steps; a left edge 300 away gets a step
        // of 20.
        int smoothFactor = 15;

        // A side gets a step only when it lies on the side of its target that the mode moves it
        // toward; otherwise its step stays 0 and that side does not move.
        if((state_rect == STATE_RECT.EXPAND && this.rect.left > transitionBounds_rect.left) ||
            (state_rect == STATE_RECT.COMPRESS && this.rect.left < transitionBounds_rect.left))
            dl = delta.left / smoothFactor;
        if((state_rect == STATE_RECT.EXPAND && this.rect.top > transitionBounds_rect.top) ||
            (state_rect == STATE_RECT.COMPRESS && this.rect.top < transitionBounds_rect.top))
            dt = delta.top / smoothFactor;
        if((state_rect == STATE_RECT.EXPAND && this.rect.right < transitionBounds_rect.right) ||
                (state_rect == STATE_RECT.COMPRESS && this.rect.right > transitionBounds_rect.right))
            dr = delta.right / smoothFactor;
        if((state_rect == STATE_RECT.EXPAND && this.rect.bottom < transitionBounds_rect.bottom) ||
            (state_rect == STATE_RECT.COMPRESS && this.rect.bottom > transitionBounds_rect.bottom))
            db = delta.bottom / smoothFactor;

        this.state_rect = state_rect;
        this.transitionFactor_rect = new RectF(dl, dt, dr, db);
        target.invalidate();
    }

    /**
     * Per-side absolute distance from the current rectangle to the target, used both to size steps
     * and to test for the end.
     */
    private RectF resizeDelta() {
        float dl, dt, dr, db;
        dl = Math.abs(transitionBounds_rect.left - rect.left);
        dt = Math.abs(transitionBounds_rect.top - rect.top);
        dr = Math.abs(transitionBounds_rect.right - rect.right);
        db = Math.abs(transitionBounds_rect.bottom - rect.bottom);
        return new RectF(dl, dt, dr, db);
    }

    public STATE_ALPHA getState_alpha() {
        return state_alpha;
    }

    public STATE_RECT getState_rect() {
        return state_rect;
    }

    public int getAlpha() {
        return alpha;
    }

    public RectF getRect() {
        return rect;
    }

    // Event Listeners
    public void setOnExpandFinishedListener(OnExpandFinishedListener eventListener) {
        this.onExpandFinishedListener = eventListener;
    }

    public void setOnCompressFinishedListener(OnCompressFinishedListener eventListener) {
        this.onCompressFinishedListener = eventListener;
    }
}
