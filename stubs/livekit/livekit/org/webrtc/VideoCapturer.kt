// Stand-in for WebRTC's capturers as bundled with LiveKit (livekit.org.webrtc): nothing is
// captured; a camera capturer only remembers which camera faces the user.
package livekit.org.webrtc

interface VideoCapturer

interface CameraVideoCapturer : VideoCapturer {
    fun switchCamera(switchEventsHandler: CameraSwitchHandler?)

    interface CameraSwitchHandler {
        fun onCameraSwitchDone(isFrontCamera: Boolean)
    }
}

/** The stand-in's camera: starts on the front camera, each switch flips it. */
internal class StandInCameraCapturer : CameraVideoCapturer {
    var isFrontCamera = true
        private set

    override fun switchCamera(switchEventsHandler: CameraVideoCapturer.CameraSwitchHandler?) {
        isFrontCamera = !isFrontCamera
        switchEventsHandler?.onCameraSwitchDone(isFrontCamera)
    }
}

/** The stand-in's screen capturer: nothing to switch. */
internal class StandInScreenCapturer : VideoCapturer
