/*
 * Loads a packed resource file into a table of sound players, sprite sets and raw byte arrays
 * keyed by id, and keeps options, save slots and key=value settings in MIDP record stores. The
 * static block fills the string table from a UTF-16 language resource, builds the option tables
 * from those strings, then loads the stored options. The stream readers report bytes to
 * advanceProgress, which updates the GameScreen percent only between beginProgress and
 * endProgress. The settings table is created only by loadValues, so it must run before setInt,
 * setLines or the getters.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameResources {
	/**
	 * Current value of each option, one byte per option id; loadOptions may replace the whole
	 * array with the stored record.
	 */
	public static byte[] options = new byte[5];
	/**
	 * Values that resetOptions applies through setOption.
	 */
	public static byte[] defaultOptions;

	public static String[] optionNames;
	// a first entry of the form "#min-max" marks a numeric range; the second entry caches the text
	public static String[][] optionValues;

	/**
	 * Filled in file order by loadStrings; slots past the end of the file keep the marker string
	 * set below.
	 */
	public static String[] strings = new String[67];

	public static boolean[] optionFlags;

	static {
		for (int i=0; i < strings.length; i++) {
			strings[i] = "*%#@*!";
		}
		// Must run before the option tables are built, because they copy entries out of strings.
		loadStrings();

		optionNames = new String[] { strings[41], strings[21], strings[23], strings[36], strings[37] };
		// Entry 1 is a numeric range 1 to 5. Entry 3 is null, so isValidOption rejects every value
		// for it and getOptionText returns null.
		optionValues = new String[][] {
			{ strings[34], strings[35] },
			{ "#1-5", null },
			{ strings[34], strings[35] },
			null,
			{ strings[38], strings[39], strings[40] }
		};

		defaultOptions = new byte[options.length];

		optionFlags = new boolean[] { true,	true, true, true, true };

		defaultOptions[0] = 0;
		defaultOptions[1] = 3;
		defaultOptions[2] = 0;
		defaultOptions[3] = 0;
		defaultOptions[4] = 1;

		// Runs last because its fallback, resetOptions, goes through setOption and isValidOption,
		// which read optionValues and defaultOptions.
		loadOptions();
	}

	private String loadedPath = null;
	/**
	 * Maps an Integer id to a SoundPlayer, Sprites or byte[]; null before load and after unload.
	 */
	private Hashtable resources = null;

	/*====================================================================
	** GameResources interface
	*/

	public final void unload() {
		// Both references are dropped before the collector runs, so the previous pack can be
		// reclaimed before load allocates the next one.
		resources = null;
		loadedPath = null;
		System.gc();

	} // unload()


	/**
	 * Pack layout: a 4-byte big-endian table length, a 2-byte entry count, a table of 6-byte
	 * entries, then each payload in table order. Missing resources or a short table raise
	 * IOException.
	 */
	public final void load(String path, boolean showProgress)
			throws IOException {

		if (path.equals(loadedPath))
			return;

		unload();

		// Class.getResourceAsStream resolves a path not starting with '/' relative to the
		// java/lang package of String's class.
		InputStream is = path.getClass().getResourceAsStream(path);
		if (is == null)
			throw new IOException(path + " not found");

		int length = readInt(is);
		int size = readUnsignedShort(is);

		byte[] buf = new byte[length];

		if (readFully(is, buf, 0, buf.length) != buf.length)
			throw new IOException();

		if (showProgress) {
			// The total is the sum of payload lengths, so the bytes counted by readFully reach 100
			// percent at the end; for example, entries of 1000 and 3000 bytes give 4000.
			beginProgress(sumEntrySizes(buf));
		}
		else {
			endProgress();
		}

		resources = new Hashtable(size);

		// each entry of the table: 4 bytes length, 1 byte type, 1 byte id
		for (int bufPos = 0, resNum = 0; resNum < size; ++resNum) {
			int resLength = readIntAt(buf, bufPos);
			bufPos += 4;

			// The bytes are signed, so a type or id above 127 comes out negative.
			int resType = buf[bufPos++];
			int resId = buf[bufPos++];

			// Types 3, 6 and 7 become SoundPlayers with modes 1, 0 and 2, type 5 becomes Sprites,
			// and every other type is kept as raw bytes.
			switch (resType) {
				case 3:
					byte[] midiData = new byte[resLength];
					readFully( is, midiData, 0, midiData.length );
					resources.put(new Integer(resId), new SoundPlayer(midiData, 1));
					break;
				case 6:
					byte[] amrData = new byte[resLength];
					readFully( is, amrData, 0, amrData.length );
					resources.put(new Integer(resId), new SoundPlayer(amrData, 0));
					break;
				case 7:
					// two-byte header is skipped
					readUnsignedShort(is);
					// The entry length includes the two header bytes, so the payload is two bytes
					// shorter.
					byte[] toneData = new byte[resLength - 2];
					readFully( is, toneData, 0, toneData.length );
					resources.put(new Integer(resId), new SoundPlayer(toneData, 2));
					break;
				case 5:
					// Sprites reads straight from the stream, and the next entry is read from
					// wherever it leaves the stream.
					resources.put(new Integer(resId), new Sprites(is, resLength));
					System.gc();
					break;
				default:
					byte[] data = new byte[resLength];
					readFully(is, data, 0, data.length);
					resources.put(new Integer(resId), data);
					break;
			}

		}
		is.close();
		endProgress();

	} // load()


	/**
	 * Reads only the 4-byte length field of each 6-byte entry; a 12-byte table with lengths 100
	 * and 250 gives 350.
	 */
	private static int sumEntrySizes(byte[] entryTable) {
		int result = 0;

		for (int bufPos = 0; bufPos < entryTable.length; bufPos += 6)
			result += readIntAt(entryTable, bufPos);

		return result;

	} // sumEntrySizes()


	/**
	 * Each getter throws RuntimeException for an absent id. If the id holds a different kind of
	 * resource, the cast throws ClassCastException.
	 */
	public final Sprites getSprite(int resId) {
		Sprites result = (Sprites) resources.get(new Integer(resId));
		if (result == null)
			throw new RuntimeException("sprite #" + resId + " not loaded");
		return result;

	} // getSprite()


	public final SoundPlayer getSound(int resId) {
		SoundPlayer result = (SoundPlayer) resources.get(new Integer(resId));
		if (result == null)
			throw new RuntimeException("sound #" + resId + " not loaded");
		return result;

	} // getSound()


	public final byte[] getData(int resId) {
		byte[] result = (byte[]) resources.get(new Integer(resId));
		if (result == null)
			throw new RuntimeException("data #" + resId + " not loaded");
		return result;

	} // getData()


	/*====================================================================
	** Common stuff
	*/

	public static final short toUnsigned(byte signedByte)
	{
		final short result = (short) signedByte;
		// Adds 256 to negative bytes, so -1 becomes 255.
		return (signedByte >= 0) ? result : (short) (result + 256);
	}

	public static final int readIntAt(byte[] data, int offset)
	{
		// Big-endian; without toUnsigned, sign extension would set the high bits. For example,
		// bytes 00 00 01 02 give 258.
		return	(toUnsigned(data[offset++]) << 24) | 
				(toUnsigned(data[offset++]) << 16) | 
				(toUnsigned(data[offset++]) << 8) | 
				toUnsigned(data[offset]);
	}

	public static final int readInt(InputStream is) throws IOException
	{
		advanceProgress(4);
		// At the end of the stream read returns -1, and the mask turns that into 255.
		return ((is.read() & 0xff) << 24) | ((is.read() & 0xff) << 16)
				| ((is.read() & 0xff) << 8) | (is.read() & 0xff);
	}


	public static final int readUnsignedShort(InputStream is)
			throws IOException {

		advanceProgress(2);
		return ((is.read() & 0xff) << 8) | (is.read() & 0xff);

	} // readUnsignedShort()


	public static final short readUnsignedByte(InputStream is)
			throws IOException {

		advanceProgress(1);
		// Returns -1 at the end of the stream.
		return (short) (is.read());

	} // readUnsignedByte()


	/**
	 * Reads in chunks of at most 1024 bytes so progress advances between chunks; 2500 bytes are
	 * read as 1024, 1024 and 452. Stops early at the end of the stream and returns the count
	 * actually read.
	 */
	public static final int readFully(InputStream is, byte[] buf, int pos,
			int len) throws IOException {

		int totalRead = 0;

		do {
			final int remaining = len - totalRead;
			final int wanted = (remaining > 1024) ? 1024 : remaining;

			final int read = is.read(buf, pos, wanted);
			if (read < 1)
				break;

			totalRead += read;
			pos += read;
			advanceProgress(read);
		} while (totalRead < len);

		return totalRead;

	} // readFully()


	public static final void skipFully(InputStream is, int count)
			throws IOException {

		int totalSkipped = 0;

		do {
			final int skipped = (int) is.skip(count - totalSkipped);
			if (skipped < 1)
				break;

			totalSkipped += skipped;
			advanceProgress(skipped);
		} while (totalSkipped < count);

	} // skipFully()


	/*====================================================================
	** Record stores
	*/

	private static Hashtable settings = null;


	/**
	 * Resets options first, then deletes every record store, including save slots and values; any
	 * exception is swallowed.
	 */
	public static final void deleteAllStores() {
		try	{
			settings.clear();
			resetOptions();

			String[] names = RecordStore.listRecordStores();
			for (int i=0; i < names.length; ++i)
				RecordStore.deleteRecordStore(names[i]);

		}
		catch (Exception e)	{}

	} // deleteAllStores()


	/**
	 * Opening without create throws when the store is absent, so any exception counts as no save.
	 */
	public static final boolean saveExists(int slot) {
		try	{
			RecordStore.openRecordStore("save" + slot, false).closeRecordStore();
			return true;
		}
		catch (Exception e)	{}

		return false;

	} // saveExists()


	/**
	 * Each slot is its own store holding one record: the first record is overwritten, or one is
	 * added if the store is empty.
	 */
	public static final void writeSave(byte[] data, int slot)
			throws IOException {
		RecordStore rs = null;
		try	{
			rs = RecordStore.openRecordStore("save" + slot, true);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			if (re.hasNextElement())
				rs.setRecord(re.nextRecordId(), data, 0, data.length);
			else
				rs.addRecord(data, 0, data.length);

			rs.closeRecordStore();
		}
		catch (Exception e)	{
			e.printStackTrace();
			// The store is closed before the failure is passed on, so it can still be deleted.
			try	{
				if (rs != null)
					rs.closeRecordStore();
			}
			catch (Exception ignored)	{}
			// Callers see the store failure as an IOException.
			throw new IOException(e.toString());
		}

	} // writeSave()


	/**
	 * Returns null when the slot is missing or empty, or when any error occurs.
	 */
	public static final byte[] readSave(int slot) {
		byte[] result = null;

		try {
			RecordStore rs = RecordStore.openRecordStore("save" + slot, false);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			if (re.hasNextElement()) {
				result = re.nextRecord();
				rs.closeRecordStore();
			}
		}
		catch (Exception e)	{}

		return result;

	} // readSave()


	/**
	 * For the range option "#1-5", 6 is rejected and 1 to 5 pass; for a two-entry list, only 0 and
	 * 1 pass.
	 */
	public static final boolean isValidOption(int id, int value)
	{
		if (optionValues[id] == null)
			return false;

		if (optionValues[id][0].charAt(0) == '#')
		{
			final String bounds = optionValues[id][0];
			final int sep = bounds.indexOf('-');
			final int min = Integer.parseInt( bounds.substring(1, sep) );
			final int max = Integer.parseInt( bounds.substring(sep + 1) );

			if (value < min || value > max)
				return false;
		}
		else
			if (value < 0 || value >= optionValues[id].length)
				return false;

		return true;
	}

	/**
	 * Returns false when the value is unchanged or invalid. On a change it writes the options
	 * store and clears the cached text of a range option, so getOptionText rebuilds it.
	 */
	public static final boolean setOption(int id, int value)
	{
		if (value != options[id] && isValidOption(id, value))
		{
			options[id] = (byte) value;
			saveOptions();

			if (optionValues[id][0].charAt(0) == '#')
				optionValues[id][1] = null;

			return true;
		}
		else
			return false;
	}

	/**
	 * List options return the entry indexed by the value; for example, option 4 at 1 gives
	 * strings[39].
	 */
	public static final String getOptionText(int id) {
		if (optionValues[id] == null)
			return null;
		else if (optionValues[id][0].charAt(0) == '#')
		{
			if (optionValues[id][1] == null)
				optionValues[id][1] = String.valueOf(options[id]);

			return optionValues[id][1];
		}
		else
			return optionValues[id][options[id]];
	}

	/**
	 * The record is accepted only when its length equals options.length. Otherwise, or on any
	 * error, the defaults are applied.
	 */
	public static final void loadOptions() {
		try	{
			RecordStore rs = RecordStore.openRecordStore("options", false);
			RecordEnumeration re = rs.enumerateRecords( null, null, false );

			if (re.hasNextElement()) {
				byte[] data = re.nextRecord();
				rs.closeRecordStore();

				if (data.length == options.length) {
					options = data;
					return;
				}
			}
		}
		catch(Exception e)	{}

		resetOptions();

	} // loadOptions()


	/**
	 * Keeps the options as a single record, overwritten in place.
	 */
	private static void saveOptions() {
		try {
			RecordStore rs = RecordStore.openRecordStore("options", true);
			RecordEnumeration re = rs.enumerateRecords( null, null, false );
			if (re.hasNextElement())
				rs.setRecord(re.nextRecordId(), options, 0, options.length);
			else
				rs.addRecord(options, 0, options.length);

			rs.closeRecordStore();
		}

		catch (Exception e)	{ e.printStackTrace(); }

	} // saveOptions()


	/**
	 * Each setOption that changes a value writes the store, and the store is then deleted, so the
	 * defaults are not kept on record until the next change. An option whose default fails
	 * isValidOption, such as option 3, keeps its current value.
	 */
	public static final void resetOptions() {
		for (int i=0; i < options.length; ++i)
			setOption(i, defaultOptions[i]);

		try	{
			RecordStore.deleteRecordStore("options");
		}
		catch (RecordStoreNotFoundException e) { }
		catch (Exception e)	{ e.printStackTrace(); }

	} // resetOptions()

	public static final byte getOption(int n) { return options[n]; }

	/*====================================================================
	** Settings
	*/

	public static final void loadValues(boolean showProgress)
			throws IOException {
		try	{
			RecordStore rs = RecordStore.openRecordStore("values", false);

			if (showProgress)
				beginProgress(rs.getNumRecords());
			else
				endProgress();

			settings = new Hashtable(rs.getNumRecords());

			for (RecordEnumeration re = rs.enumerateRecords(null, null, false); re.hasNextElement();) {
				// Decoded with the platform default encoding, matching getBytes in saveValues.
				String line = new String(re.nextRecord());
				final int separator = line.indexOf('=');
				settings.put(line.substring(0, separator),
					line.substring(separator + 1));
				advanceProgress(1);
			}

			rs.closeRecordStore();
			endProgress();
		}

		catch (RecordStoreNotFoundException e) {
			settings = new Hashtable();
		}

		catch (RecordStoreNotOpenException e) {
		}

		catch (RecordStoreException rse) {
			throw new IOException(rse.toString());
		}

	} // loadValues()


	/**
	 * Deletes the store and rewrites one record per entry, with progress counted per entry. An
	 * empty table leaves no store at all.
	 */
	public static final void saveValues(boolean showProgress)
			throws IOException {
		try	{
			try {
				// always start from scratch
				RecordStore.deleteRecordStore("values");
			}
			catch (RecordStoreNotFoundException e)
				{}

			if (settings.isEmpty())
				return;

			if (showProgress)
				beginProgress(settings.size());
			else
				endProgress();

			RecordStore rs = RecordStore.openRecordStore("values", true);

			for (Enumeration e = settings.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				String value = (String) settings.get(key);
				String line = key + '=' + value;
				byte[] data = line.getBytes();
				rs.addRecord(data, 0, data.length);
				advanceProgress(1);
			}

			rs.closeRecordStore();
			endProgress();
		}
		catch (Exception e)	{
			e.printStackTrace();
			throw new IOException(e.toString());
		}

	} // saveValues()


	public static final void setInt(String key, int value) {
		settings.put(key, String.valueOf(value));

	} // setInt()


	/**
	 * Joins with '\n', so {"a","b"} becomes "a\nb" and an empty array gives "".
	 */
	public static final void setLines(String key, String[] value) {
		StringBuffer sb = new StringBuffer();

		for (int i=0; i < value.length; i++) {
			if (i > 0)
				sb.append('\n');

			sb.append(value[i]);
		}

		settings.put(key, sb.toString());

	} // setLines()


	public static final String getValue(String key) {
		return (String) settings.get(key);

	} // getValue()


	/**
	 * A stored value that is not a number makes parseInt throw NumberFormatException.
	 */
	public static final int getInt(String key, int defaultValue) {
		final String value = getValue(key);

		if (value != null)
			return Integer.parseInt(value);
		else
			return defaultValue;

	} // getInt()


	/**
	 * Counts the newlines plus one, then cuts between them. "a\n\nb" gives "a", "" and "b", and a
	 * trailing newline gives a final empty string.
	 */
	public static final String[] splitLines(String value) {
		String[] result = null;

		int lines = 1;
		int separatorPos = -1;
		while ((separatorPos = value.indexOf('\n', separatorPos + 1)) >= 0)
			++lines;

		result = new String[lines];

		separatorPos = -1;
		for (int i=0; i < result.length; i++) {
			final int begin = separatorPos + 1;
			separatorPos = value.indexOf('\n', begin);
			if (separatorPos == -1)
				separatorPos = value.length();

			result[i] = value.substring(begin, separatorPos);
		}

		return result;

	} // splitLines()


	public static final String[] getLines(String key) {
		final String value = getValue(key);

		if (value != null)
			return splitLines(value);
		else
			return null;

	} // getLines()


	/*====================================================================
	** Progress reporting
	*/

	private static int progressTotal = -1;
	/**
	 * A total of -1 means progress is off; any total of 0 or less makes advanceProgress ignore
	 * updates, which also avoids dividing by zero.
	 */
	private static int progressDone = 0;


	private static void beginProgress(int total) {
		progressTotal = total;
		progressDone = 0;

		final GameScreen s = GameScreen.getInstance();
		// Shows 0 percent at once when progress starts.
		s.setStepPercent(0, true);

	} // beginProgress()


	private static void endProgress() {
		progressTotal = -1;

	} // endProgress()


	private static void advanceProgress(int done) {
		if (progressTotal > 0) {
			progressDone += done;
			// Percent is stored in the screen's stepPercent, and the screen is updated only when
			// the whole percent changes; e.g. 512 of 2048 bytes gives 25.
			final int percent = (progressDone * 100) / progressTotal;

			final GameScreen s = GameScreen.getInstance();
			if (percent != s.stepPercent)
				s.setStepPercent(percent, true);
		}

	} // advanceProgress()


	/*====================================================================
	** Strings
	*/

	private static void loadStrings()
	{
		// The file must begin with 0xFFFE read big-endian, that is the bytes FF FE; otherwise
		// nothing is loaded. Lines end at '\n'. The escape "\n" becomes a newline, any other
		// escaped character is dropped, and characters below 32, such as '\r', are dropped.
		DataInputStream dis = null;
		try
		{
			final String LANG_FILE = "/language.txt";
			dis = new DataInputStream(LANG_FILE.getClass().getResourceAsStream(
					LANG_FILE));

			int mark = dis.readUnsignedShort();
			if (mark != 0xfffe)
			{
				return;
			}

			int num = 0;
			int lineWas = 0;

			final StringBuffer buff = new StringBuffer();
			char ch;
			for (int i=0; i < strings.length; ++i)
			{
				if (lineWas != 0)
				{
					// rest of strings not loaded
					return;
				}

				loop: while (true)
				{
					try
					{
						// little-endian UTF-16 character
						ch = (char) (dis.readUnsignedByte() + (dis.readUnsignedByte() << 8));

						switch (ch)
						{
							case '\\':
								ch = (char) (dis.readUnsignedByte() + (dis.readUnsignedByte() << 8));
								switch (ch)
								{
									case 'n':
										buff.append('\n');
										break;
									default:
										break;
								}
								break;
							case '\n':
								break loop;
							default:
								if (ch >= 32)
								{
									buff.append(ch);
								}
								break;
						}
					}
					catch (EOFException e)
					{
						// The end of the file still stores the partial line below, so a last line
						// without a newline is kept; the next pass then returns.
						lineWas = 1;
						break loop;
					}
				}
				// load string from file
				strings[num++] = buff.toString();
				buff.setLength(0);
			}// for
		}
		catch (IOException e)
		{}
		finally
		{
			try
			{
				if (dis != null)
					dis.close();
			}
			catch (IOException e)
			{}
		}
	}// loadStrings

} // class GameResources
