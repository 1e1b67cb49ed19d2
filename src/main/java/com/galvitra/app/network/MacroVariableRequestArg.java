package com.galvitra.app.network;

/**
 * One dynamic macro to read: the URL to ask and the macro id the reply belongs to.
 */
public class MacroVariableRequestArg {
    public final String url;
    public final String macroId;

    public MacroVariableRequestArg(String url, String macroId) {
        this.url = url;
        this.macroId = macroId;
    }
}
