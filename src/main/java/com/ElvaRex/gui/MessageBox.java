package com.ElvaRex.gui;

import SoldaLin.JAgamecanvas;
import SoldaLin.JAmain;

import com.ElvaRex.tools.Utils;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Classe per gestione Messagebox */

public class MessageBox
{
	public int boxLeft, targetLeft;		//x ultimo left del messagebox corrente e target dx
	public int boxTop, targetTop;		//y ultimo top del messagebox corrente e target dy
	public int boxW;					//messagebox w
	public int boxH, targetH;			//messagebox h e target h
	public int barW = 6;				//barwidth messagebox barw
	public int arrW = 10;				//arrowwidth messagebox, larghezza della freccia di scroll
	public int arrH = 5;				//arrowheight messagebox, altezza della freccia di scroll
	public int borderH;					//margine orizzontale messagebox
	public int borderU;					//top margine messagebox
	public int borderD;					//down margine messagebox
	private int numWords;				//num parole messagebox
	public int numLines;				//num linee messagebox
	private int maxlines;			 	//num maxi di linee messagebox
	private int numpages;				//num pagine messagebox
	private int curPage = 0;			//pagina corrente messagebox
	public boolean hide= false;			//hide flag messagebox
	private int arcW;					//roundrect - arco messagebox
	private int arcH;					//roundrect + arco messagebox
	private int style;					//style messagebox controlla la presenza di effetti
	public Vector rows = new Vector(1,1);// buffer vettore righe
	private Vector words = new Vector();		// buffer vettore con le parole del wortwrap
	private long startTime;					// tempo di inizio
	private long timer;						// tempo
	/**
	 * Static, so one colour is shared by every nobox box.
	 */
	public static int bgColor = 0xff004499;	// colore di bg messagebox
	private boolean sys_nobox;				// style è di tipo sysNoBox
	private boolean sys_noscroll;			// style è di tipo NoScroll
	private boolean sys_shop;				// style è di tipo Shop
	private boolean sys_center;				// style è di tipo focentered
	private boolean sys_briefing;			// style è di tipo briefing
	public final int MB_TEXT_SHADOWED = 0x2000;// style da mettere in or tra le flag che richiede allo scrivere la stringa la scrittura di questa con le ombre. in totale disuso
	public static final int MB_BOX_ROUNDED = 0x1000;
	public static final int MB_INPUT_NOSCROLL = 0x0200;
	public static final int MB_BOX_SHOP = 0x0100;
	public static final int MB_SYSTEM_NOBOX = 0x0800;
	public final static int MB_SYSTEM_CENTER = 0x0080;
	public final static int MB_SYSTEM_BRIEFING = 0x0400;
	private long arrowTime;					// tempo molla di ingresso per le frecce di scroll
	private boolean drawArrow = true;		// flag si disegnano le freccette di scroll
	public boolean closing = false;				// fllag is closing dell'messagebox
	JAFont fonts = null;						// font usato nel messagebox
 	Font    font;

	/**
	 * Costruttore per la creazione di un messagebox allorquando un messaggio a video vada visualizzato.
	 *
	 * @param Text stringa da visualizzare a ideo
	 * @param left posizione asse x ove posizionare il messagebox
	 * @param top position asse y ove posizionare il messagebox
	 * @param boxw lwnghezza del box
	 * @param boxh altezza del box
	 * @param bordH padding sinistro
	 * @param bordU padding superiore
	 * @param bordD padding inferiore
	 * @param style style del messagebox
	 * @param fonts font usando da jafont
	 */
	public MessageBox( String Text, int left, int top, int boxw, int boxh, int bordH, int bordU, int bordD, int style, JAFont fonts )
	{
		this.fonts = fonts;
		font= Font. getFont( Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL );
		// init style
		sys_nobox = false;
		sys_noscroll = false;
		sys_shop = false;
		this.style = style;
		// set del tipo di messagebox a seconda dello stile unpacking
		if( ( style & MB_BOX_SHOP ) > 0 )
			sys_shop = true;
		if( ( style & MB_SYSTEM_CENTER ) > 0 )
			sys_center = true;
		if( ( style & MB_INPUT_NOSCROLL ) > 0 )
			sys_noscroll = true;
		if( ( style & MB_SYSTEM_NOBOX ) > 0 )
		{
			sys_nobox = true;
		}
		if( ( style & MB_SYSTEM_BRIEFING ) > 0 )
		{
			sys_briefing = true;
		}
		// inizializzzazione valori box
		if( sys_nobox )
		{
			// A nobox box starts off screen to the left with zero height, and paint animates it to
			// targetLeft and targetH.
			boxTop = (boxh-top)/2 + top;
			targetTop = top;
			boxW = boxw;
			boxLeft = -boxW;
			targetLeft = left;
			boxH = 0;
			targetH = boxh;
		}
		else
		{
			boxTop = top;
			targetTop = top;
			boxW = boxw;
			boxLeft = left;
			targetLeft = left;
			boxH = boxh;
			targetH = boxh;
		}

		// Every padding gets 3 extra pixels on top of the requested value.
		borderH = bordH + 3;
		borderU = bordU + 3;
		borderD = bordD + 3;
		curPage = 0;
		arcW = 14;
		arcH = 10;
		compose( Text );
		hide = false;
		timer = 0;
		startTime = 0;
	}

