/*
 * Stand-in for the Leonids particle library's ParticleSystem (com.plattysoft.leonids, not served by any
 * registry): keeps its settings and records each emission in EMITTED; draws nothing.
 */
package com.plattysoft.leonids;

import android.app.Activity;
import android.view.View;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ParticleSystem {
    /** The last emissions, newest last: "emitWithGravity" or "oneShot", the particle count, the drawable id. */
    public static final List<String> EMITTED = Collections.synchronizedList(new LinkedList<>());

    private final int maxParticles;
    private final int drawableId;
    private final long timeToLive;
    private float speedMin, speedMax, acceleration;
    private int angleMin, angleMax, accelerationAngle, rotationMin, rotationMax;
    private float rotationSpeedMin, rotationSpeedMax;
    private long fadeOut;

    public ParticleSystem(Activity activity, int maxParticles, int drawableRedId, long timeToLive) {
        this(activity, maxParticles, drawableRedId, timeToLive, android.R.id.content);
    }

    public ParticleSystem(Activity activity, int maxParticles, int drawableRedId, long timeToLive, int parentViewId) {
        this.maxParticles = maxParticles;
        this.drawableId = drawableRedId;
        this.timeToLive = timeToLive;
    }

    public ParticleSystem setSpeedModuleAndAngleRange(float speedMin, float speedMax, int minAngle, int maxAngle) {
        this.speedMin = speedMin;
        this.speedMax = speedMax;
        angleMin = minAngle;
        angleMax = maxAngle;
        return this;
    }

    public ParticleSystem setAcceleration(float acceleration, int angle) {
        this.acceleration = acceleration;
        accelerationAngle = angle;
        return this;
    }

    public ParticleSystem setRotationSpeedRange(float minRotationSpeed, float maxRotationSpeed) {
        rotationSpeedMin = minRotationSpeed;
        rotationSpeedMax = maxRotationSpeed;
        return this;
    }

    public ParticleSystem setInitialRotationRange(int minAngle, int maxAngle) {
        rotationMin = minAngle;
        rotationMax = maxAngle;
        return this;
    }

    public ParticleSystem setFadeOut(long milliseconds) {
        fadeOut = milliseconds;
        return this;
    }

    public void emitWithGravity(View emitter, int gravity, int particlesPerSecond, int emittingTime) {
        // This records a count instead of animating: particlesPerSecond × emittingTime / 1000,
        // capped at maxParticles. For example, 200 per second for 1500 ms gives 300, which becomes
        // 100 when maxParticles is 100. The library instead emits particles from the view for
        // emittingTime ms.
        record("emitWithGravity", Math.min(maxParticles, particlesPerSecond * emittingTime / 1000));
    }

    public void oneShot(View emitter, int numParticles) {
        record("oneShot", Math.min(maxParticles, numParticles));
    }

    private void record(String kind, int particles) {
        EMITTED.add(kind + " " + particles + " " + drawableId);
        while (EMITTED.size() > 50) EMITTED.remove(0);
    }
}
