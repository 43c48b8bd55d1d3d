/*
 * Attaches transparent overlay views to ad containers and remembers them so they can all be
 * removed later. ensureOverlay decides whether a container qualifies and whether its activity is
 * resumed now or must be waited for. addOverlay builds the overlay and posts its attachment to the
 * main thread. removeOverlays detaches every overlay and unregisters the visibility listener that
 * installListener added, and touch events are copied and handed to the task runner.
 */
package com.ironsource.adqualitysdk.sdk.viewability;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.ironsource.adqualitysdk.sdk.StringFog;

import java.util.WeakHashMap;

public final class ViewabilityTracker {

    public static final String logTag = StringFog.decrypt("", "");
    public static ViewabilityTracker instance = null;

    /**
     * Overlays are weak keys, so one dropped elsewhere can be collected without being removed
     * here; the values are placeholders.
     */
    public final WeakHashMap<OverlayView, Object> overlayViews = new WeakHashMap<>();

    public VisibilityListener visibilityListener;
    public ViewabilityMetrics lastMetrics = new ViewabilityMetrics(-1, -1, -1L, -1L);

    public static synchronized ViewabilityTracker getInstance() {

        if (instance == null) {

            instance = new ViewabilityTracker();
        }

        return instance;
    }

    public static void ensureOverlay(final ViewabilityTracker tracker, final ViewGroup rootView, final OverlayListener listener) {

        if (rootView != null) {

            // A failure while inspecting the children is reported and then ignored, so the
            // activity checks below still run.
            try {

                // containers holding only text views get no overlay
                if (rootView.getChildCount() != 0) {

                    boolean onlyTextViews = true;

                    for (int i = 0; i < rootView.getChildCount(); ++i) {

                        if (!(rootView.getChildAt(i) instanceof TextView)) {

                            onlyTextViews = false;

                            break;
                        }
                    }

                    if (onlyTextViews) {

                        return;
                    }
                }
            } catch (Throwable t) {

                ErrorReporter.report(logTag, logTag, StringFog.decrypt("", ""), t, null, false);
            }

            final Activity activity = ActivityResolver.getActivity(rootView);

            boolean isResumed = false;

            final ActivityStateTracker stateTracker = ActivityStateTracker.getInstance();

            synchronized (stateTracker) {

                isResumed = stateTracker.getState(activity) == ActivityState.RESUMED;
            }

            // A resumed activity gets the overlay now; a tracked but not resumed one gets a
            // main-thread deferred task with a resume monitor; an untracked activity gets nothing.
            if (isResumed) {

                // overlay already attached
                if (rootView.findViewById(0x9951914) != null) {

                    return;
                }

                tracker.addOverlay(rootView, listener);
            } else if (ActivityStateTracker.getInstance().isTracked(activity)) {

                final ResumeMonitor monitor = new ResumeMonitor(tracker);

                new Handler(Looper.getMainLooper()).post(new DeferredOverlayTask(tracker, rootView, monitor, listener));
            }
        }
    }

    /**
     * Creates and registers the listener once; later calls do nothing until removeOverlays clears
     * it.
     */
    public final synchronized void installListener() {

        if (visibilityListener == null) {

            visibilityListener = new VisibilityListener(this);

            ViewObserverRegistry.getInstance().addListener(visibilityListener);
        }
    }

    /**
     * With no installed listener, the overlays are left in place.
     */
    public final synchronized void removeOverlays() {

        if (visibilityListener != null) {

            for (ViewGroup rootView : overlayViews.keySet()) {

                ViewParent parent = rootView.getParent();

                if (parent instanceof ViewGroup) {

                    ViewGroup parentView = (ViewGroup) parent;

                    parentView.removeView(rootView);
                }
            }

            overlayViews.clear();

            ViewObserverRegistry.getInstance().removeListener(visibilityListener);

            visibilityListener = null;
        }
    }

    public final synchronized ViewabilityMetrics getLastMetrics() {

        return lastMetrics;
    }

    public final void addOverlay(final ViewGroup sourceView, final OverlayListener listener) {

        final Context context = sourceView.getContext();

        final OverlayView rootView = new OverlayView(this, context);

        rootView.setAlpha(0.0f);

        synchronized (this) {

            // Registered before attachment runs, so removeOverlays can find it even if the posted
            // attach task has not executed yet.
            overlayViews.put(rootView, new Object());
        }

        // ensureOverlay looks up this id to avoid giving the same container a second overlay.
        rootView.setId(0x9951914);

        final Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new AttachOverlayTask(sourceView, rootView, listener));
    }

    public static void postTouchEvent(final ViewabilityTracker tracker, final MotionEvent event) {

        try {

            // The event is copied because the caller's event can be recycled after dispatch, while
            // the task uses it later.
            final MotionEvent newEvent = MotionEvent.obtain(event);

            TaskRunner.execute(new TouchEventTask(tracker, newEvent));
        } catch (Throwable t) {

            ErrorLogger.log(logTag, StringFog.decrypt("", ""), t, false);
        }
    }
}
