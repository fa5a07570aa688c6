import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite {
	/** Animasyon sistemi. Kare görüntüsüne ve animasyonların kare dizilerine ihtiyaç duyar. */
  public Image sheet;
  
  /** animasyonların kare indeks dizileri. */
  public IntRow frames[];
  
  
  /** şu anki animasyon çizelgesi. */
  public int animIndex = -1;
  
  /**
   * animasyonun geçen zaman sayacı.
   */
  public int tick;
  
  /**
   * bir karenin genişlik ve yüksekliği.
   */
  public int frameWidth, frameHeight;
  
  public int columns; // sütun sayısı.

  public AnimatedSprite(Image image, IntRow[] fs) {
    sheet = image;
    
    frames = fs;
  }

  /** 
   * geçerli karenin görüntüdeki ızgara konumunu bularak
   * kareyi x, y noktasına çizer.
   */
  public final void drawFrame(Graphics g, int x, int y) {
	  // geçerli çizgiyi al.
	  IntRow ct = frames[animIndex];
	  // geçerli kare indeksini bul.
	  int tk = tick % ct.values.length;
	  int fn = ct.values[tk];
	  
	  // -1 karenin boş olduğu anlamına gelir.
	  if (fn == -1) return;
	  
	  g.setClip(x, y, frameWidth, frameHeight);
	  // Frame fn is in row fn/columns and column fn%columns; with columns 4, frame 6 is at column
	  // 2, row 1. columns must be non-zero, and animIndex must be set before drawing.
	  g.drawImage(sheet, x -  fn%columns*frameWidth,
			  y -  fn/columns*frameHeight, 0);
  }
}
