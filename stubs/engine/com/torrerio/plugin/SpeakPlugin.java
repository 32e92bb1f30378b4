// Stand-in for the device's speech engine (stubs/engine): it logs the text it is given to speak.
package com.torrerio.plugin;

import android.util.Log;

public class SpeakPlugin {
    private static final SpeakPlugin INSTANCE = new SpeakPlugin();

    public static SpeakPlugin getInstance() {
        return INSTANCE;
    }

    public void laugchPlugin() {
    }

    public void playSound(String text) {
        Log.i("SpeakPlugin", text);
    }
}
