/*
 * Cuts fixed-size frames from a mutable sprite-sheet image into 4444 ARGB short arrays and draws
 * them with per-frame flip or rotate transforms, alongside static helpers for combat rolls,
 * levelling, score sorting, code filtering and shadowed UI drawing. loadFromStream fills frames,
 * frameIndex and frameFlags together, and drawFrame reads all three: frameIndex maps a frame to a
 * sheet cell, and the low bits of frameFlags pick the transform. The combat and scoring helpers
 * read the GameScreen tables and draw random numbers from GameScreen2. All text drawing shares the
 * static font and goes through drawShadowText.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pip.kWulinMIDlet;

public final class Sprite
{
	// DirectGraphics manipulations selected by the low two bits of a frame's flags
	public static final int[] transforms = { 0, 16384, 8192, 180 };
	
	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	public static final Font altFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	public String[] names;
	
	public int[] slots;
	
	public int count;
	
	public Object[] frames;
	
	public byte[] frameIndex;
	
	public byte[] frameFlags;
	
	public byte frameWidth;
	
	public byte frameHeight;
	
	public Object[] rows;
	
	public Sprite()
	{
	}
	
	/**
	 * Each array is allocated only when its count is positive; otherwise it stays null.
	 */
	public Sprite( int count, int slotCount, int nameCount )
	{
		this.count = count;
		if ( slotCount > 0 )
			slots = new int[slotCount];
		if ( nameCount > 0 )
			names = new String[nameCount];
	}
	
	/**
	 * Level 3 gives 16, and each level adds exactly 2, which levelUp relies on.
	 */
	public static final int offsetFor(int level)
	{
		return 10 + (level << 1);
	}
	
	/**
	 * A single code selects a fixed row: 40..51 from sceneTable, 52..57 from healingTable, and -1
	 * or -2 from kindCodes, each at column 3. Any other input must hold at least five statTable
	 * indexes, whose column 7 values are subtracted from 100 and clamped at 0.
	 */
	public static final byte scoreCodes( byte[] codes )
	{
		byte score = 100;
		if ( ( codes.length == 1 ) )
		{			
			if ( ( codes[0] > 39 && codes[0] < 52 ) )
				return GameScreen.sceneTable[codes[0] - 40][3];
			if ( ( codes[0] > 51 && codes[0] < 58 ) )
				return GameScreen.healingTable[codes[0] - 52][3];
			if ( ( codes[0] == -1 || codes[0] == -2 ) )
				return GameScreen.kindCodes[3];
		}
		for ( int i = 0; i < 5; i++ )
			score -= GameScreen.statTable[codes[i]][7];
		return ( byte )Math.max( 0, score );
	}
	
	/**
	 * The result is negative when a scores lower. Both sprites must hold a byte[] in rows[0].
	 */
	public static final int compareByScore( Sprite a, Sprite b )
	{
		return scoreCodes( (byte[])a.rows[0] ) - scoreCodes( (byte[])b.rows[0] );
	}
	
	/**
	 * For each of three stat columns, the attacker's five column totals are multiplied by (100
	 * minus the defender's resist in that column) and summed. A defender matching no listed shape
	 * resists 0. The sum is scaled by body and by (10 - isqrt(lvl))/10, so level 9 keeps 7/10.
	 * defense must be nonzero.
	 */
	public static final int calcDamage(int body, int lvl, int power, int defense, byte[] att, byte[] def)
	{
		int sum = 0;
		for (int i = 0; i < 3; i++)
		{
			int k = 0;
			int l = 0;
			for (int j = 0; j < 5; j++)
				k += GameScreen.statTable[att[j]][i];
			if ((def.length == 1) && (def[0] >= 52) && (def[0] <= 57))
				l = GameScreen.healingTable[(def[0] - 52)][i];
			else if ((def.length == 1) && (def[0] >= 40) && (def[0] <= 51))
				l = GameScreen.sceneTable[(def[0] - 40)][i];
			else if ((def.length == 1) && ((def[0] == -1) || (def[0] == -2)))
				l = GameScreen.kindCodes[i];
			else if (def.length == 7)
			{
				l = 0;
				for (int j = 0; j < 5; j++)
					l += GameScreen.statTable[def[j]][(i + 3)];
			}
			sum += (k * (100 - l));
		}
		int attack = sum * body * (int)(10L - isqrt(lvl)) / 10;
		if (att.length == 7)
			attack = attack * (20 + ((att[5] << 8 & 65280) + (att[6] & 0xff)) / 100) / 70;
		// randomInt(20) yields 0..19, so the multiplier is 90% to 109%.
		attack = attack * (90 + randomInt(20)) / 100;
		int critical_hit_chance = (4 * power) / defense;
		if (critical_hit_chance > 10) 
			critical_hit_chance = 10;
		// The crit chance is capped at 10 and compared with a roll of 0..98.
		if (randomInt(99) < critical_hit_chance)
			attack *= 2;
		// The divisor of 10000 undoes the two percent-style factors built into sum.
		attack /= 10000;
		return attack > 0 ? attack : 0;
	}
	
	public static final boolean rollDodge(int accuracy, int evasion)
	{
		// Example: equal accuracy and evasion give 50%. evasion must be nonzero.
		int chance = 60 * accuracy / evasion - 10;
		// Accuracy twice the evasion gives 110, which is clamped to 100.
		if (chance < 0)
			chance = 0;
		else if (chance > 100)
			chance = 100;
		return GameScreen2.rollPercent((byte)chance);
	}
	
	public static final boolean rollHit(int hitRate, int missRate)
	{
		int chance = 0;
		// Above missRate, each point adds only half a percent: hit 30 against miss 10 gives 100.
		// Below it, each point costs 2: hit 10 against miss 30 gives 50.
		if ((hitRate > missRate) || (hitRate == missRate))
			chance = 90 - (missRate - hitRate) / 2;
		else
			chance = 90 - (missRate - hitRate) * 2;
		if (chance < 0)
			chance = 0;
		if (chance > 100)
			chance = 100;
		return GameScreen2.rollPercent((byte)chance);
	}
	
	// integer square root, bit by bit
	public static final long isqrt( long n )
	{
		long res = 0;
		// Tests bit pairs from 2^62 downward. For n = 10, bit 4 leaves n = 6 and res = 4, then bit
		// 1 leaves res = 3. Negative n returns 0.
		for ( long bit = 0x4000000000000000L; bit > 0; bit >>= 2)
		{
			if (n >= res + bit) 
			{
				n -= res + bit;
				res = (res >> 1) + bit;
			}
			else
				res >>= 1;
		}
		return res;
	}

  // shell sort, highest score first
  public static final void sortByScore( Sprite[] a )
  {
    // Slots after index 7 are filled at run time only when N is large enough, and at most up to
    // index 17.
    final  int  h[] = { 1, 4, 10, 23, 57, 132, 301, 701, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		int    hp;
		int    N   = a.length;
		// extend the gap sequence by a factor of 9/4 for large arrays
		for ( hp = 7; ( ( hp < h.length - 1 ) && ( h[hp] <= ( N / 9 ) ) ); hp++ )
			h[hp + 1] = 9 * h[hp] / 4;
		// sort
		int    i, j;
		Sprite  v;
		// Gaps at or above N skip the inner loop, so small arrays pass straight to the useful
		// gaps.
		for ( int k = hp; k >= 0; k-- )
		{
			int  hk = h[k];
			
			for ( i = hk; i < N; i++ )
			{
				v = a[i];
				// Shifts elements only while they score strictly lower than v, so higher scores
				// move forward and equal scores stop the shift.
				for ( j = i - hk; ( j >= 0 )	&& ( compareByScore( a[j], v ) < 0 ); j -= hk )
					a[j + hk] = a[j];
				a[j + hk] = v;
			}
		}
	}

	public final void drawFrame( Graphics g, int index, int x, int y, int anchor )
	{
		byte width  = this.frameWidth,
		     height = this.frameHeight;
		DirectGraphics dg = DirectUtils.getDirectGraphics( g );
		// Anchor 3 treats (x,y) as the centre and anchor 36 as the bottom-left corner. Any other
		// value treats it as the top-left corner.
		switch ( anchor )
		{
			case 3: // HCENTER | VCENTER
				y -= height / 2;
				x -= width / 2;
				break;
			case 36: // BOTTOM | LEFT
				y -= height;
				break;
			default:
				break;
		}
		int transform = transforms[frameFlags[index] & 0x3];
		// frames[frameIndex[index]] must have been filled by loadFromStream, and 4444 is the ARGB
		// short pixel format used there too.
		dg.drawPixels( (short[])frames[frameIndex[index]], true, 0, width, x, y, width, height, transform, 4444 );
	}

	public   final static Sprite loadFromStream( Image image, DataInputStream stream, boolean[] usage ) throws IOException
	{
		Sprite  res;
		int    numImages;
		
		res = new Sprite(  );
		// The first header byte is skipped. The frame count is read unsigned, and the frame width
		// and height are read as signed bytes.
		stream.readByte(  );
		numImages = stream.readByte(  ) & 0xFF;
		
		byte[]    indices;
		Object[]  pixels;
		byte[]    flip;
		indices  = new byte[numImages];
		pixels  = new Object[numImages];
		flip     = new byte[numImages];
		 
		int    	  ww;
		byte      w, h;
		
		w    	= stream.readByte(  );
		h    	= stream.readByte(  );
		
		for (int i = 0; i < numImages; i++)
		{
			indices[i] = stream.readByte(  );
			flip[i]    = stream.readByte(  );
		}

		// Cells are laid out row-major, ww per row. With ww = 4, cell 7 is column 3, row 1, so it
		// starts at pixel (3w, h).
		ww     = image.getWidth(  ) / w;
		// Image.getGraphics only works on a mutable image.
		DirectGraphics dg = DirectUtils.getDirectGraphics( image.getGraphics(  ) );
		for (int i = 0; i < numImages; i++)
		{
			int index = indices[i] & 0xFF;
			// pixels is sized by the frame count but indexed by cell, so every cell index must
			// stay below numImages. A cell shared by several frames is copied once, and a false
			// usage entry skips that frame's cell unless another frame loads it.
			if ( pixels[index] == null && ( usage == null || usage[i] ) )
			{
				int column = index % ww;
				int row = index / ww;
				pixels[index] = new short[w * h];
				System.out.println( "load frame " + index );
				dg.getPixels( (short[])pixels[index], 0, w, column*w, row*h, w, h, 4444 );
			}
		}
		res.frames     = pixels; 
		res.frameFlags = flip;
		res.frameIndex = indices;
		res.frameWidth  = w;
		res.frameHeight = h;
		res.frameFlags  = flip;
		return res;
	}

	public static final int randomInt( int s )
	{
		// Returns 0..s-1 for s from 1 to 128. s must be nonzero.
		return (byte)( Math.abs( GameScreen2.random.nextInt(  ) ) % s );
	}
	
	public static final int expForLevel( int lvl )
	{
		// Level 1 needs 10 and level 2 needs 31.
		return lvl * lvl * 10 - lvl * 9 + 9;
	}
	
	public static final int statForLevel( int lvl )
	{
		return (int)( 50 + lvl * lvl );
	}
	
	public static final int mpForLevel( int lvl )
	{
		return (int)( 70 + lvl * lvl );
	}
	
  /**
   * Spends exp across as many level-ups as it covers and stores the remainder in stat 5. For
   * example, at level 1 with exp 45: 10 is spent for level 2, then 31 for level 3, leaving 4,
   * which is below the 72 needed next.
   */
  public static final void levelUp( int exp )
  {
    int  lvl, expMax, health;
    expMax = expForLevel( lvl = GameScreen2.actors[0].getStat( 0 ) );
    if ( exp < expMax )
    {
      GameScreen2.actors[0].setStat( 5, exp );
      return;
    }
    while ( exp >= expMax )
    {
      exp   -= expMax;
      GameScreen2.actors[0].setStat( 0, lvl + 1 );
      // statForLevel grows by 2*lvl+1 per level, so going from level 1 to 2 adds 3.
      health   = GameScreen2.actors[0].getStat( 4 ) + ( Sprite.statForLevel( lvl + 1 ) - Sprite.statForLevel( lvl ) );
      GameScreen2.actors[0].setStat( 4, health );
      GameScreen2.actors[0].setStat( 3, health );
      GameScreen2.actors[0].addStat( 2, Sprite.offsetFor( lvl + 1 ) - Sprite.offsetFor( lvl ) );
      GameScreen2.actors[0].addStat( 1, Sprite.mpForLevel( lvl + 1 ) - Sprite.mpForLevel( lvl ) );
      GameScreen2.showPopup( "\u5347\u5230" + ( lvl + 1 ) + "\u7ea7", (byte)7 );
      expMax = expForLevel( ++lvl );
    }
    GameScreen2.actors[0].setStat( 5, exp );
  }

	/**
	 * Type picks the code range, and other types keep only code 0. With defaults, -1 is added
	 * first. The code equal to partner is kept only while its count at the same position is above
	 * 1.
	 */
	public static final byte[] filterCodes( byte[] input, byte[] counts, int type, byte partner, boolean defaults )
	{
		int  low, high;
		byte code;
		byte[] res = kWulinMIDlet.newList( (byte)1 );
		switch ( type )
		{
			case 0:  low = 0; high = 7; break;
			case 1:
			case 2:  low = 8; high = 23; break;
			case 3:
			case 4:  low = 24; high = 39; break;
			default: low = 0; high = 0; break;
		}
		if (defaults)
			res = kWulinMIDlet.appendValue( res, (byte)-1 );
		// counts is read at the same index as input, so the two lists must line up.
		int ni = kWulinMIDlet.count( input );
		for ( int i = 0; i < ni; i++ )
			if ( ( code = (byte)kWulinMIDlet.valueAt( input, i ) ) >= low && code <= high )
			{
				if ( code != partner )
					res = kWulinMIDlet.appendValue( res, code );
				else if ( kWulinMIDlet.valueAt( counts, i ) > 1 )
					res = kWulinMIDlet.appendValue( res, code );
			}
		return kWulinMIDlet.listToArray( res );
	}
	
  /**
   * Returns the scroll offset that keeps row back inside a window of scrollRange pixels starting
   * at front. For example, with rows of 12, range 58 and back 5, the row's bottom edge is at 72,
   * so the result is 14. Front 60 with back 2 gives 24.
   */
  public static final int  wrapValue( int scrollRange, int rowHeight, int front, int back )
  {
    int  scrollTo = front;
    int  diff;
    if ( ( diff = ( back + 1 ) * rowHeight - front ) > scrollRange )
      scrollTo = ( back + 1 ) * rowHeight - scrollRange;
    else if ( diff < rowHeight )
      scrollTo = back * rowHeight;
    return scrollTo;
  }
	
	public static final short toBitmask(byte[] point) 
	{
		short bitmask = 0;
		for (int i = 0; i < 5; i++) 
		{
			if ( point[i] != -1)
				for (byte p : GameScreen.pointData[point[i]]) 
					bitmask |= 1 << p;
		}
		return bitmask;
	}
	
  public static final void drawProgressBar( Graphics g, int x, int y, int w, int current, int max, int bgColor, int fgColor, String label )
  {
    int  percent;
    String  text;
    // max must be nonzero. The fill width is this percent of w.
    percent   = 100 * current / max;
    drawText( g, label, x, y, false );
    x += font.stringWidth( label ) + 2;
    g.setColor( bgColor );
    g.fillRoundRect( x, y + 2, w, 6, 2, 2 );
    g.setColor( fgColor );
    // Integer percent truncates: 33 of 100 on a 50-pixel bar fills 16 pixels. If current exceeds
    // max, the fill runs past w.
    g.fillRoundRect( x, y + 2, w * percent / 100, 6, 2, 2 );
    text = "" + current;
    drawText( g, text, x + ( w - font.stringWidth( text ) ) / 2, y, true );
  }

	public static final void drawBox( Graphics g, int x, int y, int w, int h )
  {   
    // Translucent black fill with alpha 0x80.
    GameScreen2.fillArgbRect( g, 0x80000000,    x, y, w, h );
    g.setColor( 0 );
    g.drawRect( x, y, w, h );
  }

	public static final void drawDialog( Graphics g, String s )
  {   
    // The box is 20 pixels narrower than the view, and text wraps 10 pixels inside it. Each line
    // takes 12 pixels plus 10 of padding, so 3 lines give a height of 46, centred on screen.
    int x,w= GameScreen2.viewWidth-2*10;
    String[]c=GameScreen2.wrapText(s,w-10,font);

    x=(GameScreen2.viewWidth-w)/2;
    int y=(GameScreen2.viewHeight-(10+c.length*12))/2;
    drawBox(g,x,y,w,10+c.length*12);
    for (int i=0; i<c.length ; i++)
    {
      drawText(g,c[i],x+5,y+5+i*12,true);
    }
  }

	public static final void drawLabeledBox( Graphics g, int x, int y, int w, int h, String text, boolean selected )
  {
    drawBox( g, x, y, w, h );
    drawText( g, text, x + 4, y + 4, selected );
  }

	/**
	 * Returns the scroll offset used, which the caller passes back as scrollY on the next frame. A
	 * focused value of -1 highlights every item and resets scrolling.
	 */
	public static final int drawListBox(Graphics g,int x,int y,int w,int h,String[] items, int focused, int scrollY)
  {
    int clipX, clipY, clipWidth, clipHeight;
    int  sY,  gap;

    final int padding = 3;

    // save clip
    clipX      = g.getClipX();
    clipY      = g.getClipY();
    clipWidth  = g.getClipWidth();
    clipHeight = g.getClipHeight();

    drawBox( g, x, y, w, h );

    x  += padding;
    y  += padding;
    w  -= ( padding << 1 );
    h  -= ( padding << 1 );
    g.setClip( x, y , w, h );
    
    // scroll offset that keeps the focused item visible
    sY   = focused != -1 ? wrapValue( h - 2, 12, scrollY, focused ) : 0;
    // Items start 1 pixel inside the padded area and move up by the scroll offset. The clip hides
    // rows outside it.
    y  += 1 - sY;

    // draw items
    if ( items != null )
      for ( int i = 0, l = items.length; i < l; i++ )
      {
        gap = 12;
        drawText( g, items[i], x + 1, y, focused == -1 || focused == i );
        y += gap;
      }

    // restore clip
    g.setClip( clipX, clipY, clipWidth, clipHeight );
    return sY;
  }

	public static final void drawTopBanner( Graphics g, String s )
  {
    drawBox( g, 0, 0, GameScreen2.viewWidth, 20 );
    drawText( g, s, 4, 4, true );
  }

	public static final void drawText( Graphics g, String s, int x, int y, boolean select )
  {
    // Anchor 20 is TOP | LEFT.
    drawShadowText( g, s, x, y, 20, select );
  }

	public static final void drawShadowText( Graphics g, String s, int x, int y, int align, boolean select )
  {
    g.setFont( font );
    g.setColor( 0 );
    // The black copy sits 1 pixel down and right as a shadow. The text goes over it in yellow when
    // selected, white otherwise.
    g.drawString( s, x + 1, y + 1, align );
    g.setColor( select ? 0xFFFF00 : 0xFFFFFF );
    g.drawString( s, x, y, align );
  }

	public static final void drawTextRows( Graphics g, String[] s, int x, int y, int selectStart, int selectEnd )
  {
  	for ( int i = 0; i < s.length; i++ )
    {
    	// Each box is 12 pixels per character plus 6, and boxes are laid edge to edge.
    	int w = 12 * s[i].length() + 6;
			drawLabeledBox( g, x, y, w, 20, s[i], selectStart == i );
      x += w;
    }
  }

	public static final void showMessage( String message )
  {
  	// Does nothing when a view of screenType 3 is already showing.
  	if ( ( GameScreen2.currentView != null ) && ( GameScreen2.currentView.screenType == 3 ) )
  	 return;
  	GameScreen2.resetGame(  );
  	GameScreen lobby = new GameScreen( (byte)3 );
  	if ( message != null )
  	{
  		// With a message, the new screen opens in state 10 showing it. Otherwise it opens in state
  		// 0 with the server list read from the stored record.
  		lobby.state = 10;
  		lobby.statusText = message;
  	}
  	else
  	{
  		lobby.state = 0;
      lobby.loadServerList( GameScreen2.readUtfString( GameScreen2.loadRecord( "PAK0", "servers", false ) ) );
      lobby.updateRegionMenu(  );
     }
     GameScreen2.setView( lobby );
     PacketClient.stop(  );
     System.gc(  );
  }
}
