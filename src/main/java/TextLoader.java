import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads the help texts from a resource. Each section starts with a line "[Key]" and runs to the
 * next such line; its line breaks are kept.
 */
public class TextLoader {

	String path;

	public TextLoader(String path) {
		this.path = path;
	}

	/**
	 * The text of section key, or null when the resource holds no such section.
	 */
	public final String load(String key) {
		String text = read();
		if (text == null)
			return null;
		// the leading and trailing marks let the first and last sections be found like the others
		text = "\n" + text + "\n[";
		int start = text.indexOf("\n[" + key + "]\n");
		if (start < 0)
			return null;
		// Skips "\n[", the key and "]\n"; for "Keys" that is 8 characters, up to the first
		// character of the body.
		start += key.length() + 4;
		// Searching from the header's own newline means an empty section ends at the very next
		// header.
		return text.substring(start, text.indexOf("\n[", start - 1) + 1).trim();
	}

	final String read() {
		try {
			// A missing resource gives a null stream; the reader then throws, and the catch
			// returns null.
			InputStream in = getClass().getResourceAsStream(path);
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			StringBuffer text = new StringBuffer();
			int c;
			while ((c = reader.read()) != -1)
				if (c != '\r')
					text.append((char) c);
			reader.close();
			return text.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
