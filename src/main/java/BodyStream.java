import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the body of an answer and counts the bytes read, never
 * reading ahead of what its caller asks for.
 */
public class BodyStream extends InputStream {
	/** The number of bytes read so far. */
	int bytesRead = 0;

	/** The stream of the answer. */
	private InputStream input;

	/** The device profile; profile 3 reads one byte at a time. */
	private byte deviceProfile;

	/**
	 * Creates a BodyStream.
	 *
	 * @param input The stream of the answer.
	 * @param deviceProfile The device profile of the canvas.
	 */
	BodyStream(InputStream input, byte deviceProfile) {
		this.input = input;
		this.deviceProfile = deviceProfile;
	}

	/** Reads one byte. */
	public int read() throws IOException {
		int value = input.read();
		if (value >= 0) {
			bytesRead++;
		}
		return value;
	}

	/** Reads up to length bytes. */
	public int read(byte[] buffer, int offset, int length) throws IOException {
		if (deviceProfile == 3) {
			return super.read(buffer, offset, length);
		}
		int count = input.read(buffer, offset, length);
		if (count > 0) {
			bytesRead += count;
		}
		return count;
	}
}
