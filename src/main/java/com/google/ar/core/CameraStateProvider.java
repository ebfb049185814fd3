package com.google.ar.core;

import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoCoordinateFramePair;
import com.google.atap.tangoservice.TangoPoseData;

/**
 * Provider of various camera poses in various frames of reference.
 */
class CameraStateProvider {
  // Rotations by multiples of pi / 2 around Z.
  private static final float SQRT_ONE_HALF = (float) Math.sqrt(0.5);
  private static final Pose ROTATE_Z_90 = Pose.makeRotation(0, 0, SQRT_ONE_HALF, SQRT_ONE_HALF);
  private static final Pose ROTATE_Z_180 = Pose.makeRotation(0, 0, 1, 0);
  private static final Pose ROTATE_Z_270 = Pose.makeRotation(0, 0, -SQRT_ONE_HALF, SQRT_ONE_HALF);

  // Static constant poses. Tango and GL camera frames differ by a rotation of pi around X.
  private static final Pose TANGO_CAMERA_T_GL_CAMERA = Pose.makeRotation(1, 0, 0, 0);
  private static final Pose GL_CAMERA_T_TANGO_CAMERA = TANGO_CAMERA_T_GL_CAMERA.inverse();
  private static final Pose TANGO_DEVICE_T_GL_BACK_FACING_CAMERA = Pose.IDENTITY;

  // Pose of the display camera relative to the device camera, indexed by display rotation 0..3
  private static final Pose[] GL_DEVICE_CAMERA_T_GL_DISPLAY_CAMERA = new Pose[] { Pose.IDENTITY, ROTATE_Z_270, ROTATE_Z_180, ROTATE_Z_90 };

  // These are cached at init time and used later for rotation-specific transformations.
  private Pose glColorCameraTGlDeviceCamera = Pose.IDENTITY;
  private Pose glColorCameraTFeatureTrackingCamera = Pose.IDENTITY;

  private TangoCameraIntrinsics colorCameraIntrinsics = null;

  private final ITango tango;

  public CameraStateProvider(ITango tango) {
    this.tango = tango;

    // Timestamp 0.0 is used for these fixed extrinsic queries; an invalid pose here makes
    // construction fail.
    StatefulPose rawColorCameraTDevice = getTangoPoseAtTime(0.0, TangoPoseData.COORDINATE_FRAME_CAMERA_COLOR,
        TangoPoseData.COORDINATE_FRAME_DEVICE);
    if (!rawColorCameraTDevice.state.isValid()) {
      throw new RuntimeException("Failed to query CAMERA_COLOR T DEVICE from Tango");
    }
    // Quantize the Z rotation of the color camera pose because we want rotations at integer
    // multiples of pi/2. Details of how this is done are in the function.
    glColorCameraTGlDeviceCamera = quantizeZRotation(
        GL_CAMERA_T_TANGO_CAMERA
            .compose(rawColorCameraTDevice.pose.extractRotation())
            .compose(TANGO_DEVICE_T_GL_BACK_FACING_CAMERA));

    StatefulPose rawColorCameraTFeatureTrackingCamera = getTangoPoseAtTime(0.0, TangoPoseData.COORDINATE_FRAME_CAMERA_COLOR,
        TangoPoseData.COORDINATE_FRAME_CAMERA_FISHEYE);
    if (!rawColorCameraTFeatureTrackingCamera.state.isValid()) {
      throw new RuntimeException("Failed to query CAMERA_COLOR T CAMERA_FISHEYE from Tango");
    }
    // No Z-quantization needed here.
    glColorCameraTFeatureTrackingCamera = GL_CAMERA_T_TANGO_CAMERA
        .compose(rawColorCameraTFeatureTrackingCamera.pose);

    colorCameraIntrinsics = tango.getCameraIntrinsics(TangoCameraIntrinsics.TANGO_CAMERA_COLOR);
  }

  /**
   * Snaps the Z rotation of a pose to the nearest multiple of pi / 2, keeping its translation.
   * Throws if the pose has a non-trivial X/Y rotation.
   *
   * @param in Pose to be quantized
   * @return An equivalent Pose
   */
  private Pose quantizeZRotation(Pose in) {
    // Tilt check: qx² + qy² above 0.05 means the rotation is not about Z alone.
    if (in.qx()*in.qx() + in.qy()*in.qy() > 0.05) {
      throw new RuntimeException("Attempting to quantize Z rotation with non-trivial X/Y rotation");
    }

    // Find out where the X axis ends up, and pick the rotation by a multiple of 90 degrees closest to it.
    // This is only meant to be called on poses with no tilt (z rotation with no x/y rotation).
    float [] xAxis = in.getXAxis();
    Pose quantizedRotation;
    // The larger X-axis component picks the nearest quarter turn; for example, an X axis of (0.1,
    // -0.99) gives ROTATE_Z_270.
    if (Math.abs(xAxis[0]) > Math.abs(xAxis[1])) {
      if (xAxis[0] > 0) {
        quantizedRotation = Pose.IDENTITY;
      } else {
        quantizedRotation = ROTATE_Z_180;
      }
    } else {
      if (xAxis[1] > 0) {
        quantizedRotation = ROTATE_Z_90;
      } else {
        quantizedRotation = ROTATE_Z_270;
      }
    }

    // Only the rotation is snapped; the original translation is kept.
    return in.extractTranslation().compose(quantizedRotation);
  }

