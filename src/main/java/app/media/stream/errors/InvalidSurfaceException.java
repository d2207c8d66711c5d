package app.media.stream.errors;

/**
 * Thrown when the preview surface is missing or not ready. Unchecked, like CameraException.
 */
public class InvalidSurfaceException extends RuntimeException {

    public InvalidSurfaceException(String message) {
        super(message);
    }
}
