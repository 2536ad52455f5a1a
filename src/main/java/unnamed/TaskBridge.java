/*
 * Exposes a ReadTask to page script through WebView JavascriptInterface methods. Script pulls
 * input bytes with inputChunk, pushes output with outputChunk, and ends the task with done or
 * fail. Each of these changes the task only while its state is 2, and only under the task's lock,
 * then calls notifyListener outside the lock. done moves the task to state 3, and each rejected
 * call moves it to state 4 with an error code.
 */
package unnamed;

import android.webkit.JavascriptInterface;

public final class TaskBridge {
    public final ReadTask task;
    public final byte[] input;
    public final LegacyImportWebLoader listener;

    public TaskBridge(ReadTask task2, byte[] input2, LegacyImportWebLoader listener2) {
        task = task2;
        input = input2;
        listener = listener2;
    }

    public final void notifyListener() {
        // A ReleaseTask is posted to the listener's handler only when the task is not finished and
        // the listener is not complete and is still bound to this same task.
        if (!task.isFinished()) {
            LegacyImportWebLoader listener2 = listener;
            if (listener2 != null) {
                ReadTask task2 = task;
                if (task2 == null) {
                    return;
                }
                if (!listener2.complete && listener2.task == task2) {
                    listener2.handler.post(new ReleaseTask(listener2, 1));
                }
            }
        }
    }

    @JavascriptInterface
    public boolean cancelled() {
        return !task.isFinished();
    }

    @JavascriptInterface
    public void done(String result) {
        ReadTask task2 = task;
        synchronized (task2) {
            if (task2.state == 2) {
                // A result must be non-empty and at most 1048576 characters; otherwise the task
                // fails with TASK_BAD_RESULT.
                if (result == null || result.isEmpty() || result.length() > 1048576) {
                    task2.errorMessage = "TASK_BAD_RESULT";
                    task2.state = 4;
                } else {
                    task2.contentType = result;
                    task2.state = 3;
                }
            }
        }
        notifyListener();
    }

    @JavascriptInterface
    public void fail(String message) {
        ReadTask task2 = task;
        synchronized (task2) {
            if (task2.state == 2) {
                // An error code must start with an uppercase letter followed by up to 63 uppercase
                // letters, digits or underscores, so "XLS_OPEN" is kept while "bad code" becomes
                // TASK_BAD_RESULT.
                if (message == null || !message.matches("[A-Z][A-Z0-9_]{0,63}")) {
                    task2.errorMessage = "TASK_BAD_RESULT";
                    task2.state = 4;
                } else {
                    task2.errorMessage = message;
                    task2.state = 4;
                }
            }
        }
        notifyListener();
    }

    @JavascriptInterface
    public String inputChunk(int offset, int length) {
        ReadTask task2 = task;
        byte[] input2 = input;
        String result = null;
        synchronized (task2) {
            // Bytes travel as one char per byte in the range 0 to 255. A request past the end is
            // clipped, so offset 90 and length 50 on 100 bytes returns 10 chars, and any rejected
            // request returns null.
            if (!(task2.state != 2 || input2 == null || offset < 0 || offset >= input2.length || length <= 0 || length > 131072)) {
                int count = Math.min(length, input2.length - offset);
                char[] chars = new char[count];
                for (int i = 0; i < count; i++) {
                    chars[i] = (char) (input2[offset + i] & 255);
                }
                result = new String(chars);
            }
        }
        notifyListener();
        return result;
    }

    @JavascriptInterface
    public void outputChunk(String chunk) {
        ReadTask task2 = task;
        synchronized (task2) {
            if (task2.state == 2) {
                if (chunk == null || chunk.isEmpty() || chunk.length() > 131072 || task2.bytesRead + chunk.length() > task2.maxOutputBytes) {
                    task2.errorMessage = "tiff".equals(task2.kind) ? "TIFF_OUTPUT_LIMIT" : "XLS_BAD_RESULT";
                    task2.state = 4;
                } else {
                    if (task2.buffer.length < task2.bytesRead + chunk.length()) {
                        // The buffer at least doubles from a floor of 64 but never grows past
                        // maxOutputBytes: an empty buffer receiving 10 chars grows to 128 bytes.
                        int grown = Math.min(task2.maxOutputBytes, Math.max(task2.bytesRead + chunk.length(), Math.max(64, task2.buffer.length) * 2));
                        byte[] buffer2 = new byte[grown];
                        System.arraycopy((Object) task2.buffer, 0, (Object) buffer2, 0, task2.bytesRead);
                        task2.buffer = buffer2;
                    }
                    for (int i = 0; i < chunk.length(); i++) {
                        task2.buffer[task2.bytesRead + i] = (byte) (chunk.charAt(i) & 255);
                    }
                    task2.bytesRead += chunk.length();
                }
            }
        }
        notifyListener();
    }

    @JavascriptInterface
    public void progress(int current, int total) {
        ReadTask task2 = task;
        synchronized (task2) {
            if (task2.state == 2) {
                Math.max(0, Math.min(current, 1000000000));
                Math.max(1, Math.min(total, 1000000000));
            }
        }
        if (listener != null && task.isFinished()) {
            LegacyImportWebLoader listener2 = listener;
            if (!listener2.complete && listener2.task != null) {
                // Progress is posted only when the task reports finished and the listener is not
                // complete, with current raised to at least 0 and total to at least 1.
                listener2.handler.post(new ProgressTask(listener2, Math.max(0, current), Math.max(1, total)));
            }
        }
    }
}
