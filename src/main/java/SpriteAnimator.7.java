/*
 * Plays and draws layered MIDP sprite animations, keeping each animation's state in one short
 * array per slot of frameTables. Each slot array starts with an offset. At that offset sit the
 * record index, a time factor, a loop count, state flags, the position and cached bounds. Per-part
 * draw order, key/timer pairs and six-short part boxes follow. advance moves each part's timer and
 * key through frameData, calls updateFrame at sequence ends and marked keys, and rebuilds the
 * bounds; setPosition and setPoint move the slot or a part. draw blits the visible parts and
 * clears flag bit 2, which advance and setPosition set when they report bounds to SpriteGrid, so a
 * slot reports at most once between draws.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimator {
    /**
     * One animation state array per slot; the methods that check skip null or empty entries.
     */
    public static short[][] frameTables;
    private static short[][][] frameTable;
    public static int currentSequence;
    private static int[] animIds;

    /**
     * Camera offset that draw subtracts from every slot position.
     */
    public static int offsetX;
    public static int offsetY;
    public static boolean confirmed;

    private static Image spriteSheet;
    /**
     * Per image, four shorts per region (source x, y, width, height), filled on first use by
     * loadAnimFrames.
     */
    private static short[][] animCache;
    private static int currentSlot = 0;

    /**
     * Scale currently folded into every time value; rescale divides by it.
     */
    private static int scale;

    public static char[] textChars;

    /**
     * Images indexed like animCache; draw cuts its regions from these.
     */
    private static Image[] images;

    /**
     * Per animation record: element 2 is the part count, element 3 the first image index for its
     * parts.
     */
    private static short[][] frameData2;

    /**
     * Flat key data; the short just before a part's keys holds their length, which divided by the
     * key stride gives the key count.
     */
    private static short[] frameData;
    private static int[] frameIndexTable;
    private static byte[] frameBytes;

    /**
     * Per record attribute bytes; entry total+i describes part i: bits 1-2 equal to 1 drop the
     * info word, and bit 7 adds a dx/dy pair.
     */
    private static byte[][] frameFlags;

    /**
     * dataOffsets[dataBase+record] gives a base, and dataOffsets[base+i] is where part i's keys
     * start in frameData.
     */
    private static int[] dataOffsets;
    private static int dataBase;
    private static int frameBase;

    private static boolean paused = false;
    private static long[] frameTimes;
    private static int[] frameIndices;
    private static int activeCount = 0;

    /**
     * Sets flag bit 4, which makes advance return before touching any timer; advance sets the same
     * bit itself when a limited loop runs out.
     */
    public static final void setLocked(int index) {
        short[] table;
        if ((table=frameTables[index])==null || table.length==0) return;
        table[table[0]+3] |= 1<<4;
    }

    public static void setSkipped(int index, int value, boolean skip) {
        short[] table;
        if ((table=frameTables[index])==null || table.length==0) return;
        if (skip) table[table[0]+3] |= 1<<5;
        else table[table[0]+3] &= ~(1<<5);
    }

    /**
     * Swaps the scale in every time factor and part timer by dividing by the old one and
     * multiplying by the new; integer division drops remainders, e.g. scale 2 to 3 turns a timer
     * of 11 into 5 and then 15.
     */
    private static void rescale(int newScale) {
        for (int i=0; i<frameTables.length; ++i) {
            short[] table;
            if ((table=frameTables[i])==null || table.length==0) continue;
            int offset=table[0];
            table[offset+1]/=scale;
            table[offset+1]*=newScale;
            short frameIndex;
            // A slot without a record only gets its time factor rescaled.
            if ((frameIndex=table[offset])<0) continue;
            short[] frame=frameData2[frameIndex];
            int pos=offset+10+frame[2];
            for (int j=0; j<frame[2]; ++j) {
                table[pos+1]/=scale;
                table[pos+1]*=newScale;
                pos+=2;
            }
        }
        scale=newScale;
    }

    /**
     * Steps every part by amount: a part whose timer reaches zero moves to its next key, takes a
     * new box and refills its timer from the key duration times the time factor. If any part
     * moved, the slot bounds are rebuilt and reported.
     */
    private static void advance(int index, int amount) {
        boolean updated=false;
        short[] table;
        if ((table=frameTables[index])==null || table.length==0) return;
        int offset=table[0];
        int frameTime=table[offset+1];
        // Clamps the step to the time factor, e.g. factor 100 and amount 250 step by 100.
        if (amount>frameTime) amount=frameTime;
        short frameIndex;
        if ((frameIndex=table[offset])<0) return;
        if (frameData2[frameIndex]==null) return;
        short[] record=frameData2[frameIndex];
        int dataBase2=dataOffsets[dataBase+frameIndex];
        int total=record[2];
        int pos=offset+10+total;
        // state flags as they were when this step started; bit 4 marks a stopped animation
        short state=table[offset+3];
        if (((state>>4) &1)!=0) return;
        // Clearing bit 3 here means a set bit 3 after an updateFrame call below was set during
        // this step, and the step then stops.
        table[offset+3] &= ~(1<<3);
        byte[] attrs=frameFlags[frameIndex];
        for (int i=0; i<total; ++i) {
            table[pos+1] -= amount;
            if (table[pos+1]>0) { pos+=2; continue; }
            boolean useOther=((attrs[total+i] >> 1)&3)==1;
            boolean useAlt=(attrs[total+i] &(1<<7))!=0;
            // Key size in shorts: duration, region, x, y, an info word unless useOther, and a
            // dx/dy pair when useAlt; e.g. neither gives 5, useAlt alone 7.
            int stride=4+(useOther ?0:1)+(useAlt ?2:0);
            updated=true;
            // Bit 15 of the key word is the bit setFrameFlags sets; it survives the key change and
            // decides whether a box is taken.
            int flip=(table[pos]>>15) &1;
            int nextIdx=(table[pos]&32767)+1;
            // A key index of 32767 rolls over to 0 rather than spilling into bit 15.
            if (nextIdx==32768) {
                nextIdx=0;
            } else if (nextIdx>=frameData[dataOffsets[dataBase2+i]-1]/stride) {
                if (table[offset+2]!=-2 && (state&1)!=0) {
                    updateFrame(index, frameIndex, -1);
                    if (table!=(frameTables[index])) return;
                    if (((table[offset+3]>>3) &1)!=0) return;
                }
                // Loop count -1 repeats forever, a positive count drops by one when the last part
                // wraps, and any other value ends the animation as -2 with bit 4 set; e.g. 2
                // allows two more wraps.
                if (table[offset+2]<=0 && table[offset+2]!=-1) {
                    table[offset+2]=-2;
                    table[offset+3] |= (1<<4);
                    return;
                } else {
                    nextIdx=0;
                    if (i==total-1 && table[offset+2]>0) --table[offset+2];
                }
            }
            // Only part 0 drives updateFrame calls, with 0 on a restart and j+1 on a marked key.
            if (i==0) {
                if (nextIdx==0 && (state&1)!=0) {
                    updateFrame(index, frameIndex, 0);
                    if (table!=(frameTables[index])) return;
                    if (((table[offset+3]>>3) &1)!=0) return;
                }
                if (nextIdx>0 && (state&2)!=0) {
                    // frameIndexTable gives this record's marked-key list with its length just
                    // before it; searching from the end, the last entry whose frameBytes value
                    // equals the new key picks j.
                    int seqBase=frameIndexTable[frameBase+frameIndex];
                    for (int j=frameIndexTable[seqBase-1]-1; j>=0; --j) {
                        if (nextIdx==frameBytes[frameIndexTable[seqBase+j]]) {
                            updateFrame(index, frameIndex, j+1);
                            if (table!=(frameTables[index])) return;
                            if (((table[offset+3]>>3) &1)!=0) return;
                            break;
                        }
                    }
                }
            }
            int recordIndex=dataOffsets[dataBase2+i];
            int recPos=nextIdx*stride;
            // Part i's record: box x, y, width, height, then ox, oy.
            int writePos=offset+10+total*3+i*6;
            boolean skip=true;
            if (flip==1 && !useOther) {
                int info=frameData[recordIndex+recPos+4];
                if (frameData[recordIndex+recPos+1]>=0) {
                    skip=false;
                    // Info bits 4-6 pick one of up to eight images after record[3]; that image's
                    // region table supplies width and height.
                    int slot=(info&112)>>4;
                    short[] seq;
                    if ((seq=animCache[record[3]+slot])==null) {
                        seq=loadAnimFrames(record[3]+slot);
                    }
                    // The box leaves out the part's ox/oy; the bounds below and setPoint add them.
                    table[writePos++]=frameData[recordIndex+recPos+2];
                    table[writePos++]=frameData[recordIndex+recPos+3];
                    table[writePos++]=(short)(seq[(frameData[recordIndex+recPos+1]<<2)+2]);
                    table[writePos++]=(short)(seq[(frameData[recordIndex+recPos+1]<<2)+3]);
                    writePos+=2;
                }
            }
            // A part without a region gets the inverted box 32767, 32767, -32768, -32768.
            if (skip) {
                table[writePos++]=32767;
                table[writePos++]=32767;
                table[writePos++]=-32768;
                table[writePos++]=-32768;
            }
            // useAlt keys also shift the whole slot position by dx/dy.
            if (useAlt) {
                int dx=frameData[recordIndex+recPos+5];
                int dy=frameData[recordIndex+recPos+6];
                if (dx!=0 || dy!=0) {
                    table[offset+4] += dx;
                    table[offset+5] += dy;
                    if (table!=(frameTables[index])) return;
                    if (((table[offset+3]>>3) &1)!=0) return;
                }
            }
            table[pos]=(short)(((flip==1)?32768:0)+nextIdx);
            // The compound add narrows to short, so a refill that wraps a non-negative timer below
            // zero is pinned to 32767.
            boolean wasPositive=table[pos+1]>=0;
            table[pos+1] += table[offset+1] * frameData[recordIndex+recPos];
            if (wasPositive && table[pos+1]<0) table[pos+1]=32767;
            pos+=2;
        }
        if (!updated) return;
        int minX=32767;
        int minY=32767;
        int maxX=-32768;
        int maxY=-32768;
        // Bounds are the union of the part boxes moved by their ox/oy, offset by the slot position.
        int p=offset+10+total*3;
        for (int i=0; i<total; ++i) {
            // table[p++] reads box x and advances p, so table[p+3] is ox four shorts from the
            // record start; the next line pairs box y with oy the same way.
            int x=table[p++]+table[p+3];
            int y=table[p++]+table[p+3];
            int w=table[p++];
            int h=table[p++];
            p+=2;
            if (minX>x) minX=x;
            if (minY>y) minY=y;
            if (maxX<x+w) maxX=x+w;
            if (maxY<y+h) maxY=y+h;
        }
        // Bounds are stored around the slot position, e.g. position 10 and minX -4 give bounds x
        // 6.
        table[offset+6]=(short)(table[offset+4]+minX);
        table[offset+7]=(short)(table[offset+5]+minY);
        table[offset+8]=(short)(maxX-minX);
        table[offset+9]=(short)(maxY-minY);
        table[offset+3] |= 1<<6;
        // Bit 2 is cleared only by draw, so SpriteGrid hears about a slot at most once between
        // draws.
        if (((table[offset+3]>>2) &1)==0) {
            table[offset+3] |= 1<<2;
            updateBounds(index);
        }
    }

    /**
     * Moves the slot and shifts its cached bounds by the same delta, e.g. (10,10) to (15,8) moves
     * bounds x from 5 to 10. Bounds are reported to SpriteGrid before the move if not yet reported
     * since the last draw.
     */
    public static void setPosition(int index, int x, int y) {
        short[] table=frameTables[index];
        int offset=table[0];
        if (((table[offset+3]>>2) &1)==0) {
            table[offset+3] |= 1<<2;
            updateBounds(index);
        }
        int dx=x-table[offset+4];
        int dy=y-table[offset+5];
        table[offset+4]=(short)x;
        table[offset+5]=(short)y;
        table[offset+6] +=dx;
        table[offset+7] +=dy;
    }

    /**
     * Sets one part's ox/oy, then rebuilds the slot bounds from every part box plus its offset;
     * returns whether the offset changed. It does not report to SpriteGrid.
     */
    public static boolean setPoint(int index, int point, int x, int y) {
        short[] table=frameTables[index];
        int offset=table[0];
        short frameIndex;
        if ((frameIndex=table[offset])<0) return false;
        short[] record=frameData2[frameIndex];
        int pos=offset+10+record[2]*3+point*6;
        boolean changed=(table[pos+4]!=x || table[pos+5]!=y);
        table[pos+4]=(short)x;
        table[pos+5]=(short)y;
        table=frameTables[index];
        offset=table[0];
        frameIndex=table[offset];
        record=frameData2[frameIndex];
        int total=record[2];
        int p=offset+10+total*3;
        short minX=32767;
        short maxX=-32768;
        short minY=32767;
        short maxY=-32768;
        for (int i=0; i<total; ++i) {
            int rx=table[p];
            int ry=table[p+1];
            int rw=table[p+2];
            int rh=table[p+3];
            int ox=table[p+4];
            int oy=table[p+5];
            if (rx+ox<minX) minX=(short)(rx+ox);
            if (ry+oy<minY) minY=(short)(ry+oy);
            if (rx+ox+rw>maxX) maxX=(short)(rx+ox+rw);
            if (ry+oy+rh>maxY) maxY=(short)(ry+oy+rh);
            p+=6;
        }
        table[offset+6]=(short)(table[offset+4]+minX);
        table[offset+7]=(short)(table[offset+5]+minY);
        table[offset+8]=(short)(maxX-minX);
        table[offset+9]=(short)(maxY-minY);
        return changed;
    }

    /**
     * Returns the part count of the slot's record, or 0 without a record.
     */
    public static int getFrameCount(int index) {
        short[] table=frameTables[index];
        short frameIndex;
        if ((frameIndex=table[table[0]])>=0) return frameData2[frameIndex][2];
        return 0;
    }

    /**
     * type 0-3 reads the part's box x, y, width and height; 4 and 5 read ox and oy.
     */
    public static int getPointValue(int index, int point, int type) {
        short[] table=frameTables[index];
        int offset=table[0];
        short frameIndex;
        if ((frameIndex=table[offset])<0) return 0;
        int total=frameData2[frameIndex][2];
        return table[offset+10+total*3+point*6+type];
    }

    /**
     * For each set bit i of mask below the part count, sets or clears bit 15 of part i's key word;
     * e.g. mask 5 touches parts 0 and 2. draw skips parts with the bit clear.
     */
    public static void setFrameFlags(int index, int mask, boolean value) {
        short[] table=frameTables[index];
        int offset=table[0];
        short frameIndex;
        if ((frameIndex=table[offset])<0) return;
        int total=frameData2[frameIndex][2];
        int bit=1;
        for (int i=0; i<total; ++i) {
            if ((mask&bit)!=0) {
                int pos=offset+10+total+(i<<1);
                table[pos]=(short)((table[pos]&32767) |(value ?32768:0));
            }
            bit<<=1;
        }
    }

    /**
     * Builds the mask setFrameFlags takes: bit i set when part i's bit 15 is set.
     */
    public static int getFlagMask(int index) {
        short[] table=frameTables[index];
        int offset=table[0];
        short frameIndex;
        if ((frameIndex=table[offset])<0) return 0;
        int total=frameData2[frameIndex][2];
        int bit=1;
        int mask=0;
        for (int i=0; i<total; ++i) {
            int value=table[offset+10+total+(i<<1)];
            if ((value&32768)!=0) mask |= bit;
            bit<<=1;
        }
        return mask;
    }

    /**
     * Draws parts in the order listed at offset+10, so later parts cover earlier ones; each sits
     * at its key x/y plus ox/oy plus the slot position, minus the camera offset.
     */
    public static void draw(Graphics g, int slot, boolean hFlip) {
        if (frameTables==null) return;
        short frameIndex;
        short[] table=frameTables[slot];
        int offset=table[0];
        if ((frameIndex=table[offset])<0) return;
        short[] record=frameData2[frameIndex];
        int dataBase2=dataOffsets[dataBase+frameIndex];
        int total=record[2];
        int baseX=table[offset+4]-offsetX;
        int baseY=table[offset+5]-offsetY;
        byte[] attrs=frameFlags[frameIndex];
        for (int i=0; i<total; ++i) {
            int pointId=table[offset+10+i];
            int pos=offset+10+total+(pointId<<1);
            int posPos=offset+10+total*3+pointId*6;
            int px=table[posPos+4];
            int py=table[posPos+5];
            if ((table[pos]&32768)==0) continue;
            int regionId=table[pos]&32767;
            // A key index of 32767 ends drawing of the whole slot and leaves bit 2 set.
            if (regionId==32767) return;
            boolean useOther=((attrs[total+pointId]>>1)&3)==1;
            boolean useAlt=(attrs[total+pointId]&128)!=0;
            int stride=4+(useOther ?0:1)+(useAlt ?2:0);
            int dataPos=dataOffsets[dataBase2+pointId];
            int recordPos=regionId*stride;
            if (useOther) {
                if (frameData[dataPos+recordPos+1]>0) {
                }
            } else {
                int anchorFlags=frameData[dataPos+recordPos+4];
                int regionIndex=frameData[dataPos+recordPos+1];
                if (regionIndex<0) continue;
                int imageIndex=record[3]+((anchorFlags&112)>>4);
                // The low four info bits choose the transform: bits 2-3 a rotation, otherwise bits
                // 0 and 1 a rotate/mirror mix.
                int flags=anchorFlags&15;
                short[] sprite;
                if ((sprite=animCache[imageIndex])==null) sprite=loadAnimFrames(imageIndex);
                int drawX=frameData[dataPos+recordPos+2]+px;
                int drawY=frameData[dataPos+recordPos+3]+py;
                int srcX=sprite[(regionIndex<<2)+0];
                int srcY=sprite[(regionIndex<<2)+1];
                int regW=sprite[(regionIndex<<2)+2];
                int regH=sprite[(regionIndex<<2)+3];
                Image img=images[imageIndex];
                int transform=0;
                boolean rotate=(flags&1)!=0;
                boolean mirror=(flags&2)!=0;
                // upper bits select a rotation, which swaps the region's width and height
                switch (flags>>2) {
                // Cases 1, 2 and 3 use Sprite's 90, 180 and 270 degree transforms (5, 3, 6).
                case 1:
                    transform=5;
                    regW=regH;
                    regH=sprite[(regionIndex<<2)+2];
                    break;
                case 2:
                    transform=3;
                    break;
                case 3:
                    transform=6;
                    regW=regH;
                    regH=sprite[(regionIndex<<2)+2];
                    break;
                default:
                    // Without rotation bits: rotate alone gives mirror-rotate-180 (2), both give
                    // rotate-180 (3), mirror alone gives mirror (1).
                    if (rotate && !mirror) {
                        transform=2;
                    } else if (rotate && mirror) {
                        transform=3;
                    } else if (!rotate && mirror) {
                        transform=1;
                    }
                    break;
                }
                try {
                    // Anchor 20 is TOP|LEFT; empty regions are skipped and drawing exceptions are
                    // ignored.
                    if (regW>0 && regH>0) {
                        g.drawRegion(img, srcX, srcY, regW, regH, transform, baseX+drawX, baseY+drawY, 20);
                    }
                } catch (Exception e) {
                }
            }
        }
        // Clearing bit 2 lets the next advance or setPosition report bounds again.
        table[offset+3] &= ~(1<<2);
    }

    /**
     * Hands the slot's cached bounds x, y, width and height to SpriteGrid; a slot whose record
     * index is -1 is not reported.
     */
    private static void updateBounds(int index) {
        short[] table=frameTables[index];
        int offset=table[0];
        if (table==null || table.length<=0 || table[offset]==-1) return;
        SpriteGrid.updateBounds(index, table[offset+6], table[offset+7], table[offset+8], table[offset+9]);
    }
}
