package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import kotlinx.coroutines.JobKt;
import kotlinx.coroutines.ThreadContextElement;

/**
 * Shared helpers: the app's view factory (text, buttons, cards, banners), small collection
 * helpers, header and match-range helpers, and the coroutine thread-context and job helpers.
 */
public final class LiveTranslatorUtils {
    /** Returned by resumeWithCount when the context holds no thread-context elements. */
    public static final Object NO_THREAD_ELEMENTS = new Object();

    private static final int ACCENT = -10397256;
    private static final int TEXT = -14409185;
    private static final int SURFACE = -262;
    private static final int OUTLINE = -3355444;

    private LiveTranslatorUtils() {
    }

    public static int dp(Context context, int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics()));
    }

    public static TextView createTextView(Context context, String text, int sizeSp, int color) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setLineSpacing(0.0f, 1.15f);
        return view;
    }

    /** A primary button is filled with the accent colour; others are outlined. */
    public static Button createButton(Context context, String text, boolean primary, View.OnClickListener listener) {
        Button button = new Button(context);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(16.0f);
        button.setMinHeight(dp(context, 48));
        button.setPadding(dp(context, 16), dp(context, 8), dp(context, 16), dp(context, 8));
        button.setOnClickListener(listener);
        styleButton(button, primary);
        return button;
    }

    public static void styleButton(Button button, boolean selected) {
        Context context = button.getContext();
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(context, 12));
        if (selected) {
            background.setColor(ACCENT);
            button.setTextColor(-1);
        } else {
            background.setColor(SURFACE);
            background.setStroke(dp(context, 1), OUTLINE);
            button.setTextColor(TEXT);
        }
        button.setBackground(background);
    }

    /** A borderless button in the accent colour. */
    public static Button createTextButton(Context context, String text, View.OnClickListener listener) {
        Button button = new Button(context);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(16.0f);
        button.setTextColor(ACCENT);
        button.setBackgroundColor(0);
        button.setMinHeight(dp(context, 48));
        button.setOnClickListener(listener);
        return button;
    }

    /** A full-width row with a leading icon, a title and an optional second line. */
    public static Button createIconButton(Context context, int iconRes, String title, String subtitle, View.OnClickListener listener) {
        Button button = new Button(context);
        button.setAllCaps(false);
        button.setText(subtitle == null || subtitle.isEmpty() ? title : title + "\n" + subtitle);
        button.setTextSize(16.0f);
        button.setGravity(android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL);
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0);
        button.setCompoundDrawablePadding(dp(context, 12));
        button.setMinHeight(dp(context, 56));
        button.setPadding(dp(context, 16), dp(context, 8), dp(context, 16), dp(context, 8));
        button.setOnClickListener(listener);
        styleButton(button, false);
        return button;
    }

    public static LinearLayout createCardLayout(Context context) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(context, 16), dp(context, 16), dp(context, 16), dp(context, 16));
        GradientDrawable background = new GradientDrawable();
        background.setColor(SURFACE);
        background.setCornerRadius(dp(context, 16));
        card.setBackground(background);
        return card;
    }

    /** A banner with the message in the given colour and one action button that runs action. */
    public static View createWarningView(Context context, String message, int color, String actionLabel, Runnable action) {
        LinearLayout banner = createCardLayout(context);
        TextView text = createTextView(context, message, 15, color);
        text.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        text.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        banner.addView(text);
        Button button = createTextButton(context, actionLabel, view -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.gravity = android.view.Gravity.END;
        banner.addView(button, params);
        return banner;
    }

    public static String hexIdentity(Object value) {
        return Integer.toHexString(System.identityHashCode(value));
    }

    public static List listOf(Object[] elements) {
        return elements.length > 0 ? Arrays.asList(elements) : Collections.emptyList();
    }

    public static List singletonListOf(Object element) {
        return Collections.singletonList(element);
    }

    /** The range start..end-1 of a matched group ("until"). */
    public static IntRange progressionOf(int start, int end) {
        return new IntRange(start, end - 1);
    }

    /** Adds one header line leniently: the value is trimmed, the name kept as given. */
    public static void addHeader(SampleWindow builder, String name, String value) {
        builder.samples.add(name);
        builder.samples.add(value.trim());
    }

    /**
     * Key used to match the same source text across entries: trimmed, inner whitespace runs
     * folded to one space, lower case.
     */
    public static String normalizeSourceText(String text) {
        return text.trim().replaceAll("\\s+", " ").toLowerCase(java.util.Locale.ROOT);
    }

    public static CancellationException newCancellation(String message, Throwable cause) {
        CancellationException exception = new CancellationException(message);
        exception.initCause(cause);
        return exception;
    }

    public static TaskHandle getJob(CoroutineContext context) {
        TaskHandle job = (TaskHandle) context.get(ByteStrings.JOB_KEY);
        if (job == null) {
            throw new IllegalStateException("Current context doesn't contain Job in it: " + context);
        }
        return job;
    }

    /** Throws the job's cancellation when the context's job is no longer active. */
    public static void ensureActive(CoroutineContext context) {
        TaskHandle job = (TaskHandle) context.get(ByteStrings.JOB_KEY);
        if (job != null && !job.isActive()) {
            throw job.getCancellationException();
        }
    }

    /** Registers node to be told of the job's failure; cancelling the returned handle removes it. */
    public static Cancellable invokeOnCompletion(TaskHandle job, boolean onCancelling, JobTask node) {
        if (job instanceof BaseJob) {
            node.job = (BaseJob) job;
        }
        return job.invokeOnCompletion(onCancelling, true, cause -> {
            node.onFailure((Throwable) cause);
            return null;
        });
    }

    /**
     * Installs the context's thread-context state before a resume and returns what checkResult
     * must restore. countOrElement is the element count when already known.
     */
    public static Object resumeWithCount(CoroutineContext context, Object countOrElement) {
        Object count = countOrElement == null ? context.fold(0, new CombiningFunction(7)) : countOrElement;
        if (count instanceof Integer && (Integer) count == 0) {
            return NO_THREAD_ELEMENTS;
        }
        return context.fold(new SlotBuffer((Integer) count, context), new CombiningFunction(9));
    }

    /** Restores the thread-context state that resumeWithCount installed. */
    public static void checkResult(CoroutineContext context, Object oldState) {
        if (oldState == NO_THREAD_ELEMENTS || oldState instanceof SlotBuffer) {
            return;
        }
        context.fold(null, new CombiningFunction(8));
    }
    /** The same for a Kotlin coroutine context, whose thread-context elements are ThreadContextElements. */
    public static Object resumeWithCount(kotlin.coroutines.CoroutineContext context, Object countOrElement) {
        Object count = countOrElement == null
                ? context.fold(0, (acc, element) -> element instanceof ThreadContextElement ? (Integer) acc + 1 : acc)
                : countOrElement;
        if (count instanceof Integer) {
            if ((Integer) count == 0) {
                return NO_THREAD_ELEMENTS;
            }
            java.util.ArrayList<Object[]> states = new java.util.ArrayList<>();
            context.fold(states, (acc, element) -> {
                if (element instanceof ThreadContextElement) {
                    ThreadContextElement threadElement = (ThreadContextElement) element;
                    acc.add(new Object[]{threadElement, threadElement.updateThreadContext(context)});
                }
                return acc;
            });
            return states;
        }
        return ((ThreadContextElement) count).updateThreadContext(context);
    }

    public static void checkResult(kotlin.coroutines.CoroutineContext context, Object oldState) {
        if (oldState == NO_THREAD_ELEMENTS) {
            return;
        }
        if (oldState instanceof java.util.ArrayList) {
            java.util.ArrayList<?> states = (java.util.ArrayList<?>) oldState;
            // Restored in reverse order of installation.
            for (int i = states.size() - 1; i >= 0; i--) {
                Object[] state = (Object[]) states.get(i);
                ((ThreadContextElement) state[0]).restoreThreadContext(context, state[1]);
            }
            return;
        }
        ThreadContextElement element = context.fold(null, (found, candidate) ->
                found != null ? found : candidate instanceof ThreadContextElement ? (ThreadContextElement) candidate : null);
        if (element != null) {
            element.restoreThreadContext(context, oldState);
        }
    }

    public static void ensureActive(kotlin.coroutines.CoroutineContext context) {
        JobKt.ensureActive(context);
    }

    /** Reads one TLS record for a caller on the app's frames (TlsRecordReadContinuation re-enters). */
    public static Object readTlsRecord(Object channel, Connector continuation) {
        return StateMachineKt.readTlsRecordOnFrame(channel, continuation);
    }

    /** Reads a two-byte value for a caller on the app's frames (ReadShortContinuation re-enters). */
    public static Object readShortValue(Object channel, Connector continuation) {
        return StateMachineKt.readShortOnFrame(channel, continuation);
    }

    /**
     * Reads what the source has, up to the buffer's remaining space, into the buffer; returns the
     * count, or -1 at the end. A ByteBufferContinuation re-entering with its sign bit set hands
     * back its outcome.
     */
    public static Object readFrame(ByteSource source, java.nio.ByteBuffer buffer, Connector continuation) {
        if (continuation instanceof ByteBufferContinuation frame && frame.label < 0) {
            frame.label &= Integer.MAX_VALUE;
            ResultHelper.throwOnFailure(frame.result);
            return frame.result;
        }
        ByteChunkBuffer chunk = new ByteChunkBuffer();
        long count = source.read(buffer.remaining(), chunk);
        if (count > 0) {
            chunk.read(buffer);
        }
        return (int) count;
    }
}
