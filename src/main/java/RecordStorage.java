/*
 * Persists a nine-slot name/label table, a settings byte, the player name and level progress in
 * four named MIDP record stores. Each load or save opens its store (creating it if absent), reads
 * or appends records, then closes it and sets the static field back to null; if that field is
 * already non-null the method does nothing. Labels are stored as (page, index) byte pairs into
 * BitmapFont.pageCharSets, so BitmapFont.loadPages must run before any records are loaded, saved
 * or initialized. Loads read fixed record IDs starting at 1, which in a newly created store are
 * the first records added.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStorage {
	
	/**
	 * Loading and saving touch only slots 0 to 7, but sortRecords compares all nine, so slot 8
	 * must hold a non-null string before sorting.
	 */
	public String[] highScoreNames = new String[9];
	public String[] highScoreLabels = new String[9];
	
	/**
	 * Selection sort in descending compareNames order: for each slot i it finds the greatest name
	 * among i..8 and swaps name and label together, so each label stays with its name.
	 */
	public final void sortRecords() {
		// büyükten küçüğe seçmeli sıralama.
		for (int i = 0; i < 9; i++) {
			int bid = i;
			String bname = highScoreNames[i];
			String blbl = highScoreLabels[i];
			
			for (int j = i + 1; j < 9; j++) {
				// Only a strictly greater name replaces the current best, so among equal names the
				// earliest is picked.
				if (compareNames(highScoreNames[j], bname)) {
					bid = j;
					bname = highScoreNames[j];
					blbl = highScoreLabels[j];
				}
			}
			// The old occupant of slot i moves to the winner's slot; when bid equals i both writes
			// just restore the same values.
			highScoreNames[bid] = highScoreNames[i];
			highScoreLabels[bid] = highScoreLabels[i];
			
			highScoreNames[i] = bname;
			highScoreLabels[i] = blbl;
		}
	}
	
	/**
	 * For digit strings without leading zeros this gives numeric order: a longer string wins
	 * ("120" beats "95"), and equal lengths compare byte by byte ("95" beats "87"). Bytes are
	 * signed, so any byte of 0x80 or above counts as smaller than ASCII.
	 */
	private static boolean compareNames(String name, String prevBName) {
		// önce uzunluğa, sonra baytlara göre karşılaştırır; name daha büyükse true.
		if (name.length() > prevBName.length()) return true;
		else if (name.length() < prevBName.length()) return false;
		else if (name.length() == prevBName.length()) {
			for (int i = 0; i < name.length(); i++) {
				if (name.getBytes()[i] > prevBName.getBytes()[i])
					return true;
				else if (name.getBytes()[i] < prevBName.getBytes()[i])
					return false;
			}
		}
		// Equal strings return false, so the comparison is strict.
		return false;
	}
	
	public RecordStorage(Game g) {
	}
	
	/** recordsStore rekorlar için, optionsStore seçenekler için. */
	public static RecordStore recordsStore = null, optionsStore = null,
		nameStore = null, levelStore = null;
	
	/** oyuncunun kayıtlı adı. */
	public static String playerName = "";
	
	/**
	 * These stream fields are shared scratch space; every load and save replaces them before use.
	 */
	public java.io.ByteArrayInputStream inputByteStream;
	public java.io.ByteArrayOutputStream outputByteStream;
	
	public java.io.DataInputStream dataIn;
	public java.io.DataOutputStream dataOut;
	
	/**
	 * Entry i is kept as two records: ID 2i+1 holds the name bytes and ID 2i+2 the label pairs, so
	 * entry 3 reads records 7 and 8.
	 */
	public final void loadRecords() throws RecordStoreException
	{
		// depo zaten açık değilse.
		if (recordsStore == null)
			try
			{
				recordsStore = RecordStore.openRecordStore("Records", true);
				
				// kayıt yoksa varsayılan değerleri kullan.
				if (recordsStore.getNumRecords() == 0) {
					// Defaults are only set in memory here; initRecords is the method that writes
					// them to the store.
					for (int i = 0; i < 8; i++) {
						highScoreNames[i] = "0";
						highScoreLabels[i] = ".";
					}
				}
				else {
					for (int i = 0; i < 8; i++) {
						// Each entry has its own try, so a failing record leaves that slot as it
						// was, or with a partly built label, and the loop moves on.
						try {
							inputByteStream = new ByteArrayInputStream(recordsStore.getRecord(i*2 + 1));
							dataIn = new DataInputStream(inputByteStream);
							byte[] str = new byte[recordsStore.getRecordSize(i*2 + 1)];
							dataIn.read(str);
							
							highScoreNames[i] = new String(str);
							dataIn.close();
							inputByteStream.close();
							
							// etiketler: sayfa ve karakter dizini çiftleri.
							inputByteStream = new ByteArrayInputStream(recordsStore.getRecord(i*2 + 2));
							dataIn = new DataInputStream(inputByteStream);
							str = new byte[recordsStore.getRecordSize(i*2 + 2)];
							dataIn.read(str);
							
							highScoreLabels[i] = "";
							
							// Every two bytes become one character: the pair {1, 4} yields
							// BitmapFont.pageCharSets[1].charAt(4).
							for (int p = 0; p < str.length; p += 2)
							{
								byte page = str[p];
								byte c = str[p + 1];
								
								highScoreLabels[i] +=
								BitmapFont.pageCharSets[page].charAt(c);
							}
							
							dataIn.close();
							inputByteStream.close();
						}
						catch (Exception e) {}
					}
				}
				
				// Closing also sets recordsStore to null, which lets the next load or save open
				// the store again.
				closeRecords();
			}
			catch (RecordStoreException rs)
			{
				// depo açılamazsa sessizce geç.
			}
	}
	
	/**
	 * The settings byte comes from record 1, and 0xF, the four low bits set, is used when the
	 * store is empty.
	 */
	public final void loadOptions() throws RecordStoreException
	{
		// depo zaten açık değilse.
		if (optionsStore == null)
			try	{
				optionsStore = RecordStore.openRecordStore("Options", true);
				
				// eğer seçenek kaydı yoksa varsayılan seçenekleri kullan.
				if (optionsStore.getNumRecords() == 0) {
					Game.settingsFlags = 0xF;
				}
				else {
					try {
						inputByteStream = new ByteArrayInputStream(optionsStore.getRecord(1));
						dataIn = new DataInputStream(inputByteStream);
						byte[] str = new byte[optionsStore.getRecordSize(1)];
						dataIn.read(str);
						// Only the first byte of the record is used.
						Game.settingsFlags = str[0];
						dataIn.close();
						inputByteStream.close();
						
					}
					catch (Exception e) {}
				}
				
				closeOptions();
			}
			catch (RecordStoreException rs)
			{
				// depo açılamazsa sessizce geç.
			}
	}
	
	/**
	 * The whole of record 1 is decoded as the name using the platform's default encoding.
	 */
	public final void loadName() throws RecordStoreException
	{
		// depo zaten açık değilse.
		if (nameStore == null)
			try	{
				nameStore = RecordStore.openRecordStore("Name", true);
				
				// eğer ad kaydı yoksa boş ad kullan.
				if (nameStore.getNumRecords() == 0) {
					playerName = "";
				}
				else {
					try {
						inputByteStream = new ByteArrayInputStream(nameStore.getRecord(1));
						dataIn = new DataInputStream(inputByteStream);
						byte[] str = new byte[nameStore.getRecordSize(1)];
						dataIn.read(str);
						playerName = new String(str);
						dataIn.close();
						inputByteStream.close();
					}
					catch (Exception e) {}
				}
				
				closeName();
			}
			catch (RecordStoreException rs)
			{
				// depo açılamazsa sessizce geç.
			}
	}
	
	/**
	 * Record 1 holds six bytes: level, score in little-endian order, then moves. For example {2,
	 * 0x10, 0x27, 0, 0, 5} gives level 2, score 0x2710 = 10000 and moves 5.
	 */
	public final void loadLevel() throws RecordStoreException
	{
		// depo zaten açık değilse.
		if (levelStore == null)
			try	{
				levelStore = RecordStore.openRecordStore("Level", true);
				
				// eğer level kaydı yoksa varsayılan değerleri kullan.
				if (levelStore.getNumRecords() == 0) {
					Game.level = 0;
					Game.score = 0;
					Game.moves = 5;
				}
				else {
					try {
						inputByteStream = new ByteArrayInputStream(levelStore.getRecord(1));
						dataIn = new DataInputStream(inputByteStream);
						byte[] str = new byte[levelStore.getRecordSize(1)];
						dataIn.read(str);
						Game.level = str[0];
						// Masking each byte with 0xFF stops sign extension, so a byte such as 0x90
						// adds 144 instead of a negative number.
						Game.score = str[1] & 0xFF;
						Game.score += (str[2] & 0xFF) << 8;
						Game.score += (str[3] & 0xFF) << 16;
						Game.score += (str[4] & 0xFF) << 24;
						Game.moves = str[5];
						dataIn.close();
						inputByteStream.close();
					}
					catch (Exception e) {}
				}
				
				closeLevel();
			}
			catch (RecordStoreException rs)
			{
				// depo açılamazsa sessizce geç.
			}
	}
	
	 /**
	  * Appends one record holding the low 8 bits of settingsFlags, since
	  * DataOutputStream.write(int) writes a single byte.
	  */
	 public final void saveOptions() throws RecordStoreException
	 {
	 // depo zaten açık değilse.
		 if (optionsStore == null)
			 try
			 {
				 optionsStore = RecordStore.openRecordStore("Options", true);
				 
				 try {
					 
					 outputByteStream = new ByteArrayOutputStream();
					 dataOut = new DataOutputStream(outputByteStream);
					 
					 dataOut.write(Game.settingsFlags);
					 
					 // Çıktıyı veritabanına kaydet.
					 byte b[] = outputByteStream.toByteArray();
					 optionsStore.addRecord(b, 0, b.length);
					 dataOut.close();
					 outputByteStream.close();
				 }
				 catch (Exception e) {}
				 
				 closeOptions();
			 }
			 catch (RecordStoreException rs)
			 {
				 // depo açılamazsa sessizce geç.
			 }
	 }
	 
	 /**
	  * Appends the name's bytes in the default encoding, which is the form loadName decodes.
	  */
	 public final void saveName() throws RecordStoreException
	 {
	 // depo zaten açık değilse.
		 if (nameStore == null)
			 try
			 {
				 nameStore = RecordStore.openRecordStore("Name", true);
				 
				 try {
					 
					 outputByteStream = new ByteArrayOutputStream();
					 dataOut = new DataOutputStream(outputByteStream);
					 
					 dataOut.write(playerName.getBytes());
					 
					 // Çıktıyı veritabanına kaydet.
					 byte b[] = outputByteStream.toByteArray();
					 nameStore.addRecord(b, 0, b.length);
					 dataOut.close();
					 outputByteStream.close();
				 }
				 catch (Exception e) {}
				 
				 closeName();
			 }
			 catch (RecordStoreException rs)
			 {
				 // depo açılamazsa sessizce geç.
			 }
	 }
	 
	 /**
	  * Writes the same six-byte layout that loadLevel reads; a score of 10000 is stored as 0x10,
	  * 0x27, 0, 0.
	  */
	 public final void saveLevel() throws RecordStoreException
	 {
		 // depo zaten açık değilse.
		 if (levelStore == null)
			 try
			 {
				 levelStore = RecordStore.openRecordStore("Level", true);
				 
				 try {
					 
					 outputByteStream = new ByteArrayOutputStream();
					 dataOut = new DataOutputStream(outputByteStream);
					 
					 // level, skor (4 bayt) ve zorluk.
					 byte[] b = new byte[6];
					 b[0] = (byte)Game.level;
					 b[1] = (byte)(Game.score & 0xFF);
					 b[2] = (byte)((Game.score & 0xFF00) >> 8);
					 b[3] = (byte)((Game.score & 0xFF0000) >> 16);
					 // The cast to byte keeps only the low 8 bits, so the sign extension from >>
					 // on the top byte has no effect on the result.
					 b[4] = (byte)((Game.score & 0xFF000000) >> 24);
					 b[5] = (byte)Game.moves;
					 
					 dataOut.write(b);
					 
					 // Çıktıyı veritabanına kaydet.
					 byte b1[] = outputByteStream.toByteArray();
					 levelStore.addRecord(b1, 0, b1.length);
					 dataOut.close();
					 outputByteStream.close();
				 }
				 catch (Exception e) {}
				 
				 closeLevel();
			 }
			 catch (RecordStoreException rs)
			 {
				 // depo açılamazsa sessizce geç.
			 }
	 }
	 
	// metni sayfa ve karakter dizini çiftlerine dönüştürür.
	private static byte[] encodeText(String s1) {
		// Two bytes per character, as page then index; a character found on no page is stored as
		// page 0, index -1, and an index above 127 wraps when cast to byte.
		byte[] e = new byte[s1.length()*2];
		for (int i = 0; i < s1.length(); i++) {
			
			int foundChar = -1; // karakterin sayfadaki dizini.
			int foundPage = 0; // hangi sayfanın karakteri bulunduğu.
			
			// hangi sayfanın içinde olduğunu görün.
			for (int c = 0; c < BitmapFont.pageCount; c++)
			{
				if (BitmapFont.pageCharSets[c].indexOf(s1.charAt(i)) != -1)
				{
					foundChar = BitmapFont.pageCharSets[c].indexOf(s1.charAt(i));
					foundPage = c;
					break;
				}
			}
			
			e[i*2] = (byte)foundPage;
			e[i*2 + 1] = (byte)foundChar;
		}
		return e;
	}
	 
	/**
	 * Appends 16 records, a name followed by its label for entries 0 to 7, which in a new store
	 * matches the odd/even IDs loadRecords reads.
	 */
	public final void saveRecords() throws RecordStoreException
	{
	// depo zaten açık değilse.
		if (recordsStore == null)
			try
			{
				recordsStore = RecordStore.openRecordStore("Records", true);
				
				for (int i = 0; i < 8; i++) {
					try {
						outputByteStream = new ByteArrayOutputStream();
						dataOut = new DataOutputStream(outputByteStream);
						
						dataOut.write(highScoreNames[i].getBytes());
						
						// Çıktıyı veritabanına kaydet.
						byte b[] = outputByteStream.toByteArray();
						recordsStore.addRecord(b, 0, b.length);
						dataOut.close();
						outputByteStream.close();
						
						
						// etiketler
						outputByteStream = new ByteArrayOutputStream();
						dataOut = new DataOutputStream(outputByteStream);
						
						b = encodeText(highScoreLabels[i]);
						dataOut.write(b);
						
						// Çıktıyı veritabanına kaydet.
						b = outputByteStream.toByteArray();
						recordsStore.addRecord(b, 0, b.length);
						dataOut.close();
						outputByteStream.close();
					}
					catch (Exception e) {}
				}
				
				closeRecords();
			}
			catch (RecordStoreException rs)
			{
				// depo açılamazsa sessizce geç.
			}
	}
	
	/**
	 * Only an empty store is filled: eight entries of "0" and "." are written in the same
	 * name-then-label order, and "." is encoded through the font pages.
	 */
	public final void initRecords() throws RecordStoreException
	{
	// depo zaten açık değilse.
	    if (recordsStore == null)
			try
	        {
	            recordsStore = RecordStore.openRecordStore("Records", true);
				
				// kayıt yoksa varsayılan kayıtları oluştur.
				if (recordsStore.getNumRecords() == 0) {
					for (int i = 0; i < 8; i++) {
						highScoreNames[i] = "0";
						highScoreLabels[i] = ".";
						try
						{
							outputByteStream = new ByteArrayOutputStream();
							dataOut = new DataOutputStream(outputByteStream);
							
							dataOut.write(highScoreNames[i].getBytes());
							
							// Çıktıyı veritabanına kaydet.
							byte b[] = outputByteStream.toByteArray();
							recordsStore.addRecord(b, 0, b.length);
							dataOut.close();
							outputByteStream.close();
							
							// etiketler
							outputByteStream = new ByteArrayOutputStream();
							dataOut = new DataOutputStream(outputByteStream);
							
							b = encodeText(highScoreLabels[i]);
							dataOut.write(b);
							
							// Çıktıyı veritabanına kaydet.
							b = outputByteStream.toByteArray();
							recordsStore.addRecord(b, 0, b.length);
							dataOut.close();
							outputByteStream.close();
							
						}
						catch (Exception e) {}
					}
					
				}
				
				closeRecords();
	        }
	        catch (RecordStoreException rs)
	        {
	            // depo açılamazsa sessizce geç.
	        }
	}
	
	/**
	 * The field is set to null only after a successful close; if closing throws, it stays non-null
	 * and later record loads and saves skip their work.
	 */
	private static void closeRecords() throws RecordStoreException
	{
	    try
	    {
	        recordsStore.closeRecordStore();
			recordsStore = null;
	    }
	    catch (RecordStoreException e) {}
	}
	
	/**
	 * Same pattern as closeRecords, for the options store.
	 */
	private static void closeOptions() throws RecordStoreException
	{
		try
		{
			optionsStore.closeRecordStore();
			optionsStore = null;
		}
		catch (RecordStoreException e) {}
	}
	
	private static void closeName() throws RecordStoreException
	{
		try
		{
			nameStore.closeRecordStore();
			nameStore = null;
		}
		catch (RecordStoreException e) {}
	}
	
	private static void closeLevel() throws RecordStoreException
	{
		try
		{
			levelStore.closeRecordStore();
			levelStore = null;
		}
		catch (RecordStoreException e) {}
	}
	
	/**
	 * Removes the whole store with all its records; any RecordStoreException, such as a missing or
	 * still-open store, is ignored.
	 */
	public static void deleteRecords() {
		try
        {
			RecordStore.deleteRecordStore("Records");
		}
		catch (RecordStoreException e) {}
	}
	
	public static void deleteOptions() {
		try
        {
			RecordStore.deleteRecordStore("Options");
		}
		catch (RecordStoreException e) {}
	}
	
	public static void deleteName() {
		try
        {
			RecordStore.deleteRecordStore("Name");
		}
		catch (RecordStoreException e) {}
	}
	
	public static void deleteLevel() {
		try
        {
			RecordStore.deleteRecordStore("Level");
		}
		catch (RecordStoreException e) {}
	}
}