	/**
	 * Vado anannti nel messagebox a più
	 */
	public void nextPage()
	{
		curPage++;

		// numpages is only computed in paint, so paging needs at least one paint first. Hitting
		// the last page restarts the arrow blink with the arrow visible.
		if( curPage >= numpages )
		{
			curPage = numpages - 1;
			drawArrow = true;
			arrowTime = JAgamecanvas.getTime();
		}
	}

	/**
	 * Vado a indietro nel messagebox a più pagine
	 */
	public void prevPage() {
		// Does nothing while JAgamecanvas._a1() returns true.
		if( JAgamecanvas._a1() )return;
		curPage--;
		if( curPage <=0 ){
			curPage = 0;
		}
	}



	/**
	 * Removes the '|' and '[' line-break markers before measuring or drawing.
	 */
	private String clearString(String s)
	{

		StringBuffer sb = new StringBuffer();

		for(int i=0; i<s.length(); i++)
		{
			if( s.charAt(i) != '|' && s.charAt(i) != '[' ) sb.append( s.charAt(i) );
		}

		return sb.toString();
	}


	/**
	 * Rilascio la memoria delle struture dati utiliati per la creazione del messagebox
	 */
	public final void clean()
	{
		// After this rows is null and paint reads it, so the box must not be painted again.
		if(rows!=null)
		{
			rows.removeAllElements();
			rows.trimToSize();
			rows = null;
		}

		if(words!=null)
		{
			words.removeAllElements();
			words.trimToSize();
			words=null;
		}
		JAmain.Systemgc();
	}

