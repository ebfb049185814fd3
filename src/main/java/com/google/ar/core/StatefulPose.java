/*
 * Pairs a pose with the Tango status it was read with. Both compose forms transform the pose and
 * carry the status over unchanged, so a derived pose counts as valid only when its source did.
 */
package com.google.ar.core;

import com.google.atap.tangoservice.TangoPoseData;

/**
 * A pose with the Tango status it was read with.
 */
class StatefulPose {

    static class State {
        final int tangoStatusCode;

        State(int tangoStatusCode) {
            this.tangoStatusCode = tangoStatusCode;
        }

        boolean isValid() {
            return tangoStatusCode == TangoPoseData.POSE_VALID;
        }
    }

    final Pose pose;
    final State state;

    StatefulPose(Pose pose, int tangoStatusCode) {
        this(pose, new State(tangoStatusCode));
    }

    private StatefulPose(Pose pose, State state) {
        this.pose = pose;
        this.state = state;
    }

    /**
     * lhs is applied after the stateful pose.
     */
    static StatefulPose compose(Pose lhs, StatefulPose rhs) {
        return new StatefulPose(lhs.compose(rhs.pose), rhs.state);
    }

    /**
     * rhs is applied before this pose.
     */
    StatefulPose compose(Pose rhs) {
        return new StatefulPose(pose.compose(rhs), state);
    }
}
