/*
 * Pull-to-refresh container for a single child (the WebView). When the child is at its top (as
 * told by the OnChildScrollUpCallback, or by the child itself without one), a downward drag pulls
 * a round indicator in from the top edge; released past the trigger distance it stays, spins and
 * the OnRefreshListener is called, until setRefreshing(false). A shorter pull springs back.
 * Disabling the layout (setEnabled(false)) turns the gesture off.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class RefreshLayout extends ViewGroup {
    /** Says whether the child can still scroll up, in which case a pull scrolls it instead. */
    public interface OnChildScrollUpCallback {
        boolean canChildScrollUp(RefreshLayout parent, View child);
    }

    /** Called once when a pull is released past the trigger distance. */
    public interface OnRefreshListener {
        void onRefresh();
    }

    /** Drag distance is halved, so the finger travels twice the indicator's way. */
    private static final float DRAG_RATE = 0.5f;

    private final int touchSlop;
    private final float density;
    /** Pull distance that triggers a refresh, and the indicator's rest offset while refreshing. */
    private final float triggerDistance;
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    private int[] colors = {0xFF000000};
    private OnChildScrollUpCallback scrollUpCallback;
    private OnRefreshListener refreshListener;
    private boolean refreshing;
    private boolean dragging;
    private float downY;
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    /** Current pull distance in pixels; 0 hides the indicator. */
    private float pull;
    private long spinStart;

    public RefreshLayout(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        density = context.getResources().getDisplayMetrics().density;
        triggerDistance = 64 * density;
        circlePaint.setColor(0xFFFFFFFF);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setStrokeWidth(3 * density);
        arcPaint.setColor(colors[0]);
        setWillNotDraw(false);
    }

    public void setColorSchemeColors(int... schemeColors) {
        if (schemeColors != null && schemeColors.length > 0) {
            colors = schemeColors.clone();
            arcPaint.setColor(colors[0]);
            invalidate();
        }
    }

    public void setProgressBackgroundColorSchemeColor(int color) {
        circlePaint.setColor(color);
        invalidate();
    }

    public void setOnChildScrollUpCallback(OnChildScrollUpCallback callback) {
        scrollUpCallback = callback;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /** Shows or hides the spinning indicator; it does not call the refresh listener. */
    public void setRefreshing(boolean value) {
        refreshing = value;
        dragging = false;
        pull = value ? triggerDistance : 0;
        spinStart = System.currentTimeMillis();
        invalidate();
    }

    private View target() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    public boolean canChildScrollUp() {
        View child = target();
        if (scrollUpCallback != null) {
            return scrollUpCallback.canChildScrollUp(this, child);
        }
        return child != null && child.canScrollVertically(-1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        int w = MeasureSpec.makeMeasureSpec(Math.max(0, width - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY);
        int h = MeasureSpec.makeMeasureSpec(Math.max(0, height - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(w, h);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(getPaddingLeft(), getPaddingTop(),
                    getPaddingLeft() + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
        }
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallow) {
        // While the child is at its top a pull belongs to this layout, so a child asking to keep
        // the gesture (as the WebView may on touch down) is not allowed to block it.
        if (disallow && !canChildScrollUp()) {
            return;
        }
        super.requestDisallowInterceptTouchEvent(disallow);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing || canChildScrollUp()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = ev.getPointerId(0);
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                int index = ev.findPointerIndex(activePointerId);
                if (index >= 0 && ev.getY(index) - downY > touchSlop) {
                    // The pull starts from where it passed the slop, so the indicator does not jump.
                    downY += touchSlop;
                    dragging = true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when no child took the touch.
                activePointerId = ev.getPointerId(0);
                downY = ev.getY();
                return !canChildScrollUp();
            case MotionEvent.ACTION_MOVE: {
                int index = ev.findPointerIndex(activePointerId);
                if (index < 0) {
                    return false;
                }
                float dy = ev.getY(index) - downY;
                if (!dragging && dy > touchSlop) {
                    downY += touchSlop;
                    dy -= touchSlop;
                    dragging = true;
                }
                if (dragging) {
                    // Resists past twice the trigger distance.
                    pull = Math.max(0, Math.min(dy * DRAG_RATE, triggerDistance * 2));
                    invalidate();
                }
                return true;
            }
            case MotionEvent.ACTION_UP: {
                boolean trigger = dragging && pull >= triggerDistance;
                dragging = false;
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                if (trigger) {
                    setRefreshing(true);
                    if (refreshListener != null) {
                        refreshListener.onRefresh();
                    }
                } else {
                    pull = 0;
                    invalidate();
                }
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                pull = 0;
                invalidate();
                return false;
            default:
                return true;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (pull <= 0) {
            return;
        }
        // The indicator is drawn over the child, sliding down from above the top edge.
        float radius = 20 * density;
        float cx = getWidth() / 2f;
        float cy = pull - radius;
        canvas.drawCircle(cx, cy, radius, circlePaint);
        float inner = radius * 0.55f;
        arcBounds.set(cx - inner, cy - inner, cx + inner, cy + inner);
        float start;
        float sweep;
        if (refreshing) {
            long elapsed = System.currentTimeMillis() - spinStart;
            start = (elapsed % 1000) * 0.36f;
            sweep = 270;
            arcPaint.setColor(colors[(int) (elapsed / 1000 % colors.length)]);
            postInvalidateOnAnimation();
        } else {
            // The arc grows with the pull and is complete at the trigger distance.
            start = -90;
            sweep = Math.min(1f, pull / triggerDistance) * 300;
            arcPaint.setColor(colors[0]);
        }
        arcPaint.setAlpha(pull >= triggerDistance || refreshing ? 255 : 128);
        canvas.drawArc(arcBounds, start, sweep, false, arcPaint);
    }
}
