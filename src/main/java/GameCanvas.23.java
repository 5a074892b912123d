import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable
{
	// bit de recurso de musica (em loop)
	private static final int MFLAGS_ON_LOAD = 0x80000000;

	/**
	 * Builds a player only for audio resources (bit 0x1000). Flags of -1 or null data build
	 * nothing. Any failure is swallowed, which leaves the target field unchanged.
	 */
	private static void createPlayer (final int flags, final byte[] data)
	{
		// se houver dados, tente criar o reprodutor
		if ( flags != -1 && data != null )
		{
			try
			{
				// o bit 0x1000 indica um recurso de audio
				final int inputType = flags & 0xFFFF00;
				// Only the bits 0x000100..0xFFFF00 are kept, so the music bit 0x80000000 never
				// affects the type test or the MIME choice below.
				if ( (inputType & 0x1000) == 0 )
					return;

				// gravar dados em inputstream
				final ByteArrayInputStream bais = new ByteArrayInputStream(data);

				// obter MIME type a partir do tipo do recurso
				String type = null;
				// Any other audio subtype leaves type null, and Manager then has to work out the
				// content type by itself.
				switch ( inputType )
				{
				case 0x1100: type = "audio/midi"; break;
				case 0x1200: type = "audio/x-wav"; break;
				case 0x1300: type = "audio/amr"; break;
				case 0x1400: type = "audio/x-smaf"; break;
				}

				// criar reprodutor
				final Player p = Manager.createPlayer(bais, type);

				// realize and prefetch each have their own catch, so a player that fails either
				// step is still stored and may be started later.
				try
				{
					p.realize();
				}
				catch (final Exception e)
				{
				}

				try
				{
					p.prefetch();
				}
				catch (final Exception e)
				{
				}

				// guardar como musica ou como efeito sonoro
				if ((flags & MFLAGS_ON_LOAD) == 0)
					musicPlayer2 = p;
				else
					musicPlayer = p;
			}
			catch (final Exception e)
			{
			}
		}
	}

	/**
	 * Plays entry index of keyCodes, obeying the two switches: music-flagged entries (0x80000000)
	 * need isTileWater; other entries with 0x40000000 set need isTileSolid; the rest need either
	 * switch.
	 */
	private static void playSoundEffect(int index)
	{
		if (index >= keyCodes.length || index < 0)
		{
			return;
		}

		// esta musica ja esta tocando?
		if (index == playingMusicIndex)
		{
			// Only a looping music index is ever recorded, so asking again for the music already
			// playing does not restart it.
			return;
		}

		final int combo = keyCodes[index];

		// recurso de musica?
		if ((combo & 0x80000000) == 0)
		{
			// recurso tocavel tanto com som quanto com musica
			if ((combo & 0x40000000) == 0)
			{
				if (!isTileSolid && !isTileWater)
				{
					return;
				}
			}

			// apenas com som ligado
			else if (!isTileSolid)
			{
				return;
			}
		}

		// musica desligada?
		else if (!isTileWater)
		{
			return;
		}
		final int id = index;
		// chave existe?
		if (id >= keyCodes.length || id < 0)
		{
			return;
		}

		final int resourceIndex = keyCodes[id];
		if (resourceIndex == -1)
			return;

		try
		{
			// parar qualquer reproducao
			stopSounds();

			// carregar novo audio
			final byte[] soundData = loadSample(resourceIndex);
			if (soundData == null)
				return;

			createPlayer( resourceIndex, soundData );

			if ((resourceIndex & 0x1000) != 0)
			{
				// If createPlayer stored nothing, p is null here and the outer catch ends the call
				// without playing.
				Player p;

				if ((resourceIndex & MFLAGS_ON_LOAD) != 0)
				{
					p = musicPlayer;
					// A loop count of -1 makes the music repeat until stopped.
					p.setLoopCount(-1);
					playingMusicIndex = id;
				}
				else
				{
					p = musicPlayer2;
				}

				// reiniciar e tocar
				p.setMediaTime(0);
				p.start();
			}
		}
		catch (final Exception e)
		{

		}
	}

	private static void stopSounds()
	{
		stopPlayer(true);
		stopPlayer(false);
	}

	/**
	 * Takes the player out of its field before shutting it down. Each shutdown step has its own
	 * catch, so a failing stop still lets deallocate and close run.
	 */
	private static void stopPlayer( final boolean musicPlayer )
	{
		Player p;

		if (musicPlayer)
		{
			p = GameCanvas.musicPlayer;

			GameCanvas.musicPlayer = null;
			// Clearing the index lets the same music be started again later.
			playingMusicIndex = -1;
		}
		// canal de efeitos sonoros
		else
		{
			p = musicPlayer2;

			musicPlayer2 = null;
		}

		if (p != null)
		{
			try
			{
				p.stop();
			}
			catch (final Exception e)
			{
			}

			try
			{
				p.deallocate();
			}
			catch (final Exception e)
			{
			}

			try
			{
				// fechando o reprodutor finalmente
				p.close();
			}
			catch (final Exception e)
			{
			}
		}
	}

	/**
	 * The first call that switches something on loads the preloaded effects exactly once
	 * (isTileLocked guards it). After that, m09Condition picks music (true) or sound (false).
	 */
	private static void updateSoundState(final boolean m09Condition, final boolean isOn)
	{
		// carregar os efeitos sonoros na primeira ativacao
		if (!isTileLocked && isOn)
		{
			sfxData = new byte[ 44 ][];

			// isPanelOpen is forced false while overlay 2 is shown during loading, then put back.
			final boolean wasman = isPanelOpen;
			isPanelOpen = false;
			setOverlay(2);

			openResource("/sfx.bin");

			for (int i = 0; i < 44; i++)
			{
				// apenas os indices 34 a 39 sao pre-carregados
				if (((1L << i) & 0xFC00000000L) == 0L)
					continue;

				final int resourceIndex = keyCodes[ i ];
				if (resourceIndex == -1)
					continue;

				final byte[] sfx = loadSample( resourceIndex );
				// Empty or missing samples leave their slot null.
				if (sfx != null && sfx.length != 0)
					sfxData[ i ] = sfx;
			}
			closeResource();

			setOverlay(-1);
			isPanelOpen = wasman;

			isTileLocked = true;
		}

		// definindo musica
		if (m09Condition)
		{
			isTileWater = isOn;

			// Turning music on switches sound off, so the two are never on together from this
			// branch.
			if (isTileSolid && isOn)
			{
				setFlag(2, false, false);
				isTileSolid = false;
			}
		}
		// definindo som
		else
		{
			isTileSolid = isOn;

			if (isTileWater && isOn)
			{
				setFlag(3, false, false);
				isTileWater = false;
			}

			isTileWater = false;
		}
	}

	/**
	 * Layout: 16-bit little-endian text count, then 16-bit max text length, then a byte with the
	 * range count. Each range is start byte, length byte and 16-bit base. Two bytes are skipped,
	 * then a 16-bit map count of 2-byte entries, then the texts, each ending in 0xFF.
	 */
	private static void loadText(final InputStream loader)
	{
		try
		{
			// pegar os contadores
			final int txtCount = (loader.read() & 0xFF) | ((loader.read() & 0xFF) << 8);
			textStrings = new char[ txtCount ][];
			final int txtBuffer = (loader.read() & 0xFF) | ((loader.read() & 0xFF) << 8);

			// pegar faixas de caracteres: inicio, tamanho, base
			final int raCount = loader.read() * 3;
			final int[] ranges = new int[ raCount ];
			for (int i = 0; i < raCount; i += 3)
			{
				ranges[i + 0] = loader.read() & 0xFF;
				ranges[i + 1] = loader.read() & 0xFF;
				ranges[i + 2] = (loader.read() & 0xFF) | ((loader.read() & 0xFF) << 8);
			}
			loader.read();
			loader.read();

			// pular mapeamento
			final int maCount = ((loader.read() & 0xFF) | ((loader.read() & 0xFF) << 8)) << 1;
			for (int i = 0; i < maCount; i++)
			{
				loader.read();
			}

			final char[] buffer = new char[ txtBuffer ];

			// cada texto termina com 0xFF
			for (int i = 0; i < textStrings.length; i++)
			{
				int pos = 0;
				int ch;
				// At end of stream read() gives -1, which masks to 0xFF, so truncated data yields
				// empty strings instead of looping.
				while ((ch = loader.read() & 0xFF) != 0xFF)
				{
					int r3;
					for (r3 = 0; r3 < ranges.length; r3 += 3)
					{
						// A byte in [start, start+length) becomes base + (byte - start). For
						// example, range 0xE0/16/0x0400 turns 0xE5 into 0x0405. A byte outside
						// every range, or a text longer than txtBuffer, throws, and the catch
						// leaves the remaining entries null.
						if (ch >= ranges[r3 + 0] && ch < ranges[r3 + 0] + ranges[r3 + 1])
							break;
					}
					buffer[ pos++ ] = (char) ((ch - ranges[r3 + 0]) + ranges[r3 + 2]);
				}

				textStrings[i] = new char[ pos ];
				System.arraycopy(buffer, 0, textStrings[i], 0, pos);
			}

			loader.close();
		}
		catch (final Exception e)
		{
		}
	}

	/**
	 * -2 takes and clears the log buffer. -3 and -4 read the manifest keys in appPropertyKeys.
	 * Anything else out of range gives an empty array.
	 */
	private static char[] getText(final int index)
	{
		// conteudo do buffer de texto
		if (index == -2)
		{
			final char[] ret = new char[ logBuffer.length() ];

			logBuffer.getChars( 0, ret.length, ret, 0 );
			logBuffer.setLength(0);
			return ret;
		}

		// algumas properties Manifesto
		else if (index <= -3)
			return getAppProperty2(appPropertyKeys[-3 - index]);

		// padrao?
		return index >= 0 && index < textStrings.length ? textStrings[index] : new char[0];
	}

	private static void clearText()
	{
		logBuffer.setLength(0);
	}

	private static void appendText(final int text, final boolean usePrefix)
	{
		if (usePrefix)
			logBuffer.append(' ');
		logBuffer.append(getText(text));
	}

	private static void appendChars(final char[] str, final boolean usePrefix)
	{
		logBuffer.append( str );
	}

	private static void appendInt(final int num, final boolean usePrefix)
	{
		if (usePrefix)
			logBuffer.append(' ');
		logBuffer.append(num);
	}

	private static void substituteText(final int markerType, final int text)
	{
		final char[] strToTag = getText(text);

		replacePlaceholder(markerType, strToTag);
	}

	/**
	 * Pads to minSize with leading zeros, e.g. 7 with minSize 3 gives "007".
	 */
	private static void substituteNumber(final int markerType, final int num, final int minSize)
	{
		// converter num para str
		String str = String.valueOf( num );

		// completar com zeros a esquerda
		while (str.length() < minSize)
			str = new StringBuffer().append( '0' ).append( str ).toString();

		replacePlaceholder( markerType, str.toCharArray() );
	}

	/**
	 * Markers are searched in a snapshot, and readPos adds up the length change so far. For
	 * example, with "a:1:b:1:" and "hello" the second marker, found at 5, is edited at 7. Inserted
	 * text is never scanned again.
	 */
	private static void replacePlaceholder(final int markerType, final char[] strToTag)
	{
		final String parser = logBuffer.toString();
		final String tag = new StringBuffer()
				.append(":")
				.append(markerType)
				.append(":")
				.toString();
		int readPos = 0;

		// substituir todas as ocorrencias do marcador ":n:"
		int lastIndex = -1;

		while (true)
		{
			final int markerAt = parser.indexOf( tag, lastIndex+1 );
			if ( markerAt < 0 )
				break;

			// posicao no buffer, ja deslocada pelas substituicoes anteriores
			final int pos = markerAt + readPos;

			logBuffer.delete( pos, pos + tag.length() );
			logBuffer.insert( pos, strToTag );

			lastIndex = markerAt;

			readPos += strToTag.length-tag.length();
		}
	}

	// atributos de manifesto

	private static char[] getAppProperty2( final String appProperty )
	{
		final String str = ((MIDlet)midlet).getAppProperty(appProperty);

		return str != null ? str.toCharArray() : new char[0];
	}

	/**
	 * Only left and top edges are clamped; the size shrinks by the part cut off, e.g. x=-5, w=20
	 * gives x=0, w=15. Negative sizes become 0.
	 */
	private static void setClipRect(final Graphics g, int x, int y, int w, int h)
	{
		// esquerda
		if( x < 0 )
		{
			w += x;
			x = 0;
		}

		// topo
		if ( y < 0 )
		{
			h += y;
			y = 0;
		}

		if (w < 0)
			w = 0;
		if (h < 0)
			h = 0;

		g.setClip(x, y, w, h);
	}

	private static void setClipAndSave(final Graphics g, final int x, final int y, final int width, final int height)
	{
		clipX2 = x;
		clipY2 = y;
		clipW2 = width;
		clipH = height;

		setClipRect(g, x, y, width, height);
	}

	/**
	 * Intersects with the saved clip from setClipAndSave, not with g's current clip, and does not
	 * update the saved clip. Consecutive calls therefore replace each other instead of narrowing.
	 */
	private static void intersectClip(final Graphics g, final int x, final int y, final int width, final int height)
	{
		final int left = clipX2 > x ? clipX2 : x;
		final int top = clipY2 > y ? clipY2 : y;
		final int currRight = clipX2 + clipW2;
		final int currBottom = clipY2 + clipH;
		final int right = currRight < (x + width) ? currRight : (x + width);
		final int bottom = currBottom < (y + height) ? currBottom : (y + height);
		setClipRect(g, left, top, right - left, bottom - top);
	}

	/**
	 * Ten slots. Returns -1 when all are taken. Columns 0..3 hold g's clip and 4..7 the saved
	 * clip.
	 */
	private static int pushClip(final Graphics g)
	{
		int index = -1;

		// procurar uma posicao livre na pilha
		for (int i = 0; i < 10; i++)
		{
			if (!clipInUse[i])
			{
				clipInUse[i] = true;
				index = i;
				break;
			}
		}

		if (index >= 0)
		{
			clipStack[index][0] = g.getClipX();
			clipStack[index][1] = g.getClipY();
			clipStack[index][2] = g.getClipWidth();
			clipStack[index][3] = g.getClipHeight();
			clipStack[index][4] = clipX2;
			clipStack[index][5] = clipY2;
			clipStack[index][6] = clipW2;
			clipStack[index][7] = clipH;
		}

		return index;
	}

	/**
	 * index must be a slot returned by pushClip. The saved clip is restored first because
	 * setClipAndSave also sets g's clip, which the next line then overwrites.
	 */
	private static void popClip(final Graphics g, final int index)
	{
		setClipAndSave(g, clipStack[index][4], clipStack[index][5], clipStack[index][6], clipStack[index][7]);
		setClipRect(g, clipStack[index][0], clipStack[index][1], clipStack[index][2], clipStack[index][3]);
		clipInUse[index] = false;
	}

	/**
	 * segHeight must be positive or the loop never ends. Each band takes the blend at its start,
	 * e.g. height 10, segHeight 4 gives bands 4,4,2 at 0%, 40% and 80%.
	 */
	private static void fillGradientBar(final Graphics g, int x, int y, int width, int height, final int startColor, final int endColor, int segHeight, final boolean horizontal)
	{
		int progress = 0;
		int finalSize = height;
		int dx = 0;
		int dy = segHeight;
		int w = width;
		int h = segHeight;

		// faixas verticais
		if (!horizontal)
		{
			w = segHeight;
			h = height;
			finalSize = width;

			dx = segHeight;
			dy = 0;
		}

		while (progress < finalSize)
		{
			// ultima faixa menor
			if (progress + segHeight > finalSize)
			{
				segHeight = finalSize - progress;
				if (horizontal)
					h = segHeight;
				else
					w = segHeight;
			}

			g.setColor(blendColor(startColor, endColor, (progress * 100) / finalSize));
			g.fillRect(x, y, w, h);

			// proxima faixa
			x += dx;
			y += dy;
			progress += segHeight;
		}
	}

	private static void drawJaggedLine(final Graphics g, int x1, int y1, int x2, int y2, final int startColor, final int endColor, int segHeight, final boolean draw2)
	{
		// y passa a ser sempre o eixo mais longo
		final boolean swapXY = abs(y2 - y1) > abs(x2 - x1);

		// Swapping makes y the longer axis; swapXY records whether drawing must swap back.
		if (!swapXY)
		{
			int tmp = x1;
			x1 = y1;
			y1 = tmp;
			tmp = x2;
			x2 = y2;
			y2 = tmp;
		}

		if (y2 == y1)
			return;
		final int dir = y2 > y1 ? 1 : -1;

		int ySplit = y1 + ((y2 - y1) >> 2);
		final int startX = x1;
		int tx1 = x1;
		final int startY = y1;

		// inclinacao em ponto fixo de 10 bits
		final int stepX1024 = ((x2 - x1) << 10) / (y2 - y1);

		int remaining;
		int ny;
		// Stops within 1 pixel of the end, or within 9 when draw2 is set. Branches are drawn with
		// draw2 false and half the remaining length, so recursion ends.
		for (; (remaining = y2 - y1) * dir > 1 && (!draw2 || remaining * dir > 9); y1 = ny)
		{
			// apos o primeiro quarto, ramificar aleatoriamente a cada segHeight
			if ((y1 * dir) > (ySplit * dir))
			{
				final int chance = nextRandom(3) - 1;
				if (chance != 0)
				{
					final int newY2 = y1 + (remaining >> 1);
					final int newX2 = tx1 + (remaining >> 2) * chance + ((stepX1024 * remaining) >> 11);

					if (swapXY)
						drawJaggedLine(g, tx1, y1, newX2, newY2, blendColor(startColor, endColor, 50), endColor, segHeight, false);
					else
						drawJaggedLine(g, y1, tx1, newY2, newX2, blendColor(startColor, endColor, 50), endColor, segHeight, false);
				}
				ySplit += segHeight * dir;
			}

			// desvio aleatorio, mantido perto da reta original
			final int margin = nextRandom(6) + 3;
			final int half = margin >> 1;
			x1 += nextRandom(margin | 1) - half;
			// Keeps the drift from startX under half of what remains, so the path converges on the
			// end point.
			final int limit = ((y2 - y1) * dir - margin) >> 1;
			if (x1 - startX > limit)
				x1 -= half;
			else if (startX - x1 > limit)
				x1 += half;

			// calcular proxima esquina
			ny = y1 + margin * dir;
			final int nx = x1 + ((stepX1024 * (ny - startY)) >> 10);

			g.setColor(startColor);

			if (swapXY)
			{
				g.drawLine(tx1, y1, nx, ny);
				if (draw2)
					g.drawLine(tx1 - 1, y1, nx - 1, ny);
			}
			else
			{
				g.drawLine(y1, tx1, ny, nx);
				if (draw2)
					g.drawLine(y1, tx1 - 1, ny, nx - 1);
			}

			tx1 = nx;
		}

		// ligar o ultimo ponto ao destino
		if (draw2)
		{
			if (swapXY)
			{
				g.drawLine(tx1, y1, x2, y2);
				g.drawLine(tx1 - 1, y1, x2 - 1, y2);
				return;
			}
			g.drawLine(y1, tx1, y2, x2);
			g.drawLine(y1, tx1 - 1, y2, x2 - 1);
		}
	}

	private static boolean rectsIntersect(final int x1, final int y1, final int w1, final int h1, final int x2, final int y2, final int w2, final int h2)
	{
		final int right1 = x1 + w1 - 1;
		final int right2 = x2 + w2 - 1;
		final int bottom1 = y1 + h1 - 1;
		final int bottom2 = y2 + h2 - 1;

		return !(right1 < x2 || x1 > right2 || bottom1 < y2 || y1 > bottom2);
	}

	private static int abs(final int val)
	{
		return val >= 0 ? val:-val;
	}

	private static int max(final int a, final int b)
	{
		return a >= b ? a:b;
	}

	private static int min(final int a, final int b)
	{
		return a <= b ? a:b;
	}

	/**
	 * pos is a percentage and truncates, e.g. lerp(10, 30, 25) = 15.
	 */
	private static int lerp(final int a, final int b, final int pos)
	{
		// pos em percentagem
		return a + ((b - a) * pos / 100);
	}

	private static void setRandomSeed(final int type, final long seed)
	{
		randoms[ 1 ].setSeed( seed );
	}

	/**
	 * E.g. nextInt 0x80000000 with limit 6 gives 3.
	 */
	private static int nextRandom(final int limit)
	{
		// valor em [0, limit) usando os 32 bits como fracao
		return (int) (((randoms[clipped].nextInt() & 0xFFFFFFFFL) * limit) >> 32);
	}

	/**
	 * Returns the integer square root, not a power of two: 10 gives 3, 4 gives 2. Values of 1 or
	 * less give 1.
	 */
	private static int nextPowerOfTwo(final int val)
	{
		if (val <= 1)
			return 1;

		// estimativa inicial: metade do numero de bits
		int bits = 1;
		int x = val - 1;

		if (x > 0xFFFF)
		{
			bits += 8;
			x >>= 16;
		}
		if (x > 0xFF)
		{
			bits += 4;
			x >>= 8;
		}
		if (x > 0x0F)
		{
			bits += 2;
			x >>= 4;
		}
		if (x > 0x03)
		{
			++bits;
		}

		// refinar pelo metodo de Newton (raiz quadrada inteira)
		int result = 1 << bits;
		int next = (result + (val >> bits)) >> 1;

		while (next < result)
		{
			result = next;
			next = (next + val / result) >> 1;
		}

		return result;
	}

	private static int sine(int angle)
	{
		// normalizar para 0..359
		while (angle < 0)
			angle += 360;
		while (angle >= 360)
			angle -= 360;

		// tabela cobre apenas o primeiro quadrante
		if (angle < 90)
			return sineAngles[angle];
		// Mirroring means 90 maps to index 89, so the table needs exactly 90 entries.
		if (angle < 180)
			return  sineAngles[(180 - 1) - angle];
		if (angle < 270)
			return -sineAngles[angle - 180];

		return -sineAngles[(360 - 1) - angle];
	}

	private static void collectGarbage()
	{
		for (int i = 0; i < 4; i += 1)
			System.gc();
	}

	/**
	 * Truncates or zero-pads to size, e.g. length 3 to size 5 adds two zeros.
	 */
	private static short[] copyShortArray(final short[] source, final int size)
	{
		short[] result = null;

		final int len = source.length;

		result = new short[ size ];
		System.arraycopy( source, 0, result, 0, min( len, size ) );

		return result;
	}

	/**
	 * 3 gives 7. Values of 32 or more give -1, and 0 or less gives 0.
	 */
	private static int allOnesMask(final int numBits)
	{
		int mask = 0;

		for (int i = 0; i < numBits; i++)
		{
			mask = (mask << 1) + 1;
		}

		return mask;
	}

	/**
	 * Advance comes from bits 8..15 of glyphAdvance, plus the signed low byte of advanceWidths as
	 * spacing. Glyphs of 5 and 6 with spacing 1 give 12. Characters not in the charset, other than
	 * space, add nothing.
	 */
	private static int measureText(final int fontIndex, final char[] str, final int offset, final int len)
	{
		int w = 0;
		final String charset = fontChars[fontIndex];

		final int[] charsetOffsets = glyphAdvance[fontIndex];
		final int monoSpace = advanceWidths[fontIndex] >>> 8;
		final int space = (byte)advanceWidths[fontIndex];

		// fontes de largura variavel guardam dois caracteres por glifo
		final int f = !fontFixedWidth[fontIndex] ? 1 : 0;

		for (int end = offset + len - 1, j = end; j >= offset; j--)
		{
			final char ch = str[j];

			final int id = charset.indexOf( ch ) >> f;
			if (id >= 0)
			{
				w += ((charsetOffsets[id] >>> 8) & 0xFF) + space;
			}
			else if (ch == ' ')
			{
				w += monoSpace + space;
			}
		}

		// sem espacamento apos o ultimo caractere
		return w - space;
	}

	private static int charWidth(final int fontIndex, final char ch, final boolean isKerning)
	{
		int w = 0;
		final String charset = fontChars[fontIndex];

		final int[] charsetOffsets = glyphAdvance[fontIndex];
		final int monoSpace = advanceWidths[fontIndex] >>> 8;
		// The low byte is cast to byte, so the spacing can be negative.
		final int space = (byte) (isKerning ? (advanceWidths[fontIndex] & 0xFF) : 0);

		final int f =!fontFixedWidth[fontIndex] ? 1 : 0;

		final int id = charset.indexOf( ch ) >> f;

		if (id >= 0)
		{
			w += ((charsetOffsets[id] >>> 8) & 0xFF) + space;
		}
		else if (ch == ' ')
		{
			w += monoSpace + space;
		}

		return w;
	}

	/**
	 * fontAscent packs two bytes; 0x0C02 gives span 10 and offset 2.
	 */
	private static int glyphSpan(final int fontIndex)
	{
		final int packedAscent = fontAscent[fontIndex];
		return  (packedAscent >>> 8) - (packedAscent & 0xFF);
	}

	private static int glyphOffset(final int fontIndex)
	{
		final int packedAscent = fontAscent[fontIndex];
		return (packedAscent & 0xFF);
	}

	/**
	 * Both glyph tables pack x, y, width and height in bytes from high to low. glyphOffsets is the
	 * glyph's place in the font image; glyphAdvance is its place and size in the cell.
	 */
	private static void drawText(final int fontIndex, final char str[], final int offset, final int length, int x, int y)
	{
		if (length <= 0)
			return;

		final Graphics g = screenGraphics;

		final String charset = fontChars[fontIndex];

		final int[] charsetOffsets = glyphOffsets[fontIndex];
		final int[] charsetAdvance = glyphAdvance[fontIndex];
		final int monoSpace = advanceWidths[fontIndex] >>> 8;
		final int space = (byte)advanceWidths[fontIndex];
		final Image fontImg = fontImages[fontIndex];

		final boolean isMonoSpace = fontFixedWidth[fontIndex];
		final int textColor = fontColors[fontIndex];
		final boolean hasKerning = fontHasKerning[fontIndex];
		int[][] kerningInfo = null;
		int kern = 0;

		final int end = offset + length;

		final int f = (isMonoSpace ? 0 : 1);

		// salvar recorte atual
		final int index = pushClip(g);

		// glifos com retangulos de fundo na cor da fonte
		if (hasKerning)
		{
			kerningInfo = glyphKerning[fontIndex];
			screenGraphics.setColor(textColor);
		}

		for (int j = offset; j < end; j++)
		{
			final char ch = str[j];

			final int id = charset.indexOf( ch ) >> f;
			if (id >= 0)
			{
				final int ofsChar = charsetOffsets[id];
				int advChar = charsetAdvance[id];

				// deslocamento do glifo na celula
				final int ofsX = advChar >>> 24;
				final int ofsY = (advChar >>> 16) & 0xFF;

				// posicao da imagem da fonte para que o glifo caia no lugar
				final int rendX = (x - (ofsChar >>> 24)) + ofsX;
				final int rendY = (y - ((ofsChar >>> 16) & 0xFF)) + ofsY;

				// tamanho do glifo na imagem
				final int iw = (ofsChar >>> 8) & 0xFF;
				final int ih = ofsChar & 0xFF;

				// tamanho da celula
				final int cw = (advChar >>> 8) & 0xFF;
				final int ch2 = advChar & 0xFF;

				final int bx = x + ofsX;
				final int by = y + ofsY;

				intersectClip(g, x, y, cw, ch2);

				// magenta significa sem fundo
				if (hasKerning && textColor != 0xFF00FF)
				{
					final int rects[] = kerningInfo[id];

					for (kern = rects.length-1; kern >= 0; kern -= 1)
					{
						final int rxy = rects[kern];
						g.fillRect(x + (rxy >>> 24), y + ((rxy >>> 16) & 0xFF), (rxy >>> 8) & 0xFF, rxy & 0xFF);
					}
				}

				if (iw > 0 && ih > 0)
				{
					intersectClip(g, bx, by, iw, ih);
					// Anchor 0 is treated as TOP|LEFT.
					g.drawImage(fontImg, rendX, rendY, 0);
				}

				// proximo caractere
				x += cw + space;
			}
			else if (ch == ' ')
			{
				x += monoSpace + space;
			}
		}

		// restaurar recorte
		popClip(g, index);
	}

	private static void setFontColor(final int fontIndex, final int rgb)
	{
		fontColors[fontIndex] = rgb;
	}
	
	private static int measureString(final int fontIndex, final String str)
	{
		final char[] buffer = str.toCharArray();
		return measureText( 1, buffer, 0, buffer.length );
	}

	private static int activeCount;
	private static int frameCount;
	private static short[] tileData;
	private static short[] tileFlags;
	private static short[] actorIndex;
	private static int light;
	private static int lightR;
	private static int lightG;
	private static int lightB;
	private static int[] colorPalette2 =
		{
			5662910, 16720978, 1054222, 12469762
		};
	private static int[] entityX = new int[50];
	private static int[] barHeights = new int[4];
	private static int[] distanceBuffer = new int[50];
	private static int[] itemKeys = new int[50];
	private static int[] pendingValues = new int[50];
	private static int[] textLengths = new int[50];
	private static int strW[] = new int[4];
	private static int strH[] = new int[4];
	private static int cursorRow = 0;
	private static int activeKey = -1;
	private static int activeSound = -1;
	private static int chunkId;
	private static int budget = 1224;
	private static boolean isAnimating = false;
	private static boolean blinkEnabled = false;
	private static byte fontId = 0;
	// efeitos sonoros pre-carregados
	private static byte[][] sfxData;
	// chaves do manifesto
	private static String[] appPropertyKeys = {"MIDlet-Version", "GET_MORE_GAMES_URL"};
	// som ligado
	private static boolean isTileSolid;
	// musica ligada
	private static boolean isTileWater;
	private static int playingMusicIndex;
	private static Player musicPlayer;
	private static Player musicPlayer2;
	// efeitos sonoros ja carregados
	private static boolean isTileLocked;
	private static char[][] textStrings;
	private static StringBuffer logBuffer;
	private static int clipX2;
	private static int clipY2;
	private static int clipW2;
	private static int clipH;
	private static int clipStack[][];
	private static boolean[] clipInUse;
	// indice do gerador aleatorio em uso
	private static int clipped;
	private static Random randoms[];
	private static int[] sineAngles;
	private static Image fontImages[];
	private static String[] fontChars;
	private static int[][] glyphOffsets;
	private static int[][] glyphAdvance;
	private static short[] fontAscent;
	private static short[] advanceWidths;
	private static boolean[] fontFixedWidth;
	private static boolean[] fontHasKerning;
	private static int[][][] glyphKerning;
	private static int[] fontColors;
	private static GameMidlet midlet;
	private static Display display;
	private static volatile Thread gameThread;
	private static Graphics screenGraphics;
	private static boolean isPanelOpen;
}
