/*
 * Turns raw touch events on a view into gesture callbacks that a subclass implements: tap, drag,
 * move, horizontal, vertical and diagonal swipes, and pinch scale. A touch mode tracks one finger
 * (1), a two-finger pinch (2) or none (0). Single-finger moves are compared with the oldest
 * position recorded in the last 100 ms to measure movement and detect swipes. Thresholds are
 * derived from the renderer's screen width plus height. Every event is consumed, and any throwable
 * raised while handling it is logged to the crash reporter.
 */
package app.ui;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public abstract class GestureTouchListener implements View.OnTouchListener  {
    /**
     * Finger distance when the pinch began; scale is computed relative to it.
     */
    private float initialSpan = 1.0f;
    private float baseScale = 0.5f;
    /**
     * Current zoom value, kept between 0 and 1 across pinches; baseScale holds its value at the
     * start of the current pinch.
     */
    private float scale = 0.5f;
    private int touchMode=0;

    private boolean swiped;
    private boolean scrollBlocked=false;
    private long downTime;
    private PointF downPoint = new PointF();
    private PointF lastPoint = new PointF();

    /**
     * Recent single-finger positions with timestamps, oldest first. The first entry is the swipe
     * reference and the last entry gives the drag delta.
     */
    ArrayList<TouchSample> history = new ArrayList<>();
    class TouchSample
    {
        PointF point;
        long time;

        TouchSample(PointF point,long time)
        {
            this.point=point;
            this.time=time;
        }
    }
    long historyWindowMs=100;



    @Override
    public boolean onTouch(View v, MotionEvent event) {

        try {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    onTouchDown(event.getX(), event.getY());
                    downPoint.set(event.getX(), event.getY());

                    history.add(new TouchSample(new PointF(event.getX(), event.getY()), System.currentTimeMillis()));
                    touchMode = 1;
                    downTime = System.currentTimeMillis();

                    break;
                case MotionEvent.ACTION_UP:
                    // A tap needs a release within 500 ms and movement on each axis under one
                    // hundredth of width plus height. Example: on 1080x1920, d = 3000/100 = 30
                    // pixels.
                    onRelease(event.getX(), event.getY());
                    swiped = false;
                    int moveX = (int) Math.abs(event.getX() - downPoint.x);
                    int moveY = (int) Math.abs(event.getY() - downPoint.y);
                    long moveTime = System.currentTimeMillis() - downTime;
                    int d = (GameApp.getEngine().getGameView().renderer.getScreenWidth() + GameApp.getEngine().getGameView().renderer.getScreenHeight()) / 100;
                    if (moveTime < 500 && moveX < d && moveY < d) {
                        onTap(event.getX(), event.getY());
                    }
                // ACTION_UP has no break, so releasing the last finger also resets the mode and
                // calls onPointerUp.
                case MotionEvent.ACTION_POINTER_UP:
                    // Any finger lifting ends both drag and pinch; a remaining finger does nothing
                    // until a new ACTION_DOWN sets mode 1.
                    touchMode = 0;
                    onPointerUp(event.getX(), event.getY());

                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    onPointerDown(event.getX(), event.getY());

                    // A pinch starts only if the fingers are more than 10 pixels apart, which also
                    // keeps the later division by initialSpan away from zero.
                    initialSpan = pointerDistance(event);
                    if (initialSpan > 10) {
                        baseScale = scale;
                        touchMode = 2;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:

                    onTouchMove(event.getX(), event.getY());
                    if (touchMode == 1) {
                        if (!history.isEmpty()) {
                            // The drag delta is measured from the last recorded sample, which
                            // right after ACTION_DOWN is the down point.
                            onDrag(event.getX(), event.getY(), event.getX() - history.get(history.size()-1).point.x, event.getY() - history.get(history.size()-1).point.y);
                        }

                        TouchSample touchSample=null;
                        if(!history.isEmpty()) {
                            // Samples from earlier gestures are not cleared on release, so this
                            // age check is what discards them.
                            touchSample = history.get(0);

                            // drop samples older than the history window
                            while (touchSample!=null && (System.currentTimeMillis() - touchSample.time > historyWindowMs)) {
                                history.remove(0);
                                if(history.isEmpty()){
                                    touchSample=null;
                                }
                                else{
                                    touchSample = history.get(0);
                                }

                            }
                        }



                        if (touchSample!=null) {
                            float dx = (touchSample.point.x - event.getX());
                            float dy = (touchSample.point.y - event.getY());
                            // The swipe threshold is one twentieth of width plus height, computed
                            // in integers before conversion. Example: 3000/20 = 150 pixels.
                            float w = (GameApp.getEngine().getGameView().renderer.getScreenWidth() + GameApp.getEngine().getGameView().renderer.getScreenHeight()) / 20;
                            boolean directionX;
                            boolean directionY;
                            // dx and dy point from the current position back to the oldest sample,
                            // so a negative dx means the finger moved right and a positive dy
                            // means it moved up.
                            directionX = dx < 0;
                            directionY = dy > 0;
                            // Continuous movement is reported as a fraction of the threshold.
                            // Example: 75 pixels with w = 150 gives 0.5.
                            onHorizontalMove(directionX, Math.abs(dx)/w);
                            onVerticalMove(directionY, Math.abs(dy)/w);


                            if(scrollBlocked&&swiped) {
                                return true;
                            }

                                onMove(event.getX()-touchSample.point.x, event.getY()-touchSample.point.y);
                                // Movement past the threshold on one axis is a swipe, and it is
                                // diagonal if the other axis also exceeds 70% of the threshold.
                                // Example with w = 150: dx = -160 and dy = 120, which exceeds 105,
                                // give onDiagonalSwipe(true, true). Because the reference is the
                                // oldest sample in the window, a swipe can fire on several moves
                                // in a row.
                                if (Math.abs(dx) > w) {
                                    swiped = true;
                                    if (Math.abs(dy) > w*0.7f) {
                                        Logger.logTrace("MyTouchControl","diagonal Swipe");
                                        onDiagonalSwipe(dx < 0, dy > 0);

                                    } else {
                                        if (dx < 0) {
                                            Logger.logTrace("MyTouchControl","Swipe Left to Right");
                                            onSwipeHorizontal(true);
                                        } else {
                                            Logger.logTrace("MyTouchControl","Swipe Right to Left");
                                            onSwipeHorizontal(false);
                                        }
                                    }
                                } else if (Math.abs(dy) > w) {
                                    swiped = true;
                                    if (Math.abs(dx) > w*0.7f) {
                                        Logger.logTrace("MyTouchControl","diagonal Swipe");
                                        onDiagonalSwipe(dx < 0, dy > 0);

                                    } else {
                                        if (dy < 0) {
                                            Logger.logTrace("MyTouchControl","Swipe Top to Bottom");
                                            onSwipeVertical(false);
                                        } else {
                                            Logger.logTrace("MyTouchControl","Swipe Bottom to Top");
                                            onSwipeVertical(true);
                                        }

                                    }
                                }
                            }
                        // Recorded after processing so the next move's drag delta is taken from
                        // this position.
                        history.add(new TouchSample(new PointF(event.getX(), event.getY()), System.currentTimeMillis()));

                    } else if (touchMode == 2) {
                        float currentScaleSpan = pointerDistance(event);
                        if (currentScaleSpan > 10f) {
                            // Spreading the fingers lowers scale and pinching them together raises
                            // it. Example: with baseScale 0.5, fingers at twice the initial span
                            // give 0.5 + 1 - 2 = -0.5, clamped to 0; at half the span the result
                            // is 1.0.
                            scale = Math.min(1f, Math.max(0f, baseScale + (-(currentScaleSpan / initialSpan) + 1)));
                            onScale(scale);
                        }
                    }

                    break;
            }
            lastPoint.x = event.getX();
            lastPoint.y = event.getY();
        }
        catch (Throwable e)
        {
            GameApp.getEngine().getCrashReporter().logException(e,"TouchControl");
        }
        return true;
    }

    private float pointerDistance(MotionEvent event) {
        // Reads pointer indices 0 and 1, so at least two pointers must be down; it is called only
        // on pointer down or in pinch mode.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    public abstract void onTap(float x, float y);
    public abstract void onTouchDown(float x, float y);
    public abstract void onRelease(float x, float y);
    public abstract void onPointerDown(float x, float y);
    public abstract void onTouchMove(float x, float y);

    public abstract void onPointerUp(float x, float y);

    public abstract void onSwipeVertical(boolean bottomUp);
    public abstract void onSwipeHorizontal(boolean leftRight);
    public abstract void onDiagonalSwipe(boolean leftRight, boolean bottomUp);

    public abstract void onDrag(float x, float y, float dx, float dy);
    public abstract void onScale(float scaleSpan);
    public abstract void onMove(float dx, float dy);
    public abstract void onVerticalMove(boolean bottomUp,float dy);
    public abstract void onHorizontalMove(boolean leftRight,float dx);

}
