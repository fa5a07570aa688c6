/**
 * Stores the menu entries and sizes a box centered on Screen: width is the widest measured entry
 * plus 4 pixels each side, and height is items.length lines with a 1-pixel gap between them, so 5
 * items at lineHeight 10 give 5*10+4 = 54.
 */
public final class MenuLayout {
	public String[] items;
	
	public int maxItemWidth;
	
	public int boxX, boxWidth;
	public int boxY, boxHeight;
	
	public MenuLayout(Game g) {
	}
	
	public final void setItems(String[] items) {
		this.items = items;
		
		// Menü giriş sınırlarını hesaplayın.
		maxItemWidth = BitmapFont.getTextWidth(this.items[0]);
		for (int i = 0; i < items.length - 2; i++) {
			if (BitmapFont.getTextWidth(this.items[i]) > maxItemWidth)
				maxItemWidth = BitmapFont.getTextWidth(this.items[i]);
		}
		
		boxWidth = maxItemWidth + 2*4;
		
		boxX = (Screen.width - boxWidth)/2;
		
		// kutunun yüksekliğini de al.
		boxHeight = (items.length - 2 + 2)*BitmapFont.lineHeight + (items.length - 2 + 2 - 1);
		boxY = (Screen.height - boxHeight)/2;
	}
}
