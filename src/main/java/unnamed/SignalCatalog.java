/*
 * Keeps nine lists of collected signals that other code fills, and reports only their sizes.
 */
package unnamed;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/** Collected signals, reported as per-kind counts. */
public final class SignalCatalog {
    /**
     * The lists are raw ArrayLists. They are final but stay mutable, so callers add to them
     * directly, and only their size is read here.
     */
    public final ArrayList numbers = new ArrayList<>();
    public final ArrayList percentages = new ArrayList<>();
    public final ArrayList multipliers = new ArrayList<>();
    public final ArrayList currencySymbols = new ArrayList<>();
    public final ArrayList units = new ArrayList<>();
    public final ArrayList modelIdentifiers = new ArrayList<>();
    public final ArrayList entityNumberBindings = new ArrayList<>();
    public final ArrayList numberUnitBindings = new ArrayList<>();
    public final ArrayList unsupportedSignals = new ArrayList<>();

    public final JSONObject toJson() throws JSONException {
        // Each key is the field name with Count added. For example, three entries in numbers give
        // numberCount 3. An empty catalog still yields all nine keys, each set to 0. JSONObject
        // does not keep insertion order, so the key order here has no effect.
        return new JSONObject().put("numberCount", this.numbers.size()).put("percentageCount", this.percentages.size()).put("multiplierCount", this.multipliers.size()).put("currencySymbolCount", this.currencySymbols.size()).put("unitCount", this.units.size()).put("numberUnitBindingCount", this.numberUnitBindings.size()).put("modelIdentifierCount", this.modelIdentifiers.size()).put("entityNumberBindingCount", this.entityNumberBindings.size()).put("unsupportedSignalCount", this.unsupportedSignals.size());
    }
}
