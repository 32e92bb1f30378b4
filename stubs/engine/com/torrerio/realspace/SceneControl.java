// Stand-in for the native 3-D engine's scene control (stubs/engine): the View that holds a scene.
// No rendering; posted work runs on the main looper.
package com.torrerio.realspace;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class SceneControl extends View {
    private final Scene scene = new Scene();

    public SceneControl(Context context) {
        super(context);
    }

    public Scene getScene() {
        return scene;
    }

    public void postRunnable(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