	/**
	 * Compone la stringa di testo in formato diviso per righe. calcola nnumero parole e la divide a seconda della dimenzione del font in numero.
	 *
	 * @param Text stringa da visualizzare a ideo
	 */
	private void compose( String Text )
	{
		// 1 segmentazione delle parole
		rows.removeAllElements();
		rows.setSize(0);
		words.removeAllElements();
		words.setSize(0);

		int spaceIndex = 0;
		int index = 0;
		// continuo a cercare fino a che c'è uno spazio
		while(spaceIndex != -1)
		{
			spaceIndex = Text.indexOf( " ", index);
			String segment;
			if(spaceIndex!=-1) segment = Text.substring(index, spaceIndex + 1);
			else segment = Text.substring(index);
			int off=0, ind=0;
			while(off != -1)
			{
				// Each space-delimited segment keeps its trailing space. A '|' splits it into
				// words that keep the '|', while '[' is only looked for once no '|' remains.
				off = segment.indexOf("|", ind);
				if(off != -1)
				{
					String piece = segment.substring(ind, off+1);
					// A piece wider than the box is cut into chunks, each closed as soon as it
					// measures more than boxW-25.
					if(fonts!=null && fonts.stringWidth(piece)>boxW) {
						int len = piece.length();
						int offset = 0;
						for (int m = 1; m < len; m++){
							if (fonts.stringWidth(piece.substring(offset, m)) > (boxW-25)){
								words.addElement(piece.substring(offset, m));
								offset = m;
							}
							if (m == len - 1){
								words.addElement(piece.substring(offset));
							}
						}
					} else
					{
						words.addElement(piece);
					}
				}
				else
				{
					off = segment.indexOf("[", ind);
					if(off != -1)
						words.addElement(segment.substring(ind, off+1));
					else
					{
						String piece=  segment.substring(ind);
						if( fonts!=null &&  fonts.stringWidth( piece )>boxW) {
							int len = piece.length();
							int offset = 0;

							for( int m=1;m<len;m++ ){
								if( fonts.stringWidth( piece.substring( offset, m ) ) > ( boxW-25 ) ){
									words.addElement( piece.substring( offset,m ) );
									offset=m;
								}
								if( m==len-1 ){
									words.addElement( piece.substring( offset ) );
								}
							}
						}
						else
							words.addElement(piece);
					}
				}
				ind = off+1;
			}
			index = spaceIndex+1;
		}
		this.numWords = words.size();
		StringBuffer sb = new StringBuffer();
		int numWords = 0;
		// The wrap limit subtracts borderH here, and the test below adds borderH again. Unless the
		// box is shop or noscroll, room for the scroll bar is also reserved. For example, boxW 176
		// and borderH 5 give 176-5-8 = 163.
		int boundH = boxW - borderH;
		// se ho le barr...
		if( !sys_shop ) if( !sys_noscroll ) if( !sys_shop ) boundH -= (barW + 2);

		// 2 calcolo del numero parole per riga
		String cleanWord="";

		for(int i=0; i<words.size(); i++)
		{
			String word = (String)words.elementAt(i);
			cleanWord = clearString(word);
			// A row is flushed before the word that would overflow it is appended. With no JAFont
			// no width test runs, so only the markers break lines.
			if( fonts!=null && fonts.stringWidth( sb.toString() ) + fonts.stringWidth(cleanWord) + borderH >= boundH )
			{
				rows.addElement( sb.toString() );
				sb.setLength(0);
				numWords = 0;
			}
			sb.append( cleanWord );
			numWords++;
			// A word carrying '|' or '[' ends its row after it is appended. The markers themselves
			// are removed by clearString and never reach rows.
			if( word.indexOf("|", 0)!=-1 || word.indexOf("[")!=-1)
			{
				rows.addElement(sb.toString());
				sb.setLength( 0 );
				numWords = 0;
			}
		}
		if ( sb.length() > 0 )
		{
			rows.addElement( sb.toString() );
			sb.setLength( 0 );
			numWords = 0;
		}

		//4: Calcolo del numero di linee
		numLines = rows.size();
		//5 - pulisco il vettore di partenza per liberare gli elementi e tronco gli elementi nulli al vettore
		words.removeAllElements();
		words.trimToSize();

	}

