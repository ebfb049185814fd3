/*
 * Pose values never change after construction: the constructor copies both arrays and every
 * operation returns a new Pose. compose, inverse, rotateVector, transformPoint and getXAxis all go
 * through the private rotate method. rotate and inverse treat the quaternion as unit length, so a
 * non-unit quaternion gives results that are not rigid. Frame's ray casting, Anchor's placement
 * and the renderer's avatar pose are all built from these operations.
 */
package com.google.ar.core;

/**
 * A rigid transform: a rotation (unit quaternion x, y, z, w) followed by a translation. a.compose(b)
 * applies b first, then a.
 */
public class Pose {

    /**
     * √0.5 ≈ 0.7071 is both the sine and the cosine of 45°, so a quaternion built from it turns by
     * 90°.
     */
    private static final float SQRT_ONE_HALF = (float) Math.sqrt(0.5);

    public static final Pose IDENTITY = new Pose(new float[] {0, 0, 0}, new float[] {0, 0, 0, 1});

    /**
     * Tango's start-of-service frame is Z-up, GL's world is Y-up: a quarter turn about X takes one
     * to the other.
     */
    public static final Pose GL_WORLD_T_START_OF_SERVICE = makeRotation(-SQRT_ONE_HALF, 0, 0, SQRT_ONE_HALF);

    private final float[] translation;
    private final float[] rotation;

    public Pose(float[] translation, float[] rotationXYZW) {
        // Copying means later changes to the caller's arrays cannot alter this pose.
        this.translation = new float[] {translation[0], translation[1], translation[2]};
        this.rotation = new float[] {rotationXYZW[0], rotationXYZW[1], rotationXYZW[2], rotationXYZW[3]};
    }

    public static Pose makeRotation(float x, float y, float z, float w) {
        return new Pose(new float[] {0, 0, 0}, new float[] {x, y, z, w});
    }

    public static Pose makeTranslation(float x, float y, float z) {
        return new Pose(new float[] {x, y, z}, new float[] {0, 0, 0, 1});
    }

    public Pose compose(Pose rhs) {
        float[] t = new float[3];
        // The new translation is this pose applied to rhs's origin: rhs's offset rotated by this
        // rotation, plus this translation.
        rotate(rhs.translation, 0, t, 0);
        for (int i = 0; i < 3; i++) {
            t[i] += translation[i];
        }
        float ax = rotation[0], ay = rotation[1], az = rotation[2], aw = rotation[3];
        float bx = rhs.rotation[0], by = rhs.rotation[1], bz = rhs.rotation[2], bw = rhs.rotation[3];
        // This is the Hamilton product this·rhs, so rhs's rotation acts first.
        float[] q = {
                aw * bx + ax * bw + ay * bz - az * by,
                aw * by - ax * bz + ay * bw + az * bx,
                aw * bz + ax * by - ay * bx + az * bw,
                aw * bw - ax * bx - ay * by - az * bz};
        return new Pose(t, q);
    }

    public Pose inverse() {
        // The conjugate equals the inverse only for a unit quaternion.
        Pose rotationInverse = makeRotation(-rotation[0], -rotation[1], -rotation[2], rotation[3]);
        float[] t = new float[3];
        // The inverse translation is -R⁻¹t. Example: translation (1, 0, 0) with no rotation
        // inverts to (-1, 0, 0).
        rotationInverse.rotate(translation, 0, t, 0);
        return new Pose(new float[] {-t[0], -t[1], -t[2]}, rotationInverse.rotation);
    }

    public Pose extractRotation() {
        return new Pose(new float[] {0, 0, 0}, rotation);
    }

    public Pose extractTranslation() {
        return new Pose(translation, new float[] {0, 0, 0, 1});
    }

    public float tx() { return translation[0]; }
    public float ty() { return translation[1]; }
    public float tz() { return translation[2]; }
    public float qx() { return rotation[0]; }
    public float qy() { return rotation[1]; }
    public float qz() { return rotation[2]; }
    public float qw() { return rotation[3]; }

    public float[] getXAxis() {
        float[] axis = new float[3];
        rotate(new float[] {1, 0, 0}, 0, axis, 0);
        return axis;
    }

    /**
     * Applies the rotation only and ignores the translation, which suits directions such as rays.
     */
    public void rotateVector(float[] in, int inOffset, float[] out, int outOffset) {
        rotate(in, inOffset, out, outOffset);
    }

    /**
     * Rotates first and then adds the translation, matching a.compose(b) semantics for points.
     */
    public void transformPoint(float[] in, int inOffset, float[] out, int outOffset) {
        rotate(in, inOffset, out, outOffset);
        for (int i = 0; i < 3; i++) {
            out[outOffset + i] += translation[i];
        }
    }

    // v' = v + 2w(q x v) + 2 q x (q x v)
    private void rotate(float[] in, int inOffset, float[] out, int outOffset) {
        float x = in[inOffset], y = in[inOffset + 1], z = in[inOffset + 2];
        float qx = rotation[0], qy = rotation[1], qz = rotation[2], qw = rotation[3];
        // c is q×v and d is q×(q×v), where q is the vector part. Example: 90° about Y, q = (0,
        // 0.7071, 0, 0.7071), with v = (1, 0, 0) gives c = (0, 0, -0.7071) and d = (-0.5, 0, 0),
        // so the output is (0, 0, -1).
        float cx = qy * z - qz * y, cy = qz * x - qx * z, cz = qx * y - qy * x;
        float dx = qy * cz - qz * cy, dy = qz * cx - qx * cz, dz = qx * cy - qy * cx;
        // All inputs are read into locals first, so in and out may be the same array and offset.
        out[outOffset] = x + 2 * (qw * cx + dx);
        out[outOffset + 1] = y + 2 * (qw * cy + dy);
        out[outOffset + 2] = z + 2 * (qw * cz + dz);
    }

    @Override
    public String toString() {
        return "t:[" + tx() + ", " + ty() + ", " + tz() + "], q:[" + qx() + ", " + qy() + ", " + qz() + ", " + qw() + "]";
    }
}
