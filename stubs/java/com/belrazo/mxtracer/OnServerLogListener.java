package com.belrazo.mxtracer;

/**
 * Stand-in for the listener of the maker's tracer library, which no registry serves: it receives
 * the server log lines that the video engine hands to MXServerLogTracer.
 */
public interface OnServerLogListener {
    void onServerLog(String log);
}
