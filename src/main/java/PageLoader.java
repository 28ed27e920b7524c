/*
 * Fetches a page through a configured server endpoint over HTTP and lays it out for a PageCanvas.
 * run sends a POST body whose bytes mostly pass through encodeByte, then reads a tagged reply:
 * header records update the viewer, a redirect tag makes it retry, and the final header starts
 * either parseDocument or a run of image blocks handled by loadImage. parseDocument turns a
 * byte-coded element stream into positioned items and interactive segments, sharing the layout
 * state cursorX, cursorY, lineHeight and align with newLine, ensureLineHeight, alignedY and
 * realignLine. Progress reaches the viewer and its listener through reportState, and cancel sets a
 * volatile flag that the loops poll after each Thread.yield. keyIndex and chainState are reset
 * before each request body, so the byte coding restarts with every attempt.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

class PageLoader implements Runnable {

	/**
	 * Copied from the viewer in the constructor, like the four fields below, so the whole load
	 * uses the settings in force when it started.
	 */
	private String userAgent;
	private String locale;
	private boolean compactMode;
	private int viewWidth;
	private int viewHeight;
	private PageCanvas viewer;
	private String url;
	/**
	 * The part of the URL after '#'. It is removed before sending, added back to the final page
	 * URL, and cleared once a matching anchor has been scrolled to.
	 */
	private String fragment;
	private String formName;
	private String formTarget;
	private LinkParam[] formParams;
	private String formMethod;
	private String referrer;
	private boolean online;
	/**
	 * Volatile because cancel is called from another thread while run polls it.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Number of image blocks that follow the header, read from the final header record.
	 */
	private int imageCount = 0;
	/**
	 * lastProgress and lastStage hold the last reported state; reportState uses them to skip
	 * repeated listener events, and the error handlers reuse them to report a failure at the stage
	 * where it happened.
	 */
	private int lastProgress = 0;
	private int lastStage = 1;
	private String statusText = PageCanvas.statusMessages[0];
	/**
	 * Positioned PageItems in page coordinates. Segments refer to them by their index in this
	 * vector.
	 */
	private Vector items;
	/**
	 * Interactive objects such as links, form controls and named table rows. Each one records the
	 * indices of the items it covers, through addCount or the index passed to it.
	 */
	private Vector segments;
	/**
	 * Maps an anchor name to the y offset where it occurs; when this is null, no anchors are
	 * recorded.
	 */
	private Hashtable anchors;
	private boolean forceReload;
	private int cursorX = 0;
	private int cursorY = 0;
	/**
	 * Fonts saved by nested style elements. popFont restores them in reverse order.
	 */
	private Stack fontStack;
	private Font font;
	/**
	 * Bit 1 is set inside a link, bit 2 inside element 30, and bit 4 when both apply; the current
	 * value is stored in every TextRun.
	 */
	private int styleFlags = 0;
	/**
	 * Height of the line being built. newLine moves cursorY down by this amount before starting
	 * the next line.
	 */
	private int lineHeight;
	/**
	 * Vertical alignment of the current line as used by alignedY: 1 top, 2 middle, anything else
	 * bottom. It resets to 0 on each new line.
	 */
	private byte align = 0;
	/**
	 * keyIndex is the position in cipherKey, and chainState is the last encoded byte; encodeByte
	 * advances both, and run resets them for each request.
	 */
	private byte keyIndex = 0;
	private byte chainState = 0;
	// placeholder key
	private final byte[] cipherKey = { 80, 76, 65, 67, 69, 72, 79, 76, 68, 69, 82 };

	/**
	 * Keeps the request data, then copies the display settings from the viewer. lineHeight starts
	 * at the base font height, so the first line is at least one text line tall.
	 */
	PageLoader(PageCanvas viewer, String url, String formName,
			String formTarget, LinkParam[] formParams, String formMethod,
			String referrer, boolean online, Vector items, Vector segments,
			Hashtable anchors, boolean forceReload) {
		this.viewer = viewer;
		this.url = url;
		this.formName = formName;
		this.formTarget = formTarget;
		this.formParams = formParams;
		this.formMethod = formMethod;
		this.referrer = referrer;
		this.online = online;
		this.items = items;
		this.segments = segments;
		this.anchors = anchors;
		this.forceReload = forceReload;
		userAgent = viewer.userAgent;
		locale = viewer.locale;
		compactMode = viewer.compactMode;
		viewWidth = viewer.width;
		viewHeight = viewer.height;
		font = viewer.font;
		lineHeight = font.getHeight();
	}

	/**
	 * Stops the load cooperatively: run and its helpers return at their next check, and
	 * reportState stops sending any further status.
	 */
	void cancel() {
		cancelled = true;
	}

	/**
	 * Turns each %XX hex escape into the char with that code, byte by byte, so "a%20b" becomes "a
	 * b". A '%' followed by invalid hex such as "%zz" is kept as is. Input without a '%' is
	 * returned unchanged.
	 */
	static String percentDecode(String s) {
		if (s.indexOf('%') < 0) {
			return s;
		}
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			// The two hex digits must lie inside the string; a '%' near the end is copied as a
			// plain char.
			if (ch == '%' && i + 2 < s.length()) {
				try {
					String escape = s.substring(i + 1, i + 3);
					buffer.append((char) Integer.parseInt(escape, 16));
					i += 2;
					continue;
				} catch (NumberFormatException ex) {
					// fall through
				}
			}
			buffer.append(ch);
		}
		return buffer.toString();
	}

	/**
	 * Returns the value after the marker up to the next ';', or to the end of the string if there
	 * is none. "JSESSIONID=abc; Path=/" gives "abc". Without the marker it returns null, which run
	 * then stores as the session id.
	 */
	private String extractSessionId(String s) {
		String marker = "JSESSIONID=";
		int start = s.indexOf(marker);
		if (start == -1) {
			return null;
		}
		int end = s.indexOf(';', start);
		if (end == -1) {
			return s.substring(start + marker.length());
		}
		return s.substring(start + marker.length(), end);
	}

	private boolean isSecureUrl(String s) {
		String lower = s.toLowerCase();
		if (lower.startsWith("ocr:")) {
			lower = lower.substring("ocr:".length());
		}
		if (lower.startsWith("fullsize:")) {
			lower = lower.substring("fullsize:".length());
		}
		return lower.startsWith("https:") || lower.startsWith("imaps:")
				|| lower.startsWith("pops:") || lower.startsWith("mailtos:");
	}

	public void run() {
		try {
			HttpConnection connection = null;
			InputStream input = null;
			DataOutputStream output = null;
			try {
				// The fragment is kept on the client side and never sent; it returns when the
				// server reports the final URL.
				int hashIndex = url.indexOf('#');
				if (hashIndex >= 0) {
					fragment = url.substring(hashIndex + 1);
					url = url.substring(0, hashIndex);
				}
				// The URL the page is reported under. Tag 0 replaces it, and it becomes null when
				// a document body follows, which makes images use their own keys.
				String pageUrl = url;
				int attempt = 0;
				while (true) {
					// Attempts 0 to 6 are allowed, so after seven redirected attempts the load
					// fails with an IOException.
					if (attempt > 6) {
						throw new IOException();
					}
					if (attempt == 0) {
						reportState(1, 0, null);
					}
					// Each attempt chooses the secure or the plain endpoint from the URL it is
					// about to send.
					boolean secure = isSecureUrl(url);
					String host;
					if (secure) {
						host = viewer.httpsUrl;
					} else {
						host = viewer.baseUrl;
					}
					try {
						connection = (HttpConnection) Connector.open(host);
					} catch (ConnectionNotFoundException e) {
						// A missing connection handler for the secure endpoint is reported with a
						// readable message; other cases rethrow the original exception.
						if (secure) {
							throw new ConnectionNotFoundException(
									"This resource requires a secure connection, which is not supported by your device.");
						}
						throw e;
					}
					connection.setRequestMethod("POST");
					if (viewer.deviceProfile == 1) {
						connection.setRequestProperty("Connection", "close");
					}
					String cookie = viewer.sessionId;
					if (cookie != null) {
						connection.setRequestProperty("Cookie", new StringBuffer()
								.append("JSESSIONID=").append(cookie)
								.toString());
					}
					connection.setRequestProperty("X-Wap-Proxy-Cookie", "none");
					connection.setRequestProperty("Content-Type", "text/xml");
					connection.setRequestProperty("Accept", "application/xml");
					// Gives other threads a turn and honours a cancel before any request data is
					// written.
					Thread.yield();
					if (cancelled) {
						return;
					}
					output = connection.openDataOutputStream();
					// The leading 255 and the int 1 are written without coding. The coding state
					// is reset right after them, so the first coded byte of each attempt starts
					// from the same key position and chain value.
					output.writeByte(255);
					keyIndex = 0;
					chainState = 0;
					output.writeInt(1);
					// Each request block is a coded tag byte followed by attribute codes and their
					// values; -1 ends an attribute list.
					writeEncodedByte(output, (byte) 61);
					writeEncodedByte(output, (byte) 100);
					writeEncodedInt(output, 24239, false);
					writeEncodedByte(output, (byte) 80);
					writeEncodedString(output, "3.9E");
					if (viewer.clientId != null) {
						writeEncodedByte(output, (byte) 81);
						writeEncodedString(output, viewer.clientId);
					}
					if (secure && viewer.secureClientId != null) {
						writeEncodedByte(output, (byte) 82);
						writeEncodedString(output, viewer.secureClientId);
					}
					if (userAgent != null) {
						writeEncodedByte(output, (byte) 83);
						writeEncodedString(output, userAgent);
					}
					if (locale != null) {
						writeEncodedByte(output, (byte) 84);
						writeEncodedString(output, locale);
					}
					if (forceReload) {
						writeEncodedByte(output, (byte) 40);
					}
					// Ends the attribute list of the first block.
					writeEncodedByte(output, (byte) -1);
					writeEncodedByte(output, (byte) 62);
					if (referrer != null) {
						writeEncodedByte(output, (byte) 80);
						writeEncodedString(output, referrer);
					}
					if (online) {
						writeEncodedByte(output, (byte) 40);
					}
					if (viewer.sendFlag) {
						writeEncodedByte(output, (byte) 41);
					}
					writeEncodedByte(output, (byte) -1);
					// -2 follows the URL string, and url is then set to null: in the reply loop, a
					// null url means no redirect was received.
					writeEncodedString(output, url);
					writeEncodedByte(output, (byte) -2);
					url = null;
					writeEncodedByte(output, (byte) 63);
					writeEncodedByte(output, (byte) 60);
					// The screen sizes use the two-byte form of writeEncodedInt, so only their low
					// 16 bits are sent.
					writeEncodedInt(output, viewWidth, true);
					writeEncodedByte(output, (byte) 61);
					writeEncodedInt(output, viewHeight, true);
					writeEncodedByte(output, (byte) 100);
					writeEncodedInt(output, viewer.colorCount, false);
					if (viewer.timeout > 0) {
						writeEncodedByte(output, (byte) 101);
						writeEncodedInt(output, viewer.timeout, false);
					}
					if (viewer.compactMode) {
						writeEncodedByte(output, (byte) 40);
					}
					if (viewer.colorDisplay) {
						writeEncodedByte(output, (byte) 41);
					}
					if (viewer.fontMode > 0) {
						writeEncodedByte(output, (byte) 42);
					}
					// Flag 43 is sent only when images are supported, auto repaint is on and the
					// display has more than 16 colours.
					if (viewer.imagesSupported && viewer.autoRepaint && viewer.colorCount > 16) {
						writeEncodedByte(output, (byte) 43);
					}
					writeEncodedByte(output, (byte) -1);
					writeEncodedByte(output, (byte) -3);
					// Form data goes only with the first attempt that has it. formParams is
					// cleared afterwards, so a redirected retry sends a plain request.
					if (formParams != null) {
						writeEncodedByte(output, (byte) 64);
						if (formName != null) {
							writeEncodedByte(output, (byte) 80);
							writeEncodedString(output, formName);
							formName = null;
						}
						if (formTarget != null) {
							writeEncodedByte(output, (byte) 81);
							writeEncodedString(output, formTarget);
							formTarget = null;
						}
						if (formMethod != null) {
							writeEncodedByte(output, (byte) 82);
							writeEncodedString(output, formMethod);
						}
						writeEncodedByte(output, (byte) -1);
						// Each parameter is its own block 65, holding the name under 80 and the
						// value under 81, closed by -1 and -5.
						for (int formIndex = 0; formIndex < formParams.length; formIndex++) {
							writeEncodedByte(output, (byte) 65);
							writeEncodedByte(output, (byte) 80);
							writeEncodedString(output,
									formParams[formIndex].name);
							writeEncodedByte(output, (byte) 81);
							writeEncodedString(output,
									formParams[formIndex].value);
							writeEncodedByte(output, (byte) -1);
							writeEncodedByte(output, (byte) -5);
						}
						formParams = null;
						writeEncodedByte(output, (byte) -4);
					}
					writeEncodedByte(output, (byte) -1);
					// Closing the output completes the request before the response is opened.
					output.close();
					Thread.yield();
					if (cancelled) {
						return;
					}
					// Stage 1 and stage 2 progress are reported only for the first attempt, so
					// redirects do not restart the progress bar.
					if (attempt == 0) {
						reportState(1, 100, null);
						statusText = PageCanvas.statusMessages[2];
						reportState(2, 0, null);
					}
					input = connection.openInputStream();
					// Any Set-Cookie header replaces the stored session id, which becomes null if
					// that header has no JSESSIONID.
					String headerField = connection.getHeaderField("Set-Cookie");
					if (headerField != null) {
						viewer.sessionId = extractSessionId(headerField);
					}
					// getLength returns -1 when the length is unknown; the image status line below
					// is only built when it is not negative.
					int contentLength = (int) connection.getLength();
					String type = connection.getType();
					// Any content type other than application/xml is a failure, and the exception
					// message includes the HTTP code, its message and the type received.
					if (type == null
							|| !"application/xml"
									.equals(type.trim().toLowerCase())) {
						throw new IOException(new StringBuffer()
								.append("Unexpected server response: ")
								.append(connection.getResponseCode()).append(' ')
								.append(connection.getResponseMessage())
								.append("; ").append(type).toString());
					}
					// On profiles 5 and 6, the whole body is read into memory with stage 2
					// progress, and the connection is closed before parsing starts.
					if (viewer.deviceProfile == 5
							|| viewer.deviceProfile == 6) {
						InputStream bytes = new ByteArrayInputStream(readBytes(
								input, contentLength, 2));
						input.close();
						connection.close();
						input = bytes;
					}
					DataInputStream data;
					// Profile 3 reads the reply through a BodyStream; other profiles read the
					// stream directly.
					if (viewer.deviceProfile == 3) {
						data = new DataInputStream(new BodyStream(input,
								viewer.deviceProfile));
					} else {
						data = new DataInputStream(input);
					}
					// Non-negative tags are header records; the first negative tag ends the
					// header.
					while (true) {
						Thread.yield();
						if (cancelled) {
							return;
						}
						byte tag = data.readByte();
						if (tag < 0) {
							// A url that is still null means no redirect arrived, so this reply is
							// final; otherwise the connection is closed and the outer loop sends
							// the new url.
							if (url == null) {
								reportState(2, 100, null);
								if (tag == -1) {
									// Final header -1 holds the document length as an int and the
									// image count as an unsigned short.
									int length = data.readInt();
									imageCount = data.readUnsignedShort();
									if (length > 0) {
										pageUrl = null;
										// Sizes are shown rounded up to whole kilobytes, so a
										// length of 3000 gives 3000/1024 + 1 = 3, shown as "3K".
										// If the line is too wide for the status bar, the shorter
										// message 5 is used instead.
										statusText = new StringBuffer()
												.append(PageCanvas.statusMessages[3])
												.append(" - ")
												.append((length / 1024) + 1)
												.append('K').toString();
										if (PageCanvas.statusFont
												.stringWidth(statusText) >= viewWidth - 2) {
											statusText = new StringBuffer()
													.append(PageCanvas.statusMessages[5])
													.append(" - ")
													.append((length / 1024) + 1)
													.append('K').toString();
										}
										// The document is parsed from the same underlying input
										// stream, then the image blocks follow it.
										parseDocument(new BodyStream(input,
												viewer.deviceProfile), length);
									} else {
										// Without a document the reply is an image page;
										// horizontal scrolling is enabled when the page URL has
										// the fullsize: prefix.
										statusText = PageCanvas.statusMessages[3];
										reportState(16, 100, null);
										viewer.horizontalScroll = pageUrl != null
												&& pageUrl.startsWith("fullsize:");
									}
									// The image size is estimated as the body length minus the
									// document length: 10240 - 2048 = 8192 gives 8192/1024 + 1 =
									// 9, shown as "9K".
									if (imageCount > 0 && contentLength >= 0) {
										statusText = new StringBuffer()
												.append(PageCanvas.statusMessages[4])
												.append(" - ")
												.append(((contentLength - length) / 1024) + 1)
												.append('K').toString();
										if (PageCanvas.statusFont
												.stringWidth(statusText) >= viewWidth - 2) {
											statusText = new StringBuffer()
													.append(PageCanvas.statusMessages[6])
													.append(" - ")
													.append(((contentLength - length) / 1024) + 1)
													.append('K').toString();
										}
									} else {
										statusText = PageCanvas.statusMessages[4];
									}
									int imageIndex = 0;
									// Stage 64 progress counts finished images, so with four
									// images it reports 0, 25, 50 and 75 before the final 100.
									while (imageIndex < imageCount) {
										reportState(64, imageIndex++ * 100
												/ imageCount, null);
										Thread.yield();
										if (cancelled) {
											return;
										}
										int imageLength = data.readInt();
										// For an image page, the image is stored under the page
										// URL and shows byte-level progress. Otherwise each block
										// carries its own UTF key, and byte progress is shown only
										// when there is a single image.
										if (pageUrl != null) {
											loadImage(input, pageUrl,
													imageLength,
													true);
										} else {
											loadImage(input, data.readUTF(),
													imageLength,
													imageCount == 1);
										}
									}
									// Skips a second final report when the last image already
									// reported 100.
									if (lastStage == 64 && lastProgress == 100) {
										return;
									}
									reportState(64, 100, null);
									return;
								}
								// Any other negative header tag is passed with the rest of the
								// body to the viewer's link handler; without a handler it is an
								// error.
								LinkHandler handler = viewer.getLinkHandler();
								if (handler != null) {
									handler.handle(tag, new BodyStream(input,
											viewer.deviceProfile));
									return;
								}
								throw new IOException("Invalid header");
							}
							// This is a redirect: the loop closes this connection and starts the
							// next attempt.
							if (attempt == 1) {
								reportState(2, 50, null);
							}
							input.close();
							connection.close();
							++attempt;
							break;
						}
						// Tag 0 is the final page URL, with the local fragment added back, and it
						// becomes the viewer's current URL.
						if (tag == 0) {
							pageUrl = data.readUTF();
							if (fragment != null) {
								pageUrl = new StringBuffer().append(pageUrl)
										.append('#').append(fragment).toString();
							}
							viewer.currentUrl = pageUrl;
						} else if (tag == 1) {
							String id = data.readUTF();
							RecordStore store = null;
							try {
								store = RecordStore.openRecordStore("clientID",
										true);
								ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
								DataOutputStream dataOut = new DataOutputStream(
										bytesOut);
								dataOut.writeUTF(id);
								dataOut.flush();
								byte[] record = bytesOut.toByteArray();
								try {
									store.setRecord(1, record, 0,
											record.length);
								} catch (InvalidRecordIDException ex) {
									store.addRecord(record, 0,
											record.length);
								}
								// Any store failure before this line leaves the viewer's id
								// unchanged; the load itself continues either way.
								viewer.clientId = id;
								// An id starting with '$' sets the static flag and removes menu
								// entry 5 while the menu still has 8 entries, so the removal
								// happens at most once.
								if (id.length() > 0 && id.charAt(0) == '$') {
									PageCanvas.hasClientId = true;
									if (GotMailViewer.mainMenu.size() == 8) {
										GotMailViewer.mainMenu.delete(5);
									}
								}
							} catch (Exception ex) {
							} finally {
								if (store != null) {
									try {
										store.closeRecordStore();
									} catch (Exception ex) {
									}
								}
							}
						} else if (tag == 2) {
							viewer.secureClientId = data.readUTF();
						} else if (tag == 3) {
							// Tag 3 is a redirect target, picked up when the header ends.
							url = data.readUTF();
						}
					}
				}
			} catch (OutOfMemoryError e) {
				// Drops the larger strings and asks for a collection before reporting, so the
				// report itself has memory to work with.
				userAgent = null;
				locale = null;
				url = null;
				formMethod = null;
				referrer = null;
				System.gc();
				reportState(lastStage, lastProgress, e);
			} catch (Exception e) {
				Throwable error = e;
				Thread.yield();
				// An IOException whose message starts with "Status" is reported as a new
				// IOException without a message.
				if (error instanceof IOException
						&& error.getMessage() != null
						&& error.getMessage().startsWith("Status")) {
					error = new IOException();
				}
				reportState(lastStage, lastProgress, error);
				return;
			} finally {
				// Closes whatever is still open, including streams already closed during a retry;
				// close errors are ignored, and the viewer is always repainted.
				try {
					if (input != null) {
						input.close();
					}
					if (output != null) {
						output.close();
					}
					if (connection != null) {
						connection.close();
					}
				} catch (IOException ex) {
				}
				viewer.repaint(0, 0, viewWidth, viewHeight);
			}
		} catch (OutOfMemoryError e) {
			reportState(lastStage, lastProgress, e);
		}
	}

	/**
	 * Does nothing once cancelled. The viewer gets every status, but the listener is only called
	 * when the stage or progress changes, when there is an error, or at any stage 1 report.
	 * lastProgress changes only when the listener was called, while lastStage is always updated.
	 */
	private void reportState(int stage, int progress, Throwable error) {
		if (cancelled) {
			return;
		}
		// Reaching 100 percent in stage 64 switches to the completion message.
		if (stage == 64 && progress == 100) {
			statusText = PageCanvas.statusMessages[1];
		}
		viewer.setStatus(statusText, progress, error);
		ClientListener listener = viewer.getListener();
		if (listener != null) {
			if (progress != lastProgress || lastStage != stage || error != null
					|| stage == 1) {
				listener.onClientEvent(stage, progress, error);
				lastProgress = progress;
			}
		}
		lastStage = stage;
	}

	/**
	 * Fills a buffer of exactly total bytes and reports progress as filled*100/total, so 512 of
	 * 2048 gives 25. A negative stage turns progress off. On cancel or end of stream, the buffer
	 * is returned only partly filled but keeps its full length.
	 */
	private byte[] readBytes(InputStream input, int total, int stage)
			throws IOException {
		byte[] buf = new byte[total];
		int filled = 0;
		while (filled < total) {
			// Profile 3 reads one byte at a time and yields after each 128 bytes; other profiles
			// read up to 256 bytes per call.
			if (viewer.deviceProfile == 3) {
				int count;
				do {
					count = input.read();
					if (count == -1) {
						break;
					}
					buf[filled++] = (byte) count;
				} while (filled % 128 != 0 && filled < total);
				Thread.yield();
				if (cancelled || count == -1) {
					return buf;
				}
			} else {
				int count;
				if (total - filled < 256) {
					count = input.read(buf, filled, total - filled);
				} else {
					count = input.read(buf, filled, 256);
				}
				Thread.yield();
				if (cancelled || count == -1) {
					return buf;
				}
				filled += count;
			}
			if (stage >= 0) {
				reportState(stage, filled * 100 / total, null);
			}
		}
		return buf;
	}

	/**
	 * Reads records until closing tag 26. Tags of 60 and above first carry attributes, which are
	 * decoded into four strings, four ints, two flags, two bytes and an optional width list. Tag 0
	 * is text and tag 32 is a space. For any other tag, the sign tells open from close, even tags
	 * are inline, and odd tags are blocks. For example, 64 opens element 4 with attributes, and -4
	 * closes it.
	 */
	private void parseDocument(BodyStream input, int bodyLength)
			throws IOException {
		// When images will follow, the image table and both image commands are set up before
		// layout starts.
		if (imageCount > 0) {
			viewer.images = new Hashtable();
			viewer.addLeftCommand();
			viewer.addRightCommand();
		}
		fontStack = new Stack();
		LinkSegment link = null;
		FormControl formLink = null;
		FormItem formItem = null;
		TextInput textInput = null;
		SelectItem selectItem = null;
		TableItem tableItem = null;
		TableItem tail = null;
		// preformatted is 1 inside element 15 and keeps leading whitespace. inIdTag is 1 inside
		// element 2, where text becomes the page id.
		int preformatted = 0;
		int inIdTag = 0;
		boolean optionSelected = false;
		// listIndex is -1 outside lists, 0 in an unnumbered list and the next number in a numbered
		// one; listStack keeps the values of enclosing lists.
		int listIndex = -1;
		Stack listStack = null;
		String optionValue = null;
		String optionText = null;
		DataInputStream stream = new DataInputStream(input);
		while (true) {
			Thread.yield();
			if (cancelled) {
				return;
			}
			// Progress is measured by the bytes the BodyStream has read; the caller only parses
			// when bodyLength is positive.
			reportState(16, input.bytesRead * 100 / bodyLength, null);
			// Fresh attribute arrays are made for every record, so attributes never carry over
			// from one element to the next.
			String[] strings = new String[4];
			int[] ints = new int[4];
			byte[] bytes = new byte[2];
			boolean[] flags = new boolean[2];
			int[] widths = null;
			byte tag = stream.readByte();
			// tags of 60 and above carry an attribute list ending in -1
			if (tag >= 60) {
				tag -= 60;
				while (true) {
					byte attr = stream.readByte();
					if (attr == -1) {
						break;
					}
					// Attribute codes 80 and above carry a string, stored at strings[attr-80]; 60
					// to 79 carry an unsigned short and 40 to 59 set a flag; 20 to 39 carry one
					// byte, and lower codes carry a width list. Values with an index out of range
					// are read and then dropped, so the stream stays in step.
					if (attr >= 80) {
						byte index = (byte) (attr - 80);
						String text = stream.readUTF();
						if (index >= 0 && index < 4) {
							strings[index] = text;
						}
					} else if (attr >= 60) {
						byte index = (byte) (attr - 60);
						int intValue = stream.readUnsignedShort();
						if (index >= 0 && index < 4) {
							ints[index] = intValue;
						}
					} else if (attr >= 40) {
						byte index = (byte) (attr - 40);
						if (index >= 0 && index < 2) {
							flags[index] = true;
						}
					} else if (attr >= 20) {
						byte index = (byte) (attr - 20);
						byte attrValue = stream.readByte();
						if (index >= 0 && index < 2) {
							bytes[index] = attrValue;
						}
					} else {
						// A width list is a count followed by that many unsigned shorts.
						widths = new int[stream.readUnsignedShort()];
						for (int widthIndex = 0; widthIndex < widths.length; widthIndex++) {
							widths[widthIndex] = stream.readUnsignedShort();
						}
					}
				}
			}
			if (tag == 0) {
				String text = stream.readUTF();
				// Text goes to the first consumer that applies: the page id, the label of the
				// current option (the last text wins), the value of the current text area (added
				// to the end), or else laid out on the page.
				if (inIdTag != 0) {
					viewer.pageId = text;
				} else if (selectItem != null) {
					optionText = text;
				} else if (textInput != null) {
					String prev = textInput.getValue();
					if (prev != null) {
						textInput.setValue(new StringBuffer().append(prev)
								.append(text).toString());
					} else {
						textInput.setValue(text);
					}
				} else {
					// At the start of a line, outside preformatted text, leading spaces and
					// control chars are removed.
					if (cursorX <= 0 && preformatted == 0) {
						int lead = 0;
						while (lead < text.length()
								&& text.charAt(lead) <= ' ') {
							++lead;
						}
						if (lead > 0) {
							text = text.substring(lead);
						}
					}
					if (link != null) {
						addWrappedText(text, link);
					} else {
						addWrappedText(text, formLink);
					}
				}
			} else if (tag == 32) {
				// A space only adds width in the middle of a line, so lines never start with a
				// gap.
				if (cursorX > 0) {
					cursorX += font.charWidth(' ');
				}
			} else {
				// a positive tag opens an element, a negative one closes it
				int open = tag >= 0 ? 1 : 0;
				if (open == 0) {
					tag *= -1;
				}
				// Even tags are inline and do not break the line.
				if ((tag & 1) == 0) {
					switch (tag) {
					case 2:
						inIdTag = open;
						continue;
					// A new href first ends any open link, then pushes an underlined font and sets
					// style bit 1. A target attribute records an anchor even when there is no
					// href.
					case 4:
						if (open != 0) {
							String href = strings[0];
							String target = strings[1];
							if (href != null) {
								if (link != null) {
									endLink(link);
								}
								link = new LinkSegment(href);
								fontStack.push(font);
								font = Font.getFont(font.getFace(), font
										.getStyle()
										| Font.STYLE_UNDERLINED, font.getSize());
								styleFlags |= 1;
							}
							if (target != null && anchors != null) {
								addAnchor(target);
							}
						} else if (link != null) {
							endLink(link);
							link = null;
						}
						continue;
					case 6:
						// An image joins the open link if there is one, and otherwise the open
						// form link, which may be null.
						if (open != 0) {
							if (link != null) {
								addImage(strings, ints, bytes, flags, link);
							} else {
								addImage(strings, ints, bytes, flags, formLink);
							}
						}
						continue;
					case 8:
						if (open != 0) {
							// The font is pushed even on profile 3, where it stays the same, so
							// the matching pop restores the right font.
							fontStack.push(font);
							if (viewer.deviceProfile != 3) {
								font = Font.getFont(font.getFace(), font
										.getStyle()
										| Font.STYLE_BOLD, font.getSize());
							}
						} else {
							popFont();
						}
						continue;
					case 10:
						if (open != 0) {
							pushItalic();
						} else {
							popFont();
						}
						continue;
					case 12:
						if (open != 0) {
							// The control kind is in bytes[1], and strings[2] and strings[3] hold
							// the name and value. Kinds 0 and 1 create a one-row text field with
							// ints[2] columns and an ints[3] length limit, and kind 1 adds the
							// PASSWORD constraint.
							byte kind = bytes[1];
							String name = strings[2];
							String value = strings[3];
							if (kind == 0 || kind == 1) {
								if (value == null) {
									value = "";
								}
								if (kind == 1) {
									addTextField(name, value, 1, ints[2],
											ints[3], TextField.PASSWORD, formItem);
								} else {
									addTextField(name, value, 1, ints[2],
											ints[3], 0, formItem);
								}
							} else if (kind == 2) {
								if (value == null) {
									value = "on";
								}
								CheckItem checkItem = new CheckItem(name,
										value, flags[0]);
								if (formItem != null) {
									formItem.addChild(checkItem);
								}
								segments.addElement(new FieldRef(checkItem,
										items.size()));
								// The CheckItem is a square one font height minus 2 wide. It moves
								// to a new line if it does not fit, and otherwise raises the
								// current line to size plus 2.
								int size = font.getHeight() - 2;
								if (size > viewWidth - cursorX) {
									newLine(size + 2);
								} else {
									ensureLineHeight(size + 2);
								}
								items.addElement(new ItemBox(checkItem,
										cursorX, verticalOffset(size), size,
										size, 0, null));
								cursorX += size + 1;
							} else if (kind == 3) {
								if (value == null) {
									value = "on";
								}
								RadioItem radioItem = new RadioItem(formItem,
										name, value, flags[0]);
								if (formItem != null) {
									formItem.addChild(radioItem);
								}
								segments.addElement(new FieldRef(radioItem,
										items.size()));
								// The RadioItem is a square one font height wide, laid out the
								// same way as the CheckItem.
								int height = font.getHeight();
								if (height > viewWidth - cursorX) {
									newLine(height + 2);
								} else {
									ensureLineHeight(height + 2);
								}
								items.addElement(new ItemBox(radioItem,
										cursorX, verticalOffset(height), height,
										height, 0, null));
								cursorX += height + 1;
							} else if (kind == 4 || kind == 5) {
								// Only kind 4 gets a TextInput carrying its name and value. Kind 5
								// just shows a label, which defaults to "Reset".
								TextInput buttonInput = null;
								if (kind == 5) {
									if (value == null || value.length() == 0) {
										value = "Reset";
									}
								} else {
									if (value == null || value.length() == 0) {
										value = "Submit";
									}
									buttonInput = new TextInput(name, value,
											false);
									if (formItem != null) {
										formItem.addChild(buttonInput);
									}
								}
								// The label is padded with no-break spaces, which addWrappedText
								// does not split on, so the label is laid out as one word.
								String label = new StringBuffer()
										.append('\u00a0')
										.append(value).append('\u00a0')
										.toString();
								FormControl buttonControl = new FormControl(
										formItem, buttonInput, null);
								if (font.stringWidth(label) >= viewWidth
										- cursorX && cursorX > 0) {
									newLine(font.getHeight() + 1);
								}
								// addWrappedText returns the right edge it reached, which becomes
								// the cursor position plus a one-pixel gap.
								cursorX = addWrappedText(label, buttonControl)
										+ 1;
								segments.addElement(buttonControl);
								// Later text is no longer attached to any open form link.
								formLink = null;
							} else if (kind == 7) {
								// Kind 7 adds a value to the form only when both a form and a name
								// exist; nothing is laid out.
								if (formItem != null && name != null) {
									if (value == null) {
										value = "";
									}
									formItem.addChild(new TextInput(name, value,
											true));
								}
							} else if (kind == 8) {
								// Kind 8 creates two inputs named "name.x" and "name.y", or "x"
								// and "y" when the name is empty. In compact mode it shows the
								// image, and otherwise its alternate text strings[1], which
								// defaults to "Submit".
								if (name == null) {
									name = "";
								}
								if (name.length() > 0) {
									name = new StringBuffer().append(name)
											.append('.').toString();
								}
								TextInput xInput = new TextInput(new StringBuffer()
										.append(name).append('x').toString(),
										null, false);
								TextInput yInput = new TextInput(new StringBuffer()
										.append(name).append('y').toString(),
										null, false);
								if (formItem != null) {
									formItem.addChild(xInput);
									formItem.addChild(yInput);
								}
								FormControl control = new FormControl(formItem,
										xInput, yInput);
								if (compactMode) {
									addImage(strings, ints, bytes, flags,
											control);
								} else {
									String altText = strings[1];
									if (altText == null || altText.length() == 0) {
										altText = "Submit";
									}
									cursorX = addWrappedText(altText, control) + 1;
								}
								segments.addElement(control);
								formLink = null;
							}
						}
						continue;
					case 14:
						if (open != 0) {
							// Opening starts collecting options; element 16 fills them in and the
							// closing tag lays the box out.
							selectItem = new SelectItem(strings[0], flags[0]);
						} else {
							selectItem.options.trimToSize();
							if (formItem != null) {
								formItem.addChild(selectItem);
							}
							segments.addElement(new SelectRef(selectItem, items
									.size(), font));
							// The box is the widest option label, capped at the view width minus
							// one font height, plus one font height for the extra space. With
							// viewWidth 176, font height 16 and a label 200 wide, the cap is 160,
							// so the box is 176 wide.
							int maxWidth = 0;
							Enumeration enumeration = selectItem.options
									.elements();
							while (enumeration.hasMoreElements()) {
								int width = font
										.stringWidth(((SelectOption) enumeration
												.nextElement()).getLabel());
								if (width > maxWidth) {
									maxWidth = width;
									if (maxWidth > viewWidth
											- font.getHeight()) {
										maxWidth = viewWidth - font.getHeight();
										break;
									}
								}
							}
							int boxH = maxWidth + font.getHeight();
							if (boxH > viewWidth - cursorX) {
								newLine(font.getHeight() + 2);
							} else {
								ensureLineHeight(font.getHeight() + 2);
							}
							items.addElement(new ItemBox(selectItem, cursorX,
									verticalOffset(font.getHeight()), boxH, font
											.getHeight(), 0, null));
							cursorX += boxH + 1;
							selectItem = null;
						}
						continue;
					case 16:
						if (open != 0) {
							optionValue = strings[0];
							optionSelected = flags[0];
						} else {
							if (selectItem != null) {
								// An option's value defaults to its label, and a missing label
								// becomes the empty string.
								if (optionText == null) {
									optionText = "";
								}
								selectItem.options.addElement(new SelectOption(
										selectItem, optionText,
										optionValue == null ? optionText
												: optionValue, optionSelected));
							}
							optionValue = null;
							optionText = null;
						}
						continue;
					case 18:
						if (open != 0) {
							// A text area uses ints[0] rows and ints[1] columns with no length
							// limit; text inside it is added to its value, and closing makes sure
							// the value is not null.
							textInput = addTextField(strings[0], null, ints[0],
									ints[1], -1, 0, formItem);
						} else {
							if (textInput != null) {
								if (textInput.getValue() == null) {
									textInput.setValue("");
								}
								textInput = null;
							}
						}
						continue;
					case 20:
						if (open != 0) {
							pushMonospace();
						} else {
							popFont();
						}
						continue;
					case 22:
						if (open != 0) {
							String name = strings[0];
							// Each row element creates a TableItem with the first one created as
							// its parent, linked to the last through next. It records the index of
							// the next item, and only named rows become segments.
							TableItem tableRow = new TableItem(tableItem, name,
									bytes[0], widths);
							if (tableItem == null) {
								tableItem = tableRow;
							}
							if (tail != null) {
								tail.next = tableRow;
							}
							tail = tableRow;
							tableRow.setStart(items.size());
							if (name != null) {
								segments.addElement(tableRow);
							}
						}
						continue;
					case 24:
						// The row chain is reset only in compact mode; otherwise later rows keep
						// joining the same chain.
						if (open == 0 && compactMode) {
							tableItem = null;
							tail = null;
						}
						continue;
					case 26:
						// Closing tag 26 ends the document: progress is completed, both vectors
						// are trimmed and parsing returns.
						if (open == 0) {
							reportState(16, 100, null);
							segments.trimToSize();
							items.trimToSize();
							return;
						}
						continue;
					case 28:
						if (open != 0) {
							// Kind 0 in bytes[0] adds a TextInput named strings[0] with value
							// strings[1]. The form link then gathers the text and images that
							// follow on their own lines, and becomes a segment only if it gathered
							// any.
							byte kind = bytes[0];
							TextInput linkInput = null;
							if (kind == 0) {
								String value = strings[1];
								if (value == null) {
									value = "";
								}
								linkInput = new TextInput(strings[0], value, false);
								if (formItem != null) {
									formItem.addChild(linkInput);
								}
							}
							formLink = new FormControl(formItem, linkInput, null);
							if (cursorX > 0) {
								newLine(font.getHeight() + 1);
							}
						} else if (formLink != null) {
							if (formLink.getCount() > 0) {
								segments.addElement(formLink);
							}
							formLink = null;
							if (cursorX > 0) {
								newLine(font.getHeight());
							}
						}
						continue;
					case 30:
						if (open != 0) {
							// Bit 2 marks the inside of element 30, and bit 4 is added when a link
							// is open as well; closing clears both.
							styleFlags |= 2;
							if ((styleFlags & 1) != 0) {
								styleFlags |= 4;
							}
						} else {
							styleFlags &= ~2;
							styleFlags &= ~4;
						}
						continue;
					case 34:
						if (open != 0 && strings[0] != null) {
							addAnchor(strings[0]);
						}
						continue;
					default:
						continue;
					}
				} else {
					// block elements start on a new line
					if (open != 0 && (cursorX > 0 || preformatted != 0)) {
						// Before each block except 1 and 35, a gap of a third of the font height
						// is added; with a 15-pixel font that is 5 pixels.
						if (tag != 1 && tag != 35) {
							cursorY += font.getHeight() / 3;
						}
						newLine(font.getHeight());
					}
					switch (tag) {
					case 1:
						break;
					case 3:
						if (open != 0) {
							// The form stays current after its closing tag, and every control that
							// follows joins it.
							formItem = new FormItem(strings[0], bytes[0] != 0,
									strings[1], strings[2]);
						}
						break;
					case 5:
						if (open != 0) {
							// The marker is two no-break spaces per enclosing list, for at most
							// four levels, then the item number with a dot, or '*'. The third item
							// of a numbered list nested once gives two no-break spaces followed by
							// "3.".
							StringBuffer buffer = new StringBuffer(2);
							if (listStack != null) {
								for (int level = 0; level < listStack.size()
										&& level < 4; level++) {
									buffer.append('\u00a0').append('\u00a0');
								}
							}
							if (listIndex > 0) {
								buffer.append(String.valueOf(listIndex++));
								buffer.append('.');
							} else {
								buffer.append('*');
							}
							addWrappedText(buffer.toString(), null);
							cursorX += font.charWidth(' ');
						}
						break;
					case 7:
					case 9:
						if (open != 0) {
							// Entering a list saves the current index only when already inside a
							// list; a numbered list (9) starts at 1 and an unnumbered one (7) at
							// 0.
							if (listIndex >= 0) {
								if (listStack == null) {
									listStack = new Stack();
								}
								listStack.push(new Integer(listIndex));
							}
							if (tag == 9) {
								listIndex = 1;
							} else {
								listIndex = 0;
							}
						} else {
							// Leaving restores the enclosing list's index, or -1 when there was
							// none.
							if (listStack != null) {
								try {
									listIndex = ((Integer) listStack.pop())
											.intValue();
								} catch (EmptyStackException ex) {
								}
								if (listStack.empty()) {
									listStack = null;
								}
							} else {
								listIndex = -1;
							}
						}
						break;
					case 11:
					case 13:
						if (open != 0) {
							// The heading font is set without using the stack, and closing returns
							// to the viewer's base font rather than to the previous one.
							font = Font.getFont(font.getFace(),
									viewer.deviceProfile == 3 ? Font.STYLE_PLAIN
											: Font.STYLE_BOLD,
									tag == 11 ? Font.SIZE_LARGE
											: Font.SIZE_MEDIUM);
						} else {
							font = viewer.font;
						}
						break;
					case 15:
						// Preformatted text also switches to the monospace font.
						preformatted = open;
						if (open != 0) {
							pushMonospace();
						} else {
							popFont();
						}
						break;
					case 17:
						if (open != 0) {
							pushItalic();
						} else {
							popFont();
						}
						break;
					case 35:
						if (open != 0) {
							addRule(strings, ints, bytes, flags);
						}
						break;
					default:
						break;
					}
					// A closed block ends its line with the same gap, so the content that follows
					// starts below it.
					if (open == 0 && cursorX > 0) {
						if (tag != 1 && tag != 35) {
							cursorY += font.getHeight() / 3;
						}
						newLine(font.getHeight());
					}
				}
			}
		}
	}

	/**
	 * Records the current y offset under the name. If it matches the decoded fragment, the viewer
	 * scrolls there and the fragment is cleared, so the scroll happens only once.
	 */
	private void addAnchor(String s) {
		if (anchors != null) {
			anchors.put(s, new Integer(cursorY));
			if (fragment != null && percentDecode(fragment).equals(s)) {
				viewer.scrollToAnchor(s);
				fragment = null;
			}
		}
	}

	/**
	 * Pushes the current font and switches to the monospace face, keeping style and size. On
	 * profile 1, when the sample string measures 3 pixels or less, it is drawn once into a
	 * throwaway 1x1 image.
	 */
	private void pushMonospace() {
		fontStack.push(font);
		font = Font.getFont(Font.FACE_MONOSPACE, font.getStyle(), font
				.getSize());
		if (viewer.deviceProfile == 1 && font.stringWidth("sex") <= 3) {
			Graphics graphics = Image.createImage(1, 1).getGraphics();
			graphics.setFont(font);
			graphics.drawString("sex", 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	private void pushItalic() {
		fontStack.push(font);
		font = Font.getFont(font.getFace(), font.getStyle()
				| Font.STYLE_ITALIC, font.getSize());
	}

	/**
	 * Only a link that covers at least one item is kept as a segment. Ending the link clears style
	 * bit 1 and removes its underlined font.
	 */
	private void endLink(LinkSegment segment) {
		if (segment.getCount() > 0) {
			segments.addElement(segment);
		}
		styleFlags &= ~1;
		popFont();
	}

	/**
	 * Only acts when the source and both sizes are given. The placeholder is keyed by source and
	 * declared size, as in "a.png#40,30", and refers to viewer.images, where loadImage stores
	 * decoded images by key.
	 */
	private void addImage(String[] strings, int[] ints, byte[] bytes,
			boolean[] flags, PageSegment segment) throws IOException {
		String src = strings[0];
		int imgW = ints[0];
		int imgH = ints[1];
		if (src != null && imgW > 0 && imgH > 0) {
			String key = new StringBuffer().append(src).append('#').append(imgW)
					.append(',').append(imgH).toString();
			int scalePct = 100;
			// Wider images are scaled down to the view width: a 352x100 image in a 176-pixel view
			// becomes 176x50 at 50 percent, and a height that rounds to 0 becomes 1.
			if (imgW > viewWidth) {
				scalePct = 100 * viewWidth / imgW;
				imgH = viewWidth * imgH / imgW;
				imgW = viewWidth;
				if (imgH == 0) {
					imgH = 1;
				}
			}
			if (imgW > viewWidth - cursorX) {
				newLine(imgH + 2);
			} else {
				ensureLineHeight(imgH + 2);
			}
			setAlign(bytes[0]);
			if (segment != null) {
				// flags[1] marks the link as having parameters when the image sits inside a
				// LinkSegment.
				if (flags[1] && segment instanceof LinkSegment) {
					((LinkSegment) segment).hasParams = true;
				}
				segment.setScale(scalePct);
				segment.addCount(items.size());
			}
			items.addElement(new PageLink(viewer.images, key,
					cursorX, verticalOffset(imgH), imgW, imgH, false));
			cursorX += imgW + 2;
		}
	}

	private void addRule(String[] strings, int[] ints, byte[] bytes,
			boolean[] flags) throws IOException {
		int ruleWidth = ints[0];
		int ruleHeight = ints[1];
		// A width of 0, or one wider than the view, means full width, and a height of 0 becomes 1.
		// The rule is centred across the view.
		if (ruleWidth == 0 || ruleWidth > viewWidth) {
			ruleWidth = viewWidth;
		}
		if (ruleHeight == 0) {
			ruleHeight = 1;
		}
		newLine(font.getHeight());
		int ruleX = (viewWidth - ruleWidth) / 2;
		// The rule is placed above cursorY by half the space the font height leaves around it;
		// with a 15-pixel font and a 1-pixel rule, that is 7 pixels up.
		int ruleY = cursorY - (font.getHeight() - ruleHeight) / 2;
		items.addElement(new PageLink(null, null, ruleX, ruleY, ruleWidth,
				ruleHeight, true));
	}

	private TextInput addTextField(String name, String value, int rows,
			int cols, int maxLength, int flags, FormItem formItem) {
		// Defaults are 3 rows and 20 columns, and a limit of 0 is stored as -1. A field always
		// begins at the start of a line that is tall enough for all its rows plus 2.
		if (rows <= 0) {
			rows = 3;
		}
		if (cols <= 0) {
			cols = 20;
		}
		if (maxLength == 0) {
			maxLength = -1;
		}
		if (cursorX > 0) {
			newLine(rows * font.getHeight() + 2);
		} else {
			ensureLineHeight(rows * font.getHeight() + 2);
		}
		// The width is the column count times the width of a space, capped at the view width: 20
		// columns of 5-pixel spaces give 100.
		int width = cols * font.charWidth(' ');
		if (width >= viewWidth) {
			width = viewWidth;
		}
		TextInput textInput = new TextInput(name, value, true);
		segments.addElement(new InputRef(textInput, items.size(), maxLength,
				flags));
		items.addElement(new ItemBox(textInput, cursorX, cursorY + 1, width,
				rows * font.getHeight(), flags, font));
		if (formItem != null) {
			formItem.addChild(textInput);
		}
		cursorX += width + 1;
		if (viewer.atBottom) {
			viewer.repaint(0, 0, viewWidth, viewHeight);
		}
		// Returned so text inside a text area can be added to its value.
		return textInput;
	}

	/**
	 * Lays text out word by word from cursorX, breaking only at ' ', and emits a TextRun for each
	 * finished line piece. It returns the farthest right edge reached, or 0 if nothing was
	 * emitted. With a 100-pixel view, 10-pixel words and 3-pixel spaces, "aa bb" from x 0 gives
	 * one run and returns 23.
	 */
	private int addWrappedText(String text, PageSegment segment) {
		int length = text.length();
		int maxWidth = 0;
		int pos = 0;
		int lineStart = 0;
		int startX = cursorX;
		while (pos < length) {
			int indexOf = text.indexOf(' ', pos);
			if (indexOf < 0) {
				indexOf = length;
			}
			// A space at index 0 adds only its width and no run.
			if (indexOf > 0) {
				int substringWidth = font.substringWidth(text, pos, indexOf
						- pos);
				// The word does not fit, so the text before the space ahead of it is emitted, a
				// new line starts, and the same word is tried again at x 0.
				if (substringWidth >= viewWidth - cursorX) {
					int breakAt = pos - 1;
					// a word wider than a whole line is cut where it fits
					if (lineStart == pos && cursorX == 0) {
						// Removes chars from the end until the prefix fits. The loop can run once
						// per char, so it checks for a cancel each time.
						int trial = 1;
						while (true) {
							Thread.yield();
							if (cancelled) {
								return maxWidth;
							}
							substringWidth = font.substringWidth(text, pos,
									(indexOf - pos) - trial);
							if (substringWidth <= viewWidth - cursorX) {
								pos = breakAt = indexOf - trial;
								break;
							}
							++trial;
						}
					}
					if (breakAt > lineStart) {
						if (segment != null) {
							segment.addCount(items.size());
						}
						ensureLineHeight(font.getHeight());
						items.addElement(new TextRun(text.substring(
								lineStart, breakAt), startX, alignedY(
								font.getHeight(), true), font, styleFlags));
						if (cursorX + substringWidth > maxWidth) {
							maxWidth = cursorX + substringWidth;
						}
					}
					newLine(font.getHeight());
					startX = 0;
					lineStart = pos;
					continue;
				} else {
					// Last word, possibly followed by one trailing space: the whole rest of the
					// line piece is emitted.
					if (indexOf + 1 >= length) {
						if (segment != null) {
							segment.addCount(items.size());
						}
						ensureLineHeight(font.getHeight());
						items.addElement(new TextRun(
								text.substring(lineStart, indexOf), startX,
								alignedY(font.getHeight(), true), font, styleFlags));
						cursorX += substringWidth;
						if (cursorX > maxWidth) {
							maxWidth = cursorX;
						}
					} else {
						cursorX += substringWidth;
					}
				}
			}
			if (indexOf < length) {
				cursorX += font.charWidth(' ');
			}
			pos = indexOf + 1;
		}
		if (viewer.atBottom) {
			viewer.repaint(0, 0, viewWidth, viewHeight);
		}
		return maxWidth;
	}

	private void loadImage(InputStream input, String key, int length,
			boolean progress) throws IOException {
		// Blocks of zero or negative length are skipped without reading.
		if (length <= 0) {
			return;
		}
		byte[] data = readBytes(input, length, progress ? 64 : -1);
		if (data != null && data.length > 0) {
			Thread.yield();
			if (cancelled) {
				return;
			}
			try {
				Image image = Image.createImage(data, 0, data.length);
				Thread.yield();
				if (!cancelled) {
					// The first decoded image with no document becomes the page itself: it sets
					// the content size, adds the left command unless horizontal scrolling is on,
					// and gets one full-size item at 0,0.
					if (viewer.images == null) {
						viewer.images = new Hashtable();
						viewer.contentHeight = image.getHeight();
						viewer.contentWidth = image.getWidth();
						if (!viewer.horizontalScroll) {
							viewer.addLeftCommand();
						}
						PageLink link = new PageLink(viewer.images, key, 0, 0,
								image.getWidth(), image.getHeight(), false);
						items.addElement(link);
					}
					viewer.addRightCommand();
					viewer.images.put(key, image);
					viewer.repaint(0, 0, viewWidth, viewHeight);
				}
			} catch (IllegalArgumentException ex) {
				// Data that cannot be decoded fails the load only when it would have been the page
				// image; otherwise that image is just missing.
				if (viewer.images == null) {
					throw ex;
				}
			}
		}
	}

	/**
	 * An empty stack leaves the current font in place.
	 */
	private void popFont() {
		try {
			font = (Font) fontStack.pop();
		} catch (EmptyStackException ex) {
		}
	}

	/**
	 * Moves down by the height of the finished line, starts the new line with lineH and alignment
	 * reset to 0, and grows the content height to the bottom of the new line.
	 */
	private void newLine(int lineH) {
		cursorX = 0;
		cursorY += lineHeight;
		lineHeight = lineH;
		align = 0;
		viewer.contentHeight = cursorY + lineHeight;
	}

	private int verticalOffset(int itemH) {
		return alignedY(itemH, false);
	}

	/**
	 * With cursorY 100, lineHeight 20 and a 12-pixel item: top gives 101 (100 for text), middle
	 * gives 104, and bottom gives 107 (108 for text).
	 */
	private int alignedY(int itemH, boolean text) {
		switch (align) {
		case 1:
			return cursorY + (text ? 0 : 1);
		case 2:
			return cursorY + lineHeight / 2 - itemH / 2;
		default:
			return cursorY + lineHeight - itemH - (text ? 0 : 1);
		}
	}

	private void ensureLineHeight(int height) {
		// Only ever raises the height. Items already on the line are realigned, because their
		// middle and bottom positions depend on lineHeight.
		if (height > lineHeight) {
			lineHeight = height;
			viewer.contentHeight = cursorY + lineHeight;
			if (cursorX > 0) {
				realignLine();
			}
		}
	}

	private void setAlign(byte newAlign) {
		if (align != newAlign) {
			align = newAlign;
			realignLine();
		}
	}

	private void realignLine() {
		// Walks back from the newest item and stops at the first one above cursorY, which assumes
		// items are added in layout order.
		for (int idx = items.size() - 1; idx >= 0; idx--) {
			PageItem item = (PageItem) items.elementAt(idx);
			if (item.top < cursorY) {
				break;
			}
			item.top = alignedY(item.getHeight(), item instanceof TextRun);
		}
	}

	private void writeEncodedInt(DataOutputStream out, int value, boolean wide)
			throws IOException {
		// Splits the value into four bytes. The two-byte form codes only the low two bytes, and
		// writeShort drops the rest; the four-byte form codes all four. Coding runs from high byte
		// to low, matching the order they are written, so the chain state stays in step with the
		// stream. For example, 300 gives a middle byte of 1 and a low byte of 44.
		int low = value & 0xFF;
		int mid = value >> 8;
		int midLow = mid & 0xFF;
		int high = mid >> 8;
		int highLow = high & 0xFF;
		int highHigh = high >> 8 & 0xFF;
		if (!wide) {
			highHigh = encodeByte((byte) highHigh);
			highLow = encodeByte((byte) highLow);
		}
		int packed = (highHigh & 0xFF) << 24 | (highLow & 0xFF) << 16
				| (encodeByte((byte) midLow) & 0xFF) << 8
				| encodeByte((byte) low) & 0xFF;
		if (wide) {
			out.writeShort(packed);
		} else {
			out.writeInt(packed);
		}
	}

	private void writeEncodedString(DataOutputStream out, String s)
			throws IOException {
		// writeUTF adds its own two-byte length in front, so "ab" becomes four bytes; the length 4
		// is written first, then all four bytes coded. Strings longer than writeUTF's limit throw
		// from writeUTF.
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		new DataOutputStream(bytesOut).writeUTF(s);
		byte[] bytes = bytesOut.toByteArray();
		writeEncodedInt(out, bytes.length, true);
		for (int i = 0; i < bytes.length; i++) {
			writeEncodedByte(out, bytes[i]);
		}
	}

	private void writeEncodedByte(DataOutputStream out, byte value)
			throws IOException {
		out.writeByte(encodeByte(value));
	}

	// XORs each byte with the previous output byte and the rolling key
	private byte encodeByte(byte input) {
		// The key repeats every cipherKey.length bytes.
		if (keyIndex >= cipherKey.length) {
			keyIndex = 0;
		}
		// Each coded byte feeds the next, so the input is recovered as the coded byte XOR the
		// previous coded byte XOR the same key byte.
		byte cipher = (byte) (input ^ chainState ^ cipherKey[keyIndex++]);
		chainState = cipher;
		return cipher;
	}
}