	/**
	 * Funzione che gestisce il paint del messagebox.
	 * Gestisce viene disecnato il box con o senza freccette di scroll a seconda della quantità di linee da sviluppare,
	 * della tipologia del box e del suo stile a partite da quanto questo  dichiarato nella sua creazione
	 *
	 * @param g Graphic del dispositivo
	 */
	public boolean paint( Graphics g )
	{
		// Returns true only once hidden. While visible, paint always returns false.
		if( hide )return true;
		//calcolo del numero di linee max visualizzabili nel box
		if(fonts != null) maxlines = (boxH - (borderU + borderD))/fonts.getHeight();
		else maxlines = (boxH - (borderU + borderD))/font.getHeight();
		// se non è no box si mostra almeno una linea
		if( !sys_nobox )
		{
			// maxlines follows the current boxH each frame, so while a nobox box grows it can be
			// 0. Boxed styles always show at least one line.
			if( maxlines == 0 )
				maxlines++;
		}
		// se è centrato il box numero di linee massime è uguale al numero di linee del testo
		if( sys_center )
			maxlines = numLines;

		// Pages advance one line at a time, so curPage is the first visible row. For example, 10
		// lines with 4 visible give 7 pages, curPage 0 to 6.
		numpages = numLines + 1 -maxlines;
		if( numpages <= 0 ) numpages = 1;
		if( sys_center ) numpages = 1;
		// se le linee totali sono maggiori delle massime si limitano a maxlines
		int howlines = numLines;
		if( howlines>maxlines )
			howlines = maxlines;

		// When fewer lines than fit are shown, the drawn height shrinks to the text. A briefing
		// box also stores it as boxH, which reduces maxlines on the next frame.
		int cW = boxW;
		int cH = boxH;
		//colori per i diversi tipo di box
		int box_backcolor = 0xbb5500, box_shadowcolor = 0x552200, box_bordercolor = 0xe2b894, box_highlightcolor = 0xff7700;
		// se è un box normale si determinano dinamicamente le dimensioni
		if(fonts != null && howlines < maxlines)
			cH = ((howlines) * ( fonts.getHeight()) ) + borderD  + borderU;
		else if(fonts==null && howlines < maxlines)
			cH = ((howlines) * (font.getHeight()) ) + borderD  + borderU;
		// se è un briefing
		if( sys_briefing )
			boxH = cH;

		// disgniare in caso di nobox o come caso finale
		if( sys_nobox )
		{
			g.setColor(bgColor);
			g.fillRect(boxLeft, boxTop, boxW, boxH);
		}
		else if( !sys_nobox && !sys_shop && !sys_briefing )
		{
			// The decorated box adds one line of height, and also room for two arrows when the
			// text fills it.
			if( fonts != null )
				cH += ( fonts.getHeight() );
			else
				cH += ( font.getHeight() );
			if( howlines >= maxlines )
				cH += 2*arrH + 6;

			// chuadra ombramento
			g.setColor( 0xac4e00 );
			g.fillRoundRect( boxLeft + cW - 6, boxTop - 3, 9, 6, 4, 4);

			g.setColor( box_shadowcolor );
			g.fillRoundRect( boxLeft - 3, boxTop, cW + 6, cH + 3, 4, 4);
			g.drawLine( boxLeft + cW - 1, boxTop, boxLeft + cW + 2, boxTop );

			// chuadra border
			g.setColor( box_bordercolor );
			g.fillRoundRect( boxLeft - 3, boxTop - 3, cW + 3, cH + 3, 4, 4);
			g.drawLine( boxLeft + cW - 1, boxTop - 3, boxLeft + cW - 1, boxTop - 1 );

			// chuadra highlight
			g.setColor( box_highlightcolor );
			g.fillRect( boxLeft - 3, boxTop , 2, cH);

			// chuadra interno
			g.setColor( box_backcolor );
			g.fillRoundRect( boxLeft, boxTop, cW, cH, 2, 2);
		}
		// time per le freccette direzionali delle capacità di scroling del messagebox gestivo anche il lampaggio
		long curTime = System.currentTimeMillis();

		// Scroll arrows blink, visible for 1000 ms and hidden for 500 ms.
		if( drawArrow == false && curTime - arrowTime >= 500 )
		{
			drawArrow = true;
			arrowTime = curTime;
		}
		else if( drawArrow == true && curTime - arrowTime >= 1000 )
		{
			drawArrow = false;
			arrowTime = curTime;
		}

		//disgne le parole
		int fh = 0;
		if(fonts != null)
			fh = fonts.getHeight();
		else
			fh = font.getHeight();

		int startpage = curPage;
		int rowsize = rows.size();
		// posizioni di partenza per il disegno delle parole
		int startTextY = boxTop + borderU;
		// For noscroll, text that fills the box starts lower to leave room for the top arrow.
		if( sys_noscroll )
			if( howlines >= maxlines )
				startTextY += (3 + arrH);
		String text = null;
		//ciclo cri ogni riga del vettore rows
		for( int i=0; i < howlines; i++ ){
			if( startpage + i < rowsize ){
				text = (String)rows.elementAt( startpage + i );
				// Rows starting with these prefixes are always drawn with JAgamecanvas.smallFonts.
				if( text.startsWith( "www" ) || text.startsWith( "Mobilesu" ) ){
					JAgamecanvas.smallFonts.drawString( g, text, boxLeft + borderH, startTextY + fh*i );
				}
				else{
					if(fonts != null)
					{
						if( sys_center ){

							fonts.drawString( g, text, boxLeft + ( (boxW -  ( fonts.stringWidth( text )  )  )  / 2), startTextY + fh*i  );
						}
						else{
							//stampo il testo
							fonts.drawString( g, text, boxLeft + borderH, startTextY + fh*i );
						}
					}
					else
					{
						g.setFont(font);
						g.setColor( 0xffffff );
						// Without a JAFont, underscores are drawn as spaces.
						text = text.replace('_', ' ');
						if( sys_center ){
							g.drawString( text, boxLeft + ( (boxW -  ( font.stringWidth( text )  )  )  / 2), startTextY + fh*i, 0 );
						}
						else{
							//stampo il testo
							g.drawString( text, boxLeft + borderH, startTextY + fh*i, 0);
						}
					}
				}
			}
		}
		// casistica dello scrolling
		if( !( numpages <= 1 || sys_noscroll ) )
		{
			// misure del box dello scroll
			int barX = boxLeft + boxW -barW -2 ;
			int barY = boxTop + borderU + barW;

			int barH = boxH - borderU - borderD - (barW<<1);

			int bg = 0x000000,fg = 0xffffff;

			g.setColor( 0 );
			g.drawRect( barX, barY, barW, barH );
			g.setColor( 0x99 );
			g.fillRect( barX + 1, barY + 1, barW, barH );

			// The thumb and arrows are drawn only after any open or close animation has reached
			// the target height.
			if( boxH == targetH )
			{
				// The thumb size is kept in fixed point with 10 fractional bits so it does not
				// round to zero early. For example, barH 60 and 7 pages give dim = (58<<10)/7 =
				// 8484, so page 3 puts the thumb 24 px down and makes it 9 px tall.
				int dim = ((barH-2)<<10) / numpages;

				g.setColor( 0x656565 );
				g.drawRect( barX + 1, barY + ((curPage * dim) >> 10) + 1, barW -1, ((dim) >> 10) + 1 );
				g.setColor( 0xffffff );
				g.fillRect( barX + 1, barY + ((curPage * dim) >> 10)+1, barW-1, ((dim) >> 10) + 1 );

				g.setColor( bg );
				g.drawRect( barX, barY + barH -1, barW, barW );
				g.drawRect( barX, barY - barW -1, barW, barW );
				g.setColor( 0x004499 );
				g.drawRect( barX, barY + barH -1, barW -1, barW -1 );
				g.drawRect( barX, barY - barW -1, barW -1, barW -1 );
				g.setColor( 0x99 );
				g.fillRect( barX + 1, barY + barH, barW -1, barW -1 );
				g.fillRect( barX + 1, barY - barW, barW -1, barW -1 );
				if(drawArrow && curPage < this.numpages -1 ) g.setColor(fg);
				else g.setColor(bg);
				//disegna arrow
				g.drawLine( barX + 1, barY + barH    , barX + barW - 1, barY + barH );
				g.drawLine( barX + 2, barY + barH + 1, barX + barW - 2, barY + barH + 1 );
				g.drawLine( barX + 2, barY + barH + 2, barX + barW - 2, barY + barH + 2 );
				g.drawLine( barX + 3, barY + barH + 3, barX + 3, barY + barH + 3 );
				if(drawArrow && curPage >0 ) g.setColor(fg); // set colore a seconda della pagina corrente
				else g.setColor(bg);
				//disegna arrow
				g.drawLine( barX + 1, barY - 2, barX + barW - 1 , barY - 2 );
				g.drawLine( barX + 2, barY - 3, barX + barW - 2, barY - 3 );
				g.drawLine( barX + 2, barY - 4, barX + barW - 2, barY - 4 );
				g.drawLine( barX +3 , barY - 5, barX +3 , barY - 5 );
			}


		}
		// casistica dell'obligate scrool in particular disegno delle freccem ed aggiuganta scritta scrolling
		if( sys_noscroll )
		{
			// For noscroll boxes, the separator line is drawn, and string 29 of Utils is shown
			// centred on the last page while the arrows are visible.
			if( !sys_briefing )
			{
				//disegna linea
				int X, Y;
				X = boxLeft + 3;
				Y = boxTop + cH - fh - 4;
				g.setColor( 0x2f1500 );
				g.drawLine( X, Y, X + cW -  6, Y );

				// disegna doppia linea
				g.setColor( 0xe3b895 );
				g.drawLine( X + 1, Y + 2, X + cW - 8, Y + 2 );
				// scrivi il testo
				if( drawArrow && curPage >= numpages -1 )
				{
					if( fonts != null )
						fonts.drawString( g, Utils.getStringFromVect( 29 ),
								boxLeft + ( (cW -  ( fonts.stringWidth( Utils.getStringFromVect( 29 ) )  )  )  / 2),
								boxTop + cH - fonts.getHeight() - 2 );
					else
					{
						g.setFont( font );
						g.setColor(0xffffff);
						g.drawString( Utils.getStringFromVect( 29 ),
								boxLeft + ( (cW -  ( font.stringWidth( Utils.getStringFromVect( 29 ) )  )  )  / 2),
								boxTop + cH - font.getHeight() - 2, 0 );
					}
				}

				// disegna la freccia di scroll in alto
				// definisco gli elementi della freccia
				g.setColor( 0xFFFFFF );
				//x
				int aX = boxLeft + (( cW - arrW + 2 )>>1);
				//y
				int aY = boxTop + 3;

				// The up arrow shows only after the first page, and the down arrow only before the
				// last.
				if( curPage > 0 && drawArrow )
					g.fillTriangle( aX, aY + arrH + 1, aX + arrW + 2, aY + arrH + 1, aX + ( (arrW+2) >> 1 ), aY );

					// definisco gli elementi della freccia in basso
					//x
					aX = boxLeft + ( (cW - arrW) >> 1 );
					//y
					aY = aY + arrH + borderU + (((howlines))*fh) + borderD ;
					// se pagina >1 e pagina corrente minore numero di pagine disegno freccia giu
					if( (curPage < numpages -1) && (numpages > 1) && drawArrow ) g.fillTriangle( aX, aY, aX + arrW, aY, aX + (arrW >> 1), aY + arrH );

					}

					}
					// salvati something especiale x lo style
					if( sys_nobox )
					{
						// closing nobox box
					if (closing)
					{
						if (boxH > 0)
						{
							// Closing a nobox box halves its height plus one every frame, keeping
							// it vertically centred on its target. A height of 40 goes 19, 9, 4,
							// 1, 0, and then the box slides right until boxLeft reaches boxW and
							// is hidden.
							boxH -= (boxH / 2 + 1);	//accelleration

							if (boxH <= 0)
							 boxH = 0;

							boxTop = targetTop + ( ( targetH - boxH ) / 2 );
						}
						else if( boxLeft < ( boxW + 20 ) )
						{
							boxLeft += (boxW-boxLeft) / 2 + 1;

							if (boxLeft >= boxW )
								hide = true;
						}
					}
					else
					{
						// openenning no box (come fast way)
					if (boxLeft < targetLeft)
					{
						// orizontal window push
						boxLeft += (targetLeft - boxLeft) / 2 + 1;
						// Each opening frame covers half the remaining distance plus one, and the
						// clamp stops any overshoot. The box slides in fully before it starts to
						// grow vertically.
						if (boxLeft >= targetLeft)
							boxLeft = targetLeft;
					}
					else if (boxH < targetH)
					{
						// vertical window push
						// window height max
						boxH += (targetH - boxH) / 2 + 1;
						if (boxH >= targetH)
							boxH = targetH;

						boxTop = targetTop + ( ( targetH - boxH ) / 2 );
					}
					}
					}
					// chiusura immediata
					else
					{
						if (closing)
						{
							hide = true;
						}
					}

					// A boxed style hides on the first paint after Close, without animation.
					return false;
					}

	/**
	 *
	 * Funzione che gestisce i comandi passati attraverso la tastiera.
	 * Gestisce pagine in avanti indietro e la chiusura tramite delle care command in e perciò volte
	 * @param keyStates comando da tastiera in onput
	 */
	public void userinput(int keyStates)
	{
		// se il tempo è maggiore di zero allora ignoro l'input
		if( timer>0 )
			return;
		// se clicco sul fire e lo style è no scrool alloravo chiudo se sono in uhltima pagina
		if( (keyStates & 0x100) != 0 )
		{
			// Fire always clears the key buffer, but it closes only a noscroll box on its last
			// page. Other styles must be closed through Close.
			if(sys_noscroll){
				if( curPage>=numpages-1 )
				{
					Close();		// chiudo il messagebox
				}
			}
			// per qualsiasi caso resetto il buff
			JAgamecanvas.resetKeybuff();
		}
		//se cliocco sul perno sx si va indietro di pagina
		if( (keyStates & 0x02) != 0 )
			prevPage();
			// se cliocco sul perno dx si va avanti di pagina
		else if( (keyStates & 0x40) != 0 )
			nextPage();
			}

	// di chiara il messagebox chiuso
	public void Close()
	{
		// set closing ok
	closing = true;
	}


}