  /**
   * Returns the pose of the display camera relative to the color camera in GL space.
   */
  public Pose getGlColorCameraTGlDisplayCamera(int deviceToDisplayRotations) {
    // use the cached color camera pose and add the appropriate rotation
    return glColorCameraTGlDeviceCamera.compose(GL_DEVICE_CAMERA_T_GL_DISPLAY_CAMERA[deviceToDisplayRotations]);
  }

  /**
   * Returns the color camera pose in GL space.
   */
  public StatefulPose getGlColorCameraPoseAtTime(double timestamp) {
    StatefulPose rawColorCameraPose = getTangoPoseAtTime(timestamp, TangoPoseData.COORDINATE_FRAME_START_OF_SERVICE,
        TangoPoseData.COORDINATE_FRAME_CAMERA_COLOR);
    StatefulPose sosPose = StatefulPose.compose(Pose.GL_WORLD_T_START_OF_SERVICE, rawColorCameraPose);
    return sosPose.compose(TANGO_CAMERA_T_GL_CAMERA);
  }

  /**
   * Returns the display camera pose (with display rotation applied) in GL space.
   */
  public StatefulPose getGlDisplayCameraPoseAtTime(double timestamp, int deviceToDisplayRotations) {
    return getGlColorCameraPoseAtTime(timestamp).compose(getGlColorCameraTGlDisplayCamera(deviceToDisplayRotations));
  }

  /**
   * Returns the motion tracking camera pose in GL space.
   */
  public StatefulPose getMotionCameraPoseAtTime(double timestamp) {
    return getGlColorCameraPoseAtTime(timestamp).compose(glColorCameraTFeatureTrackingCamera);
  }

  /**
   * Returns the cached color camera intrinsics, rotated for the given display rotation.
   */
  public TangoCameraIntrinsics getRotatedColorCameraIntrinsics(int deviceToDisplayRotations) {
    TangoCameraIntrinsics out = new TangoCameraIntrinsics();
    out.calibrationType = colorCameraIntrinsics.calibrationType;
    out.cameraId = colorCameraIntrinsics.cameraId;
    out.distortion = new double[colorCameraIntrinsics.distortion.length];
    System.arraycopy(colorCameraIntrinsics.distortion, 0, out.distortion, 0, out.distortion.length);

    // Intrinsics are rotated with the inverse of the color-to-display rotation, so width and
    // height swap at 90 and 270 degrees.
    Pose rotation = getGlColorCameraTGlDisplayCamera(deviceToDisplayRotations).inverse();
    float [] transformInOut = new float[6];
    transformInOut[0] = colorCameraIntrinsics.width; // x
    transformInOut[1] = colorCameraIntrinsics.height; //y

    rotation.transformPoint(transformInOut, 0, transformInOut, 3);
    // Absolute values and rounding undo the sign flips from the rotation; a 640x480 image rotated
    // 90 degrees becomes 480x640.
    out.width = Math.round(Math.abs(transformInOut[3]));
    out.height = Math.round(Math.abs(transformInOut[4]));

    // Rotating fx/fy swaps them along with the image dimensions.
    transformInOut[0] = (float)colorCameraIntrinsics.fx;
    transformInOut[1] = (float)colorCameraIntrinsics.fy;
    rotation.transformPoint(transformInOut, 0, transformInOut, 3);
    out.fx = Math.abs(transformInOut[3]);
    out.fy = Math.abs(transformInOut[4]);

    // Rotate the principal point around the image center, then shift it back into pixel space.
    transformInOut[0] = (float)colorCameraIntrinsics.cx - 0.5f * colorCameraIntrinsics.width;
    // Y is negated because image rows grow downward while the pose frame's Y grows upward.
    transformInOut[1] = -((float)colorCameraIntrinsics.cy - 0.5f * colorCameraIntrinsics.height); // -y

    rotation.transformPoint(transformInOut, 0, transformInOut, 3);
    out.cx = transformInOut[3] + 0.5f * out.width;
    out.cy = -transformInOut[4] + 0.5f * out.height; // -y

    return out;
  }

  // Fetches a "stateful pose" from Tango at the given timestamp and frames of reference.
  private StatefulPose getTangoPoseAtTime(double timestamp, int baseFrame, int targetFrame) {
    TangoCoordinateFramePair framePair = new TangoCoordinateFramePair(baseFrame, targetFrame);
    TangoPoseData tangoPose = tango.getPoseAtTime(timestamp, framePair);
    // The Tango status code is kept with the pose so callers can check validity.
    return new StatefulPose(new Pose(tangoPose.getTranslationAsFloats(), tangoPose.getRotationAsFloats()), tangoPose.statusCode);
  }
}
