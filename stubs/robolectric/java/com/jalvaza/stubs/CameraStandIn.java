/*
 * The camera part of the Robolectric host, a stand-in for the phone's camera: registers one back
 * camera and its camcorder profile for quality HIGH with Robolectric's shadows, so that
 * Camera.open(0), CamcorderProfile.get(...) and MediaRecorder.setProfile work. The shadowed
 * recorder writes no video bytes.
 */
package com.jalvaza.stubs;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;

import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

public final class CameraStandIn {
    public static final int CAMERA_ID = 0;

    private CameraStandIn() {
    }

    /** Registers camera 0 (back-facing, mounted at 90 degrees) and its 1080p, 30 fps HIGH profile. */
    public static void install() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(CAMERA_ID, info);
        CamcorderProfile high = ShadowCamcorderProfile.createProfile(
                30, // duration (s)
                CamcorderProfile.QUALITY_HIGH,
                MediaRecorder.OutputFormat.MPEG_4,
                MediaRecorder.VideoEncoder.H264,
                17000000, // video bit rate
                30, // frame rate
                1920, 1080,
                MediaRecorder.AudioEncoder.AAC,
                96000, // audio bit rate
                48000, // audio sample rate
                1); // audio channels
        ShadowCamcorderProfile.addProfile(CAMERA_ID, CamcorderProfile.QUALITY_HIGH, high);
    }
}
