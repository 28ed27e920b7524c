import java.io.IOException;

/**
 * Reads the answers of the proxy that are not pages.
 */
public interface LinkHandler {
	/**
	 * Reads an answer that came under a negative tag other than -1.
	 *
	 * @param tag The tag of the answer.
	 * @param stream The rest of the answer.
	 * @throws IOException If the answer can't be read.
	 */
	void handle(byte tag, BodyStream stream) throws IOException;
}
