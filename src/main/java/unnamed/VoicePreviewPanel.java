/*
 * Builds a scrolling screen for choosing a dubbing voice and speed and playing a short audition,
 * driven by the JSON from service.voicePreviewStatus(). rebuild() recreates all views only when
 * the status signature changes, dirty is set or nothing has been built yet. Otherwise it only
 * refreshes texts and enabled states, so unsaved edits in the input and slider survive. Buttons go
 * through applyVoice, which starts an audition or saves settings on the service and then calls
 * rebuild. When the provider is "qwen", a reduced layout is built without voice input, speed bar,
 * split checkbox or save controls.
 */
package unnamed;

import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorneto.livetranslator.MainActivity;
import com.dorneto.livetranslator.SessionService;

import java.util.Locale;

import org.json.JSONObject;

public final class VoicePreviewPanel {
    public final MainActivity activity;
    public final ScrollView scrollView;
    public final LinearLayout container;
    public final SessionService service;
    public TextView reasonText;
    public TextView previewStatus;
    public EditText voiceInput;
    public SeekBar speedBar;
    public TextView speedLabel;
    public CheckBox splitCheck;
    public Button saveButton;
    public Button auditionButton;
    public Button stopButton;
    public Button customVoiceButton;
    public Button resetButton;
    public String lastState = "";
    public String scope = "";
    public String language = "";
    public String voice = "";
    public boolean qwenProvider;
    public boolean dirty;

    /**
     * The constructor calls rebuild once, while previewStatus is still null, so the first call
     * always builds the views.
     */
    public VoicePreviewPanel(MainActivity activity, SessionService service) { this.activity = activity; this.service = service; scrollView = new ScrollView(activity); scrollView.setFillViewport(true); container = new LinearLayout(activity); container.setOrientation(LinearLayout.VERTICAL); container.setPadding(dp(20), dp(16), dp(20), dp(24)); scrollView.addView(container); rebuild(); }

