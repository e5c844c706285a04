// Stand-in for the Leonids particle library (com.plattysoft.leonids), which Maven Central does
// not serve: it takes the calls the battle screen makes and draws nothing.
package com.plattysoft.leonids;

import android.app.Activity;
import android.view.View;

public class ParticleSystem {

    public ParticleSystem(Activity activity, int maxParticles, int drawableResId, long timeToLive) {
    }

    public ParticleSystem setSpeedRange(float speedMin, float speedMax) {
        return this;
    }

    public ParticleSystem setFadeOut(long duration) {
        return this;
    }

    public ParticleSystem setScaleRange(float minScale, float maxScale) {
        return this;
    }

    public void oneShot(View emitter, int numParticles) {
    }
}
