package com.google.ar.core;

/**
 * A pose with the Tango status it was read with.
 */
class StatefulPose {

    static class State {
        final int tangoStatusCode;

        State(int tangoStatusCode) {
            this.tangoStatusCode = tangoStatusCode;
        }

        // Status 1 is Tango's valid pose, as in AnchorManager.
        boolean isValid() {
            return tangoStatusCode == 1;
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

    static StatefulPose compose(Pose lhs, StatefulPose rhs) {
        return new StatefulPose(lhs.compose(rhs.pose), rhs.state);
    }

    StatefulPose compose(Pose rhs) {
        return new StatefulPose(pose.compose(rhs), state);
    }
}
