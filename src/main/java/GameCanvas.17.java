import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   private static int xPos;
   private static int yPos;
   private static short[] tileData;
   private static short[] tileFlags;
   private static int scrollOffset;
   private static short[] actorIndex;
   private static short[] cellTable;
   private static int cameraX2;
   private static int currentLevel2;
   private static int focusIndex2;
   private static int mode;
   private static int heldCode;
   private static int coins;
   private static int cursorRow2;
   private static int bonus;
   private static boolean soundEnabled;
   private static int cursorId2;
   private static int cameraX3;
   private static int cachedX1;
   private static int alphaLevel;
   private static int cachedX2;
   private static int cachedY2;
   private static int frameCount = 0;
   private static int[] colorsLight = new int[]{5660009, 7100267, 3886386, 8536603};
   private static int[] palette = new int[]{1579319, 1966636, 1054222, 4857090};
   private static int[] itemKeys = new int[50];
   private static int hudX;
   private static int cursorX;
   private static int cursorY;
   private static int activeSlot = -1;
   private static int anchorIndex = -1;
   private static int entityCount = 0;
   private static int heldKeys = 0;
   private static boolean[] unlockedFlags = new boolean[373];
   private static byte[] byteTable;
   private static Image spriteSheet;
   private static Graphics cacheGraphics;
   private static int activeTool;
   private static byte[] byteBuffer;
   private static short[][] commandTemplates;
   private static byte fontId = 0;
   private static long startTime2;
   private static int[] checksumWidths = new int[]{5, 9, 5, 7, 5, 8, 5, 10, 10};
   private static int[] checksumValues;
   private static short[][] entityData;
   private static DataInputStream inputStream;
   private static short[] constants;
   private static byte[] flagBits;
   private static StringBuffer logBuffer;
   private static int[][][] glyphKerning;
   private static long lastFrameTime;
   private static long currentTime;

   /**
    * Writes the "game" save. Every value must be read back in this exact order by loadGameState.
    * Any exception silently stops the write, but lastFrameTime is still reset.
    */
   private static void saveGameState(int variable84, int variable85, int bonusOverride) {
      syncSlots();
      // While cameraX3 is 2 or 3, both objects go back to their cached positions before being
      // released. Integer.MAX_VALUE in a cache means "no cached value", so the current fields 4/5
      // are used instead.
      if(cameraX3 != -1) {
         if(cameraX3 == 2 || cameraX3 == 3) {
            int x;
            int y;
            if(currentLevel2 >= 0) {
               x = cachedX1 != Integer.MAX_VALUE?cachedX1:getSpriteValue(currentLevel2, 4);
               y = alphaLevel != Integer.MAX_VALUE?alphaLevel:getSpriteValue(currentLevel2, 5);
               moveSprite(currentLevel2, x, y);
            }

            if(cursorId2 >= 0) {
               x = cachedX2 != Integer.MAX_VALUE?cachedX2:getSpriteValue(cursorId2, 4);
               y = cachedY2 != Integer.MAX_VALUE?cachedY2:getSpriteValue(cursorId2, 5);
               moveSprite(cursorId2, x, y);
            }
         }

         if(currentLevel2 >= 0) {
            releaseObject(currentLevel2);
         }

         if(cursorId2 >= 0) {
            releaseObject(cursorId2);
         }

         // Reset before anything is written, so the save never records cameraX3 as active.
         cameraX3 = -1;
      }

      try {
         DataOutputStream stream = openOutputStream("game", false);
         if(constants != null) {
            // Walks down to index 18; indices 0..17 of constants are not saved.
            for(int index = constants.length - 1; index > 17; --index) {
               stream.writeShort(constants[index]);
            }
         }

         if(flagBits != null) {
            // Indices 0 and 1 of flagBits are not saved.
            for(int index = flagBits.length - 1; index > 1; --index) {
               stream.writeByte(flagBits[index]);
            }
         }

         if(entityData != null) {
            for(int index = entityData.length - 1; index >= 0; --index) {
               if(entityData[index] != null) {
                  int flags = getSpriteField(index, 2);
                  // Only entities with flag bit 2 are saved. Load uses the same bit test, so
                  // adding or removing that bit on an entity shifts every later value in the
                  // stream.
                  if((flags & 2) != 0) {
                     stream.writeShort(getSpriteValue(index, 4));
                     stream.writeShort(getSpriteValue(index, 5));

                     // Writes entityData[index][0] - 1 fields, numbered from 0. For example, a
                     // header of 16 gives fields 0..15.
                     for(int fieldIndex = 1; fieldIndex < entityData[index][0]; ++fieldIndex) {
                        int fieldValue = getSpriteField(index, fieldIndex - 1);
                        // fields 3 and 14 only keep their persistent bits
                        if(fieldIndex == 3) {
                           fieldValue &= 3573;
                        } else if((flags & 512) == 0 && fieldIndex == 14) {
                           fieldValue &= 827;
                        }

                        stream.writeShort(fieldValue);
                     }
                  }
               }
            }
         }

         stream.writeShort(activeTool);

         int i;
         for(i = 0; i < 28; ++i) {
            stream.writeShort(tileData[i]);
         }

         for(i = 0; i < 129; ++i) {
            stream.writeShort(actorIndex[i]);
         }

         stream.writeShort(currentLevel2);
         stream.writeShort(cursorRow2);
         // A negative bonusOverride means the stored bonus is written instead.
         stream.writeShort(bonusOverride >= 0?bonusOverride:bonus);
         stream.writeBoolean(soundEnabled);
         stream.writeShort(focusIndex2);
         stream.writeShort(heldCode);
         stream.writeShort(coins);
         stream.writeShort(variable84);
         stream.writeShort(variable85);
         stream.writeLong(currentTime);
         flushRecords();
      } catch (Exception ex) {
         ;
      }

      lastFrameTime = System.currentTimeMillis();
   }

   /**
    * Reads in the same order saveGameState writes. An exception silently drops the rest of the
    * read, leaving the values read so far in place.
    */
   private static void loadGameState() {
      try {
         DataInputStream stream = openInputStream("game");
         if(constants == null || flagBits == null) {
            initTables();
         }

         int index;
         for(index = constants.length - 1; index > 17; --index) {
            constants[index] = stream.readShort();
         }

         for(index = flagBits.length - 1; index > 1; --index) {
            flagBits[index] = stream.readByte();
         }

         if(entityData != null) {
            for(index = entityData.length - 1; index >= 0; --index) {
               if(entityData[index] != null) {
                  int flags = getSpriteField(index, 2);
                  if((flags & 2) != 0) {
                     moveSprite(index, stream.readShort(), stream.readShort());

                     for(int fieldIndex = 1; fieldIndex < entityData[index][0]; ++fieldIndex) {
                        int fieldValue = stream.readShort();
                        // merge the saved persistent bits into the current field value
                        if(fieldIndex == 3) {
                           // -3574 is ~3573 and -828 is ~827. So bits outside the mask keep their
                           // current value and only the masked bits come from the save.
                           fieldValue = getSpriteField(index, fieldIndex - 1) & -3574 | fieldValue & 3573;
                        } else if((flags & 512) == 0 && fieldIndex == 14) {
                           fieldValue = getSpriteField(index, fieldIndex - 1) & -828 | fieldValue & 827;
                        }

                        setSpriteField(index, fieldIndex - 1, fieldValue);
                     }

                     refreshEntityAnimation(index);
                  }
               }
            }
         }

         // Takes the value that saveGameState wrote from activeTool.
         setVariable(82, stream.readShort(), false);

         for(index = 0; index < 28; ++index) {
            tileData[index] = stream.readShort();
         }

         // These tables and offsets are not saved, so they are set to -1 after the saved arrays
         // are read.
         for(index = 0; index < 16; ++index) {
            tileFlags[index] = -1;
         }

         scrollOffset = -1;

         for(index = 0; index < 129; ++index) {
            actorIndex[index] = stream.readShort();
         }

         for(index = 0; index < 32; ++index) {
            cellTable[index] = -1;
         }

         cameraX2 = -1;
         setVariable(83, stream.readShort(), false);
         // Masked to 16 bits so saved values of 32768..65535 do not come back negative.
         cursorRow2 = stream.readShort() & '\uffff';
         bonus = stream.readShort();
         soundEnabled = stream.readBoolean();
         focusIndex2 = stream.readShort();
         heldCode = stream.readShort();
         coins = stream.readShort();
         setVariable(84, stream.readShort(), false);
         setVariable(85, stream.readShort(), false);
         currentTime = stream.readLong();
         stream.close();
      } catch (Exception ex) {
         ;
      }

   }

   private static boolean hasGameSave() {
      return hasRecordStore("game");
   }

   private static void clearGameSave() {
      try {
         DataOutputStream stream = openOutputStream("game", false);
         // Leaves the "game" store in place but with an empty record.
         stream.write(new byte[0]);
         flushRecords();
      } catch (Exception ex) {
         ;
      }

   }

   // Position of ch in the code alphabet (text 105), shifted back by shift and wrapped to 32.
   private static int charOffset(char ch, int shift) {
      char[] alphabet = getText(105);

      int position;
      for(position = 0; position < alphabet.length && alphabet[position] != ch; ++position) {
         ;
      }

      int offset;
      // Example: position 3 with shift 5 gives -2, which wraps to 30. A character missing from the
      // alphabet gives alphabet.length minus shift.
      if((offset = position - shift) < 0) {
         offset += 32;
      }

      return offset;
   }

   // Decodes text -2 as 5-bit characters into fields of checksumWidths bits each;
   // the last character's low 4 bits hold the shift and must match the xor check.
   private static boolean verifyChecksums() {
      char[] text = getText(-2);
      int[] widths = checksumWidths;
      char[] code = text;
      int[] values = new int[widths.length];
      int[] result;
      decode: {
         // The field widths add up to 64 bits, five per character. The text therefore needs at
         // least 13 characters; a shorter one returns null.
         if(code.length <= 0) {
            result = null;
         } else {
            int check;
            // The check character is read without shift. Its full offset must equal the low 4 bits
            // of the XOR, so offsets 16..31 always fail.
            int shift = (check = charOffset(code[code.length - 1], 0)) & 15;
            int charIndex = 0;
            int bitIndex = 0;
            int digit = charOffset(code[0], shift);

            for(int field = 0; field < widths.length; ++field) {
               int value = 0;

               for(int bit = 0; bit < widths[field]; ++bit) {
                  // Bits are taken from each character's lowest bit first and fill each field from
                  // its lowest bit.
                  value |= (digit >> bitIndex & 1) << bit;
                  if(++bitIndex >= 5) {
                     bitIndex = 0;
                     ++charIndex;
                     if(code.length <= charIndex) {
                        result = null;
                        break decode;
                     }

                     digit = charOffset(code[charIndex], shift);
                  }
               }

               values[field] = value;
            }

            // 234 seeds the XOR; its low 4 bits are 10.
            int sum = 234;

            for(int i = 0; i < values.length; ++i) {
               sum ^= values[i];
            }

            result = check != (sum & 15)?null:values;
         }
      }

      checksumValues = result;
      return checksumValues != null;
   }

   /**
    * Requires a successful verifyChecksums, since checksumValues must be non-null. Fields are
    * applied from last to first. The values are cleared at the end, so they are applied only once.
    */
   private static void applyChecksumTimers() {
      int index = checksumWidths.length - 1;
      // The last field is a count of minutes. For example, 90 becomes 5,400,000 ms.
      currentTime = (long)(checksumValues[index] & allOnesMask(checksumWidths[index])) * 60000L;
      startTime2 = currentTime;
      --index;
      setVariable(67, checksumValues[index] & allOnesMask(checksumWidths[index]), false);
      --index;
      setSpriteField(3, 13, checksumValues[index] & allOnesMask(checksumWidths[index]));
      --index;
      setVariable(68, checksumValues[index] & allOnesMask(checksumWidths[index]), false);
      --index;
      setSpriteField(2, 13, checksumValues[index] & allOnesMask(checksumWidths[index]));
      --index;
      setVariable(70, checksumValues[index] & allOnesMask(checksumWidths[index]), false);
      --index;
      setSpriteField(1, 13, checksumValues[index] & allOnesMask(checksumWidths[index]));
      --index;
      setVariable(69, checksumValues[index] & allOnesMask(checksumWidths[index]), false);
      --index;
      setSpriteField(0, 13, checksumValues[index] & allOnesMask(checksumWidths[index]));
      checksumValues = null;
   }

   /**
    * writeByte keeps only the low 8 bits of each value. The time is stored in whole seconds, so
    * milliseconds are lost.
    */
   private static void saveStats() {
      try {
         DataOutputStream stream = openOutputStream("stats2", false);
         stream.writeByte(getVariable(71));
         stream.writeByte(getSpriteField(0, 13));
         stream.writeByte(getSpriteField(1, 13));
         stream.writeByte(getSpriteField(2, 13));
         stream.writeByte(getSpriteField(3, 13));
         stream.writeShort(getVariable(67));
         stream.writeShort(getVariable(68));
         stream.writeShort(getVariable(69));
         stream.writeShort(getVariable(70));
         stream.writeInt((int)(currentTime / 1000L));
         flushRecords();
      } catch (Exception ex) {
         ;
      }

   }

   private static boolean hasStats() {
      return hasRecordStore("stats2");
   }

   private static void loadStats() {
      // Cleared first, so a missing "stats2" store leaves empty text.
      logBuffer.setLength(0);
      if(!hasRecordStore("stats2")) {
         ;
      } else {
         try {
            DataInputStream stream = openInputStream("stats2");
            // A backslash character marks a line break in logBuffer.
            char[] lineBreak = new char[]{'\\'};
            char[] labelSeparator = new char[]{':', ' '};
            char[] slash = new char[]{'/'};
            char[] colon = new char[]{':'};
            byte baseValue;
            // The first byte (variable 71) is added to each of the four following bytes. Bytes
            // read back signed, so stored values above 127 come back negative.
            int sum0 = (baseValue = stream.readByte()) + stream.readByte();
            appendText(167, false);
            appendChars(labelSeparator, false);
            appendText(100, false);
            appendInt(sum0, true);
            appendChars(lineBreak, false);
            int sum1 = baseValue + stream.readByte();
            appendText(168, false);
            appendChars(labelSeparator, false);
            appendText(100, false);
            appendInt(sum1, true);
            appendChars(lineBreak, false);
            int sum2 = baseValue + stream.readByte();
            appendText(169, false);
            appendChars(labelSeparator, false);
            appendText(100, false);
            appendInt(sum2, true);
            appendChars(lineBreak, false);
            int sum3 = baseValue + stream.readByte();
            appendText(170, false);
            appendChars(labelSeparator, false);
            appendText(100, false);
            appendInt(sum3, true);
            appendChars(lineBreak, false);
            appendChars(lineBreak, false);
            short statValue1 = stream.readShort();
            appendText(357, false);
            appendChars(labelSeparator, false);
            appendInt(statValue1, false);
            appendChars(lineBreak, false);
            short statValue2 = stream.readShort();
            appendText(359, false);
            appendChars(labelSeparator, false);
            appendInt(statValue2, false);
            appendChars(lineBreak, false);
            short progressValue;
            appendText(355, false);
            appendChars(labelSeparator, false);
            appendInt(progressValue = stream.readShort(), false);
            appendChars(slash, false);
            short progressTotal;
            appendInt(progressTotal = stream.readShort(), false);
            appendChars(lineBreak, false);
            int totalSeconds;
            // Example: 3725 seconds is shown as 1:02:05. Minutes and seconds are zero-padded to
            // two digits; hours are not padded and have no upper limit.
            int seconds = (totalSeconds = stream.readInt()) % 60;
            int minutes = totalSeconds / 60 % 60;
            int hours = totalSeconds / 3600;
            appendText(358, false);
            appendChars(labelSeparator, false);
            appendInt(hours, false);
            appendChars(colon, false);
            if(minutes < 10) {
               appendInt(0, false);
            }

            appendInt(minutes, false);
            appendChars(colon, false);
            if(seconds < 10) {
               appendInt(0, false);
            }

            appendInt(seconds, false);
            stream.close();
         } catch (Exception ex) {
            ;
         }

      }
   }

   private static boolean isNonZero(short value) {
      return value != 0;
   }

   private static int booleanToMask(boolean flag) {
      // Gives 65535, not -1, because the char constant widens to an int without sign extension.
      return flag?'\uffff':0;
   }
}
