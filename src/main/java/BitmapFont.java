import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class BitmapFont {
	
	public static Image fontImage; // tek parça bitmap font için görüntü.
	public static int fontImageHeight; // tek parça bitmap font görüntü yüksekliği için.
	
	public static String charSet; // bu dosya için kullanılan karakterleri listeler, tek parçalı yazı tipi.
	public static int[] charSourceX; // font içindeki bir karakterin başlangıç noktasını listeler, tek parçalı yazı tipi için.
	public static byte[] charWidths; // font içindeki karakterlerin genişliklerini listeler, tek parçalı yazı tipi için.
	
	public static int spaceWidth = 4; // boşlukların genişliği.
	public static int lineHeight; // bir sonraki satırın ne kadar aşağıya ineceğini 
	                             // ve satırların ne kadar yakın olduğunu belirler.
	
	public static int letterSpacing = 0; // iki karakter arasındaki boşluğu belirtir.
	
	public static Image[] pageImages; // sayfa başına bir font imajı.
	public static String[] pageCharSets; // sayfa başına bir karakter seti.
	public static int[][] pageSourceX; // sayfa başına bir kaynak x dizisi.
	public static byte[][] pageWidths; // sayfa başına genişlik dizisi.
	public static int pageCount = -1; // font dosyası sayısı.
	
	/*
		sayfalı yükleme sistemi
		
		sayfa dosyası formatı (dat):
			byte    sayfadaki karakter sayısı
			byte    kullanılmıyor
			her karakter için:
				utf     karakter
				byte    karakter genişliği
	*/
	
	// sayfa dosyalarını ve görüntülerini yükler.
	public static void loadPages(MIDlet m, String directory)
	{
		// okunamayan ilk sayfa dosyasına kadar sayfaları sayar.
		while (true)
		{
			// pageCount starts at -1 and is raised before each probe, so when the first missing or
			// empty file breaks the loop it holds the number of readable pages (font_0 ..
			// font_{n-1}). A second call would keep counting from the previous total.
			pageCount++;
			try
			{
				DataInputStream file =
					new DataInputStream
					(
					m.getClass().getResourceAsStream(directory + "font_" + pageCount + ".dat")
					);
				
				// Reading one byte makes a missing resource fail here; getResourceAsStream returns
				// null for an absent file, so the wrapped stream throws and the loop stops.
				file.readByte();
				file.close();
			}
			catch(Exception e)
			{
				break;
			}
		}
		
		// sayfa başına dizileri oluşturun.
		pageImages = new Image[pageCount];
		pageWidths = new byte[pageCount][];
		pageSourceX = new int[pageCount][];
		pageCharSets = new String[pageCount];
		
		// lineHeight becomes the tallest page image, so every page's glyphs share one line pitch.
		lineHeight = 0;
		
		// sayfa imajını yükleyin.
		for (int i = 0; i < pageCount; i++)
		{
			try
			{
				pageImages[i] = Image.createImage(directory + "font_" + i + ".png");
				if (lineHeight < pageImages[i].getHeight())
					lineHeight = pageImages[i].getHeight();
				
				// sayfa dosyasını yükleyin.
				StringBuffer tempPageCharSet = new StringBuffer();
				DataInputStream file =
					new DataInputStream
					(
					m.getClass().getResourceAsStream(directory + "font_" + i + ".dat")
					);
				
				// A malformed .dat leaves this page's arrays partly filled or null; the empty
				// catch keeps later pages loading.
				try
				{
					// The count is a signed byte, so a page holds at most 127 characters; a value
					// of 128 or more reads as negative and the array allocation throws.
					int charSetSize = file.readByte();
					file.readByte(); // kullanılmayan bayt.
					
					// One extra slot keeps the end offset of the last glyph, so slot c+1 is always
					// valid inside the loop.
					pageSourceX[i] = new int[charSetSize + 1];
					pageWidths[i] = new byte[charSetSize + 1];
					
					pageSourceX[i][0] = 0;
					
					for (int c = 0; c < charSetSize; c++)
					{
						String newChar = file.readUTF();
						tempPageCharSet.append(newChar);
						
						pageWidths[i][c] = file.readByte();
						
						// Source x is the running sum of widths: widths 5, 3, 6 give offsets 0, 5,
						// 8, 14.
						pageSourceX[i][c + 1] = pageSourceX[i][c] + pageWidths[i][c];
					}
					file.close();
				}
				catch(Exception e) {}
				
				// This runs even when the .dat read failed, so pageCharSets[i] is never null for a
				// page whose image loaded, and lookups in drawText do not throw for it.
				pageCharSets[i] = tempPageCharSet.toString();
			}
			catch (Exception e) {}
		}
	}
	
	// bitmap yazı tipini yükle.
	public static void loadDefaultFont(MIDlet m, String directory)
	{
		try
		{
			// The single-image font is separate from the paged font and is used only by
			// drawPlainText.
			fontImage = Image.createImage(directory + "font_n.png");
			fontImageHeight = fontImage.getHeight();
			
			DataInputStream file = null;
			
			StringBuffer tempCharSet = new StringBuffer();
			file =
				new DataInputStream
				(
				m.getClass().getResourceAsStream(directory + "font_n.dat")
				);
			
			try
			{
				// Same layout as a page file: signed count byte, unused byte, then a UTF character
				// and a width byte for each glyph.
				int charSetSize = file.readByte();
				file.readByte(); // kullanılmayan bayt.
				
				charSourceX = new int[charSetSize + 1];
				charWidths = new byte[charSetSize + 1];
				
				charSourceX[0] = 0;
				
				for (int c = 0; c < charSetSize; c++)
				{
					String newChar = file.readUTF();
					tempCharSet.append(newChar);
					
					charWidths[c] = file.readByte();
					
					// Offsets accumulate the same way as in the pages: widths 4, 4 give 0, 4, 8.
					charSourceX[c + 1] = charSourceX[c] + charWidths[c];
				}
				
				file.close();
			}
			catch(Exception e) {}
			// On a partial read charSet holds only the characters read so far, so missing glyphs
			// fall back to the fixed 3-pixel gap.
			charSet = tempCharSet.toString();
		}
		catch(Exception e)
		{
		}
	}
	
	// Metin, x y pozisyonundan başlayarak w h alanına çizilir.
	// "#" karakteri satırı kırar.
	// dw true ise satır w genişliğine ulaşınca bir sonraki satıra geçilir.
	// w veya h sıfırsa ekran boyutu kullanılır.
	// son satırın x genişliğini döndürür.
	public static int drawText(String s, int x, int y, int w, int h, boolean dw, Graphics g)
	{
		int lines = 0; // satır sayacı.
		int tx = 0; // x pozisyon sayacı.
		
		// sıfır verilirse ekran boyutunu kullan.
		if (w == 0) w = Screen.width;
		if (h == 0) h = Screen.height;
		
		for (int i = 0; i < s.length(); i++)
		{
			char q = s.charAt(i);
			
			if (q == '#') // yeni satır.
			{
				lines++;
				tx = 0;
			}
			else
			{
				int foundChar = -1; // karakterin sayfadaki dizini.
				int foundPage = 0; // hangi sayfanın karakteri bulunduğu.
				
				// hangi sayfanın içinde olduğunu görün.
				for (int c = 0; c < pageCount; c++)
				{
					// The first page that contains the character wins, so a character present on
					// two pages always draws from the lower page.
					if (pageCharSets[c].indexOf(q) != -1)
					{
						foundChar = pageCharSets[c].indexOf(q);
						foundPage = c;
						break;
					}
				}
				// karakter hiçbir sayfada yoksa boşluk genişliği eklenir.
				if (foundChar == -1)
					tx += spaceWidth;
				else
				{
					// satır görünür alandaysa çiz.
					if (y + lines*(lineHeight + 2) > -lineHeight && lines*(lineHeight + 2) < h - 2)
					{
						// karakteri kırparak çiz.
						g.setClip(x + tx, y + lines*(lineHeight + 2), pageWidths[foundPage][foundChar], lineHeight);
						// Shifting the whole page image left by the glyph's source x while
						// clipping to its width shows only that glyph. The clip is left set when
						// the method returns.
						g.drawImage(pageImages[foundPage], x + tx - pageSourceX[foundPage][foundChar], (y + lines*(lineHeight + 2)), 0);
					}
					
					// ...ve bu karakterin genişliğini ekleyin.
					tx += pageWidths[foundPage][foundChar] + letterSpacing;
				}
				// Wrapping happens after the character that crossed w, so a line can extend past w
				// by up to one glyph.
				if (dw) // eğer satır kırma etkinse
				{
					if (tx >= w) // satır genişliği aşıldı mı?
					{
						lines++; // ... bir sonraki satıra.
						tx = 0;
					}
				}
			}
		}
		// Returns x for the last line only; the line count is not returned.
		return tx;
	}
	
	// kaydırma ve kelime kaydırma ile metin çizer.
	public static int drawWrappedText(String s, int x, int y, int w, int h, boolean dw, Graphics g)
	{
		int lines = 0; // satır sayacı.
		int tx = 0; // x pozisyon sayacı.
		
		// sıfır verilirse ekran boyutunu kullan.
		if (w == 0) w = Screen.width;
		if (h == 0) h = Screen.height;
		
		// A positive scrollOffset starts lines negative, so the first lines fall above y and are
		// skipped by the visibility test.
		lines = -Game.scrollPos;
		
		String word = null; // boşluktan sonraki kelime.
		
		for (int i = 0; i < s.length(); i++)
		{
			char q = s.charAt(i);
			
			if (q == '#') // yeni satır.
			{
				lines++;
				tx = 0;
			}
			else if (q == ' ' && dw) // boşlukta sonraki kelimenin satıra sığıp sığmadığına bak.
			{
				// The next word ends at whichever of the next space or '#' comes first, or at the
				// end of the text.
				int end = s.indexOf(' ', i + 1);
				int end2 = s.indexOf('#', i + 1);
				
				// kelime sonraki boşlukta, '#' karakterinde veya metnin sonunda biter.
				if (end == -1 || (end2 != -1 && end2 < end)) end = end2;
				if (end == -1) end = s.length();
				
				try
				{
					// When the space is the last character the substring is empty, so getTextWidth
					// returns -letterSpacing.
					word = s.substring(i + 1, end);
				}
				catch (Exception e) {}
				
				// A word that would reach w moves to a new line, and the space that triggered the
				// check is not drawn at the line start.
				if (i + 1 < s.length() && tx + spaceWidth + getTextWidth(word) >= w)
				{
					lines++; // kelime için yeni satıra
					tx = 0;
					i++; // boşluğu atla
					
					// After skipping the space, q is the word's first character. If that is '#'
					// the line feed happens here as well, and the '#' then goes through the glyph
					// lookup below.
					q = s.charAt(i);
					if (q == '#')
					{
						lines++;
						tx = 0;
					}
				}
				
				int foundChar = -1; // karakterin sayfadaki dizini.
				int foundPage = 0; // hangi sayfanın karakteri bulunduğu.
				
				// hangi sayfanın içinde olduğunu görün.
				for (int c = 0; c < pageCount; c++)
				{
					if (pageCharSets[c].indexOf(q) != -1)
					{
						foundChar = pageCharSets[c].indexOf(q);
						foundPage = c;
						break;
					}
				}
				// karakter hiçbir sayfada yoksa boşluk genişliği eklenir.
				if (foundChar == -1)
					tx += spaceWidth;
				else
				{
					// satır görünür alandaysa çiz.
					if (lines*(lineHeight + 2) > -lineHeight && (lines + 1)*(lineHeight + 1) < h)
					{
						// karakteri kırparak çiz.
						g.setClip(x + tx, y + lines*(lineHeight + 2), pageWidths[foundPage][foundChar], lineHeight);
						g.drawImage(pageImages[foundPage], x + tx - pageSourceX[foundPage][foundChar], (y + lines*(lineHeight + 2)), 0);
					}
					
					// ...ve bu karakterin genişliğini ekleyin.
					tx += pageWidths[foundPage][foundChar] + letterSpacing;
				}
				
				if (dw) // eğer satır kırma etkinse
				{
					if (tx >= w) // satır genişliği aşıldı mı?
					{
						lines++; // ... bir sonraki satıra.
						tx = 0;
					}
				}
			}
			else
			{
				int foundChar = -1; // karakterin sayfadaki dizini.
				int foundPage = 0; // hangi sayfanın karakteri bulunduğu.
				
				// hangi sayfanın içinde olduğunu görün.
				for (int c = 0; c < pageCount; c++)
				{
					if (pageCharSets[c].indexOf(q) != -1)
					{
						foundChar = pageCharSets[c].indexOf(q);
						foundPage = c;
						break;
					}
				}
				// karakter hiçbir sayfada yoksa boşluk genişliği eklenir.
				if (foundChar == -1)
					tx += spaceWidth;
				else
				{
					// satır görünür alandaysa çiz.
					if (lines*(lineHeight + 2) > -lineHeight && (lines + 1)*(lineHeight + 1) < h)
					{
						// karakteri kırparak çiz.
						g.setClip(x + tx, y + lines*(lineHeight + 2), pageWidths[foundPage][foundChar], lineHeight);
						g.drawImage(pageImages[foundPage], x + tx - pageSourceX[foundPage][foundChar], (y + lines*(lineHeight + 2)), 0);
					}
					
					// ...ve bu karakterin genişliğini ekleyin.
					tx += pageWidths[foundPage][foundChar] + letterSpacing;
				}
				if (dw) // eğer satır kırma etkinse
				{
					if (tx >= w) // satır genişliği aşıldı mı?
					{
						lines++; // ... bir sonraki satıra.
						tx = 0;
					}
				}
			}
		}
		// metin görünür alanın altına taşıyor mu?
		Game.scrollable = true;
		// Sets Game.hasMoreBelow when the line after the last drawn line would start below the
		// view bottom less 2 pixels; the scroll UI reads this flag.
		if (y + lines*(lineHeight + 2) <= Game.noticeY+Game.noticeHeight-2)
			Game.scrollable = false;
		
		Game.scrollReset = (Game.scrollPos!=0);
		
		return tx;
	}
	
	// basit metin çizimi, tek parçalı yazı tipiyle.
	// "#" karakteri işlenmez.
	public static void drawPlainText(String s, int x, int y, Graphics g)
	{
		int tx = 0; // x pozisyon sayacı.
		
		for (int i = 0; i < s.length(); i++)
		{
			char q = s.charAt(i);
			
			int foundChar = -1; // karakterin yazı tipindeki dizini.
			
			foundChar = charSet.indexOf(q);
			
			// karakter yoksa sabit bir boşluk eklenir.
			if (foundChar == -1)
				tx += 3;
			else
			{
				// karakteri kırparak çiz.
				g.setClip(x + tx, y, charWidths[foundChar], fontImageHeight);
				g.drawImage(fontImage, x + tx - charSourceX[foundChar], y, 0);
				
				// ...ve bu karakterin genişliğini ekleyin.
				tx += charWidths[foundChar];
			}
		}
	}
	
	// metnin piksel genişliğini hesaplar.
	public static int getTextWidth(String s)
	{
		int w = 0; // yazıya bağlı olarak genişliği depolar.
		
		for (int i = 0; i < s.length(); i++)
		{
			char q = s.charAt(i);
			
			int foundChar = -1; // karakterin sayfadaki dizini.
			int foundPage = 0; // hangi sayfanın karakteri bulunduğu.
			
			// hangi sayfanın içinde olduğunu görün.
			for (int c = 0; c < pageCount; c++)
			{
				if (pageCharSets[c].indexOf(q) != -1)
				{
					foundChar = pageCharSets[c].indexOf(q);
					foundPage = c;
					break;
				}
			}
			
			// bulamadık, boşluk genişliği eklenir.
			if (foundChar == -1)
				w += spaceWidth;
			else
			{
				// Each known glyph adds letterSpacing after it; unknown characters add only
				// spaceWidth.
				w += (pageWidths[foundPage][foundChar] + letterSpacing);
			}
		}
		// son karakterden sonraki aralık çıkarılır.
		return (w - letterSpacing);
	}
}
