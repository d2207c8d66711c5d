package app.media.stream.errors;

/**
 * Thrown when the camera cannot be opened or used. Unchecked, because CameraApi.startStream
 * declares no exceptions.
 */
public class CameraException extends RuntimeException {

    public CameraException(String message) {
        super(message);
    }
}
