/*
 * Rebuilds the order form inside a container each time a route is picked from the route spinner.
 * It first stores the route id on the panel and reads the qwen capabilities from config. It then
 * works out which audience languages the route allows. After that it adds a language spinner, and
 * for routes with a tts component it also adds a voice spinner and a speed input, followed by a
 * spending-cap input and a quote button. Edits and selections report back to the panel through
 * QuoteResponseHandler and ChoiceConsumer, and the button hands every control to a FormSubmitTask.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RouteSpinnerListener implements AdapterView.OnItemSelectedListener {
  public final BillingPanel owner;

  public final ArrayList routes;

  public final LinearLayout container;

  public final JSONObject config;

  public RouteSpinnerListener(
      BillingPanel owner,
      ArrayList routes,
      LinearLayout container,
      JSONObject config) {
    this.owner = owner;
    this.routes = routes;
    this.container = container;
    this.config = config;
  }

  @Override
  public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    // The spinner position indexes routes directly, so routes must hold the same entries in the
    // same order as the spinner's items.
    JSONObject route = (JSONObject) routes.get(position);

    String routeId = route.optString("route_id");

    BillingPanel y = owner;

    // The selected route id is kept in the panel's phone field.
    y.phone = routeId;

    // The previous route's controls are cleared first, so picking a route again does not stack
    // duplicate fields.
    container.removeAllViews();

    JSONObject v = BillingPanel.findComponent("tts", route);

    boolean passThrough = TranslationRouteUtils.isPassThroughAudio(route);

    boolean hasTts =
        passThrough || TranslationRouteUtils.findComponent("tts", route) != null;

    // optJSONObject returns null for a missing key, so qwen, and then translation and tts, are
    // null when any level is absent.
    JSONObject qwen =
        ((config.optJSONObject("capabilities")) == null
            ? null
            : config.optJSONObject("capabilities").optJSONObject("qwen"));

    JSONObject translation = qwen == null ? null : qwen.optJSONObject("translation");

    JSONObject tts = qwen == null ? null : qwen.optJSONObject("tts");

    ArrayList languages =
        BillingPanel.toStringList(translation == null ? null : translation.optJSONArray("target_languages"));

    // For a route with a tts component, only languages that are also TTS targets are kept. For
    // other pass-through or TTS routes, LanguageFilter removes languages instead. For any other
    // route, the translation list stands as is.
    if (v != null)
      languages.retainAll(
          BillingPanel.toStringList(tts == null ? null : tts.optJSONArray("target_languages")));
    else if (hasTts) languages.removeIf(new LanguageFilter(route, config));
    // With no language left, the form shows only the message "the plan offers no usable language,
    // cannot start yet" and adds no controls.
    if (languages.isEmpty()) {
      y.addText(container, "方案未提供可用语言，暂不能开始。", 18);
      return;
    }
    ArrayList languageLabels = new ArrayList();
    // Labels are built in the same order as languages, so a spinner position maps back to the same
    // index in languages.
    for (Object language : languages)
      languageLabels.add(ProviderCatalog.findLanguageName("qwen", (String) language));

    Spinner languageSpinner = y.addSpinner(container, "观众语言", languageLabels);

    // The panel's previously chosen language is reselected when it is still offered; otherwise
    // indexOf gives -1 and the spinner's default stays.
    int languageIndex = languages.indexOf(y.language);
    if (languageIndex >= 0) languageSpinner.setSelection(languageIndex);

    ArrayList voices = new ArrayList();
    if (v != null && tts != null) {
      JSONArray values = tts.optJSONArray("voices");
      if (values != null) {
        // A voice is kept only if its "models" array contains the tts component's model. For
        // example, with model "m1", a voice with models ["m1","m2"] is kept and one with ["m2"] is
        // dropped.
        for (int i = 0; i < values.length(); i++) {
          JSONObject voice = values.optJSONObject(i);

          String model = v.optString("model");

          if (voice != null
              && BillingPanel.toStringList(voice.optJSONArray("models")).contains(model))
            voices.add(voice.optString("voice"));
        }
      }
    }
    // A route with a tts component but no matching voice stops here with the message "no usable
    // voice", before the voice, speed or cap fields are added.
    if (v != null && voices.isEmpty()) {
      y.addText(container, "方案未提供可用声音，暂不能开始。", 18);
      return;
    }
    Spinner voiceSpinner = null;
    if (v != null) {
      voiceSpinner = y.addSpinner(container, "声音", voices);
    }
    if (voiceSpinner != null) {
      String voice = y.productName;

      int voiceIndex = voices.indexOf(voice);

      if (voiceIndex >= 0) voiceSpinner.setSelection(voiceIndex);
    }
    // Speed is asked for only on routes with a tts component, and its initial text comes from the
    // panel's agreementVersion.
    EditText speed = null;
    if (v != null)
      speed = y.addInput(container, "语速（0.5—2）", y.agreementVersion, 10);

    EditText cap = y.addInput(container, "单场最多花费（元，可不填）", y.pendingText, 32);

    // Each edit of the cap field calls QuoteResponseHandler in mode 4, and each edit of the speed
    // field calls it in mode 5.
    QuoteResponseHandler quoteClear = new QuoteResponseHandler(y, 4);

    cap.addTextChangedListener(new TextChangeListener(0, quoteClear));

    if (speed != null) {
      QuoteResponseHandler speedClear = new QuoteResponseHandler(y, 5);

      speed.addTextChangedListener(new TextChangeListener(0, speedClear));
    }
    ChoiceConsumer languageSelected = new ChoiceConsumer(y, languages, 0);
    languageSpinner.setOnItemSelectedListener(new ItemSelectListener(1, languageSelected));

    if (voiceSpinner != null) {
      ChoiceConsumer voiceSelected = new ChoiceConsumer(y, voices, 1);

      voiceSpinner.setOnItemSelectedListener(new ItemSelectListener(1, voiceSelected));
    }
    final Spinner finalVoiceSpinner = voiceSpinner;

    final EditText finalSpeed = speed;

    BillingPanel yy = y;

    y.addText(container, "不填写时以当前可用余额为本场上限；开始前仍会显示金额并请你确认。", 16);

    // finalVoiceSpinner and finalSpeed are null for routes without a tts component, so
    // FormSubmitTask receives nulls for them.
    yy.addButton(
        container,
        "查看本场报价",
        new FormSubmitTask(
            owner,
            cap,
            languages,
            languageSpinner,
            finalVoiceSpinner,
            voices,
            hasTts,
            route,
            config,
            finalSpeed));
  }

  @Override
  public final void onNothingSelected(AdapterView<?> parent) {}
}
