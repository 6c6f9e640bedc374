package com.belrazo.mxtracer;

/**
 * Stand-in for the server log tracer of the maker's tracer library, which no registry serves.
 * MXAVProvider hands it to the native engine at creation; the engine calls onServerLog with each
 * server log line, which goes to the listener set at that moment, if any.
 */
public class MXServerLogTracer {
    private volatile OnServerLogListener mListener;

    public void setOnServerLogListener(OnServerLogListener listener) {
        mListener = listener;
    }

    // called by the native engine
    public void onServerLog(String log) {
        OnServerLogListener listener = mListener;
        if (listener != null) {
            listener.onServerLog(log);
        }
    }
}
