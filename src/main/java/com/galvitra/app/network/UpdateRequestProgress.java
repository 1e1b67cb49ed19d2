/*
 * Immutable message passed from UpdateRequest to its listener in one of two forms: a peripheral
 * reading with needsRefresh false, or a refresh marker with needsRefresh set, periphId -1 and
 * every string null.
 */
package com.galvitra.app.network;

public class UpdateRequestProgress {
    public final int periphId;
    public final boolean needsRefresh;
    public final String valueString;
    public final String valueDate;
    public final String activeMacro;
    public final String valueInProcess;
    public final String now;

    /**
     * Package-private, so only code in this package builds these.
     */
    UpdateRequestProgress(int pPeriphId, String pValueString, String pValueDate, String pActiveMacro, String pValueInProcess, String pNow) {
        super();
        needsRefresh = false;
        periphId = pPeriphId;
        valueString = pValueString;
        valueDate = pValueDate;
        activeMacro = pActiveMacro;
        valueInProcess = pValueInProcess;
        now = pNow;
    }

    UpdateRequestProgress(boolean pNeedsRefresh) {
        super();
        needsRefresh = pNeedsRefresh;
        periphId = -1;
        valueString = null;
        valueDate = null;
        activeMacro = null;
        valueInProcess = null;
        now = null;
    }
}