    public void rebuild() {
        // Without config only a prompt is shown. Clearing lastState and setting dirty forces a
        // full rebuild once config appears.
        if (!service.hasDeveloperConfig()) { container.removeAllViews(); addLabel(18, "请在开播设置中选择声音。"); lastState = ""; dirty = true; return; }
        JSONObject status = service.voicePreviewStatus();
        String nextScope = status.optString("scope");
        String nextLanguage = status.optString("language", "en");
        String nextVoice = status.optString("voice", "en_female_dacey_uranus_bigtts");
        // Joins the fields that change the layout with newlines. available, busy, reason and
        // previewState are left out, so a change to them alone does not recreate the views.
        String signature = status.optString("provider") + '\n' + status.optString("connectionId") + '\n' + nextScope + '\n' + nextLanguage + '\n' + nextVoice + '\n' + status.optDouble("speed", 1d) + '\n' + status.optBoolean("splitTtsEnabled");
        // Views are recreated only when requested or when the status signature changed.
        if (dirty || !signature.equals(lastState) || previewStatus == null) {
            dirty = false;
            lastState = signature; scope = nextScope; language = nextLanguage; voice = nextVoice;
            qwenProvider = "qwen".equals(status.optString("provider"));
            container.removeAllViews();
            addLabel(26, "声音设置与试听");
            reasonText = addLabel(17, "");
            // This branch sets voiceInput to null and creates no speed bar, checkbox, reset or
            // save button, which is why later code checks qwenProvider before touching them.
            if (qwenProvider) {
                voiceInput = null;
                addLabel(20, "千问译声短试听");
                addLabel(17, "将固定中文语音翻译为当前目标语言，再在手机播放。最长 15 秒，不使用麦克风，不开播。");
                addLabel(18, "测试内容：你好，欢迎来到直播间。");
                addLabel(17, "这里听到声音，只能验证千问译声与手机播放，不能证明 TK 观众能听见。");
                previewStatus = addLabel(18, "");
                auditionButton = addButton("试听一句（会产生少量费用）", () -> applyVoice(true));
                stopButton = addButton("停止试听", service::stopPreview);
            } else {
                addLabel(17, "试听会在本机播放一句固定问候语，最长 15 秒。只在点击开始后调用配音服务；试听期间不能开始同传或直播。");
                addLabel(20, "独立配音音色");
                addLabel(17, "en".equals(language) ? "默认：英语女声 Dacey" : "当前语言的音色由系统自动选择。");
                // The button only reveals the hidden input. It is shown for English alone, the one
                // language whose voice can be typed.
                customVoiceButton = addButton("自定义英语音色", () -> voiceInput.setVisibility(View.VISIBLE));
                customVoiceButton.setVisibility("en".equals(language) ? View.VISIBLE : View.GONE);

                // The input starts visible only for English with a non-default stored voice, and
                // it is capped at 160 characters.
                voiceInput = new EditText(activity); voiceInput.setSingleLine(true); voiceInput.setTextSize(17); voiceInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); voiceInput.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(160) }); voiceInput.setHint("粘贴豆包支持的英语音色标识"); voiceInput.setContentDescription("英语音色标识"); voiceInput.setText(voice); voiceInput.setVisibility("en".equals(language) && !"en_female_dacey_uranus_bigtts".equals(voice) ? View.VISIBLE : View.GONE); container.addView(voiceInput, new LinearLayout.LayoutParams(-1, -2));
                speedLabel = addLabel(20, "");
                speedBar = new SeekBar(activity); speedBar.setMax(150); speedBar.setMinimumHeight(dp(48));
                // NaN, infinite or out-of-range speeds fall back to 1.0, which keeps the progress
                // within 0..150.
                double restoredSpeed = status.optDouble("speed", 1d); if (!Double.isFinite(restoredSpeed) || restoredSpeed < 0.5d || restoredSpeed > 2d) restoredSpeed = 1d;
                // Maps speed to progress as (speed − 0.5) × 100, so 1.25 gives 75. The label is
                // updated by hand because the listener is not attached yet.
                speedBar.setProgress((int) Math.round((restoredSpeed - 0.5d) * 100d)); container.addView(speedBar, new LinearLayout.LayoutParams(-1, -2)); updateSpeedLabel();
                speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { updateSpeedLabel(); } public void onStartTrackingTouch(SeekBar seekBar) {} public void onStopTrackingTouch(SeekBar seekBar) {} });
                addLabel(16, "0.5 倍（慢）— 1.0 倍（正常）— 2.0 倍（快）");
                // Stops any audition, clears the typed voice and sets progress 50, which is 1.0×,
                // then saves those values.
                resetButton = addButton("恢复默认音色与语速", () -> { service.stopPreview(); voiceInput.setText(""); speedBar.setProgress(50); applyVoice(false); });

                splitCheck = new CheckBox(activity); splitCheck.setText("直播译声使用以上音色与语速（独立配音）"); splitCheck.setTextSize(17); splitCheck.setMinHeight(dp(48)); splitCheck.setChecked(status.optBoolean("splitTtsEnabled")); container.addView(splitCheck, new LinearLayout.LayoutParams(-1, -2)); addLabel(17, "勾选并保存后，豆包先给出译文，再由独立配音服务生成译声；两项分别计费，延迟可能变化。仅字幕模式不调用配音。未勾选时沿用同传自带声音。");
                saveButton = addButton("保存配音设置", () -> applyVoice(false));

                addLabel(20, "固定试听内容");
                // Shows the fixed greeting only for a language the helper reports as supported.
                addLabel(18, BytedanceTtsSocket.isSupportedLanguage(language) ? BytedanceTtsSocket.welcomeText(language) : "该语言未开放试听");
                previewStatus = addLabel(18, "");
                auditionButton = addButton("试听一句（会产生少量费用）", () -> applyVoice(true));
                stopButton = addButton("停止试听", service::stopPreview);
            }
        }
        // These two flags are re-read on every call and drive all enabled states below.
        boolean available = status.optBoolean("available"); boolean busy = status.optBoolean("busy");
        reasonText.setText(status.optString("reason", "当前连接不开放配音试听。"));
        previewStatus.setText(status.optString("previewState", "尚未开始试听"));
        if (!qwenProvider) {
            // The voice input additionally requires English, matching the language-only logic in
            // applyVoice.
            voiceInput.setEnabled(available && !busy && "en".equals(language)); speedBar.setEnabled(available && !busy); splitCheck.setEnabled(available && !busy); customVoiceButton.setEnabled(available && !busy); resetButton.setEnabled(available && !busy); saveButton.setEnabled(available && !busy);
        }
        // Stop is usable only while busy, and audition only when the preview is available and not
        // busy, so the two are never enabled together.
        auditionButton.setEnabled(available && !busy); stopButton.setEnabled(busy);
    }

    // preview == true starts an audition; false saves the voice settings.
    public void applyVoice(boolean preview) {
        if (!service.hasDeveloperConfig()) return;
        try {
            // The "qwen" path ignores preview and always starts an audition with an empty voice
            // and speed 1.0.
            if (qwenProvider) service.startAudition(scope, "", 1d);
            else {
                // For non-English languages the stored voice is reused because the input is not
                // editable. Speed is progress / 100 + 0.5, so 150 gives 2.0.
                String requestedVoice = "en".equals(language) ? voiceInput.getText().toString().trim() : voice; String resolvedVoice = BytedanceTtsSocket.resolveVoice(language, requestedVoice); double speed = speedBar.getProgress() / 100d + 0.5d;
                if (preview) service.startAudition(scope, resolvedVoice, speed); else service.updateVoice(scope, resolvedVoice, speed, splitCheck.isChecked());
            }
            // Refreshes from the service so the screen shows the new busy and preview state, and
            // the catch below also rebuilds after showing the error.
            rebuild();
        } catch (RuntimeException exception) { String message = exception.getMessage(); Toast.makeText(activity, message == null ? "操作未完成，请检查当前连接与配音设置" : message, Toast.LENGTH_LONG).show(); rebuild(); }
    }

    /**
     * Clearing lastState and setting dirty makes the next rebuild recreate every view. voiceInput
     * may be null in the "qwen" layout.
     */
    public void resetVoice() { service.stopPreview(); if (voiceInput != null) voiceInput.setText(""); lastState = ""; dirty = true; }
    /**
     * Locale.ROOT keeps the decimal point fixed, for example progress 75 gives 1.25.
     */
    public void updateSpeedLabel() { String value = String.format(Locale.ROOT, "语速：%.2f 倍", speedBar.getProgress() / 100d + 0.5d); speedLabel.setText(value); speedBar.setContentDescription(value); }
    public Button addButton(String text, Runnable action) { Button button = new Button(activity); button.setText(text); button.setTextSize(17); button.setAllCaps(false); button.setMinHeight(dp(48)); button.setOnClickListener(ignored -> action.run()); container.addView(button, new LinearLayout.LayoutParams(-1, -2)); return button; }
    public TextView addLabel(int size, String text) { TextView label = new TextView(activity); label.setText(text); label.setTextSize(size); label.setPadding(0, dp(8), 0, dp(8)); container.addView(label, new LinearLayout.LayoutParams(-1, -2)); return label; }
    /**
     * Converts density-independent units to pixels, for example density 2.625 turns dp(48) into
     * round(126.0), which is 126.
     */
    public int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
}
