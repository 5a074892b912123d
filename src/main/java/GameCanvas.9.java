import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// This part of the GameCanvas class holds the image effect and particle drawing
// code that works on the shared pixel buffers. Members used here but declared
// in other parts:
//   private static void loadFrameImages(int index)
//   private static void renderFrame()
//   private static void bakeEntityImage(int index)
//   private static int sine(int angle)
//   private static int blendColor(int colorA, int colorB, int amount)
//   private static int nextRandom(int limit)
public final class GameCanvas extends Canvas implements Runnable {

    private static int state;
    private static int subState;
    private static int tick;
    private static int counter;
    private static int index;
    private static int offset;
    private static int count;
    private static int total;
    private static int quantity;
    private static int limit;
    private static int step;
    private static int stage;
    private static int status = 0;
    private static int[] primaryTable = new int[50];
    private static int[] secondaryTable = new int[50];
    private static boolean flagActive = false;
    private static int pendingEffect = 0;
    private static int enemyCount = 0;
    private static int comboSlot = -1;
    private static int zoomScale = 256;
    private static Image backgroundImage2;
    private static int sourceX;
    private static int sourceY;
    private static int endX;
    private static int endY;
    // Pixels of this color are treated as transparent
    private static int transparentColor = 16711935;
    private static int[] bufferA;
    private static int bulletX;
    private static int bulletY;
    private static int bulletDX;
    private static int bulletDY;
    private static int[] bufferB;
    private static int bufferWidth;
    private static int bufferHeight;
    private static int waveScale;
    private static int cameraRoll;
    private static int[] pickupTable;
    private static int lastDrawTime;
    private static int particleCount;
    private static boolean borderTimer;
    private static int ledIndex;
    private static int[] factorTable;
    private static int cameraX;
    private static int cameraY;
    private static int[] itemTable;
    private static int[] echoLevels;
    private static int baseSize;
    private static Image[] frameImages;
    private static Image backgroundImage3;
    private static int originX;
    private static int originY;
    private static int frameOffsetX;
    private static int frameOffsetY;
    private static int gridRight;
    private static int gridBottom;
    private static long frameDelta = -1L;
    private static volatile int gameState;
    private static long lastFrameTime;
    private static Graphics screenGraphics;
    private static int screenWidth;
    private static int screenHeight;

    // === Zoomed entity rendering ===
    private static void renderZoomedEntity() {
        bakeEntityImage(comboSlot);
        // Output size is the source size times zoomScale/256, rounded up: endX 100 at zoomScale
        // 384 gives 150.
        renderRotated((endX * zoomScale + 256 - 1) / 256, (endY * zoomScale + 256 - 1) / 256, zoomScale, 0, 255);
    }

    // === Render based on game state ===
    private static void renderFrame2() {
        int offsetX = 0, offsetY = 0, w, h;
        Image tempImage;

        if (gameState == 6) {
            // Scroll message: use predefined offsets
            if (frameImages == null) {
                loadFrameImages(0);
            }
            tempImage = backgroundImage3;
            offsetX = frameOffsetX + originX - gridRight;
            offsetY = frameOffsetY + originY - gridBottom;
            offsetX += 24;
            offsetY += 24;

            w = screenWidth;
            // Width and height are cut so the source rectangle does not run past the image edge.
            if (offsetX + w > tempImage.getWidth()) {
                w = tempImage.getWidth() - offsetX;
            }
            h = screenHeight;
            if (offsetY + h > tempImage.getHeight()) {
                h = tempImage.getHeight() - offsetY;
            }
        } else {
            // Full-screen capture
            tempImage = Image.createImage(screenWidth, screenHeight);
            screenGraphics = tempImage.getGraphics();
            int savedPropAlpha = pendingEffect;
            // pendingEffect is -1 only while the frame is captured and is restored afterwards, so
            // the caller's value survives.
            pendingEffect = -1;
            {
                renderFrame();
            }
            pendingEffect = savedPropAlpha;
            screenGraphics = null;
            offsetX = offsetY = 0;
            w = screenWidth;
            h = screenHeight;
        }

        setSource(tempImage, offsetX, offsetY, w, h);

        // Zoom the captured image
        renderRotated(screenWidth, screenHeight, 256 + 256 * enemyCount / 8, 0, 255);

        lastFrameTime = System.currentTimeMillis();
    }

    // === Image buffer setup ===
    private static void setSource(Image img, int x, int y, int w, int h) {
        backgroundImage2 = img;
        sourceX = x;
        sourceY = y;
        endX = w;
        endY = h;
        // Dropping both buffers makes the next effect read pixels from the new source.
        bufferA = null;
        bufferB = null;
    }

    private static void clearSource() {
        backgroundImage2 = null;
        bufferA = null;
        bufferB = null;
    }

    // === Pixel effects ===
    private static void applyAlphaMask(int alpha) {
        if (bufferA == null) {
            bufferA = new int[endX * endY];
            bulletX = sourceX;
            bulletY = sourceY;
            bufferWidth = endX;
            bulletDX = endX;
            bufferHeight = endY;
            bulletDY = endY;
            backgroundImage2.getRGB(bufferA, 0, endX, sourceX, sourceY, endX, endY);
            // bufferB aliases bufferA here, so the mask is applied in place and any later effect
            // reads and writes the same array.
            bufferB = bufferA;
        }
        for (int i = bufferA.length - 1; i >= 0; i--) {
            int rgb = bufferA[i] & 0xffffff;
            // The shift is arithmetic, so alpha of 128 or more comes out negative; only a zero
            // alpha counts as transparent.
            int a = bufferA[i] >> 24;
            if (a == 0 || rgb == transparentColor) {
                bufferA[i] = 0;
            } else {
                bufferA[i] = (alpha << 24) | rgb;
            }
        }
    }

    private static void applyXorMask(int xorMask, int outMask) {
        if (bufferA == null) {
            bufferA = new int[endX * endY];
            bulletX = sourceX;
            bulletY = sourceY;
            bufferWidth = endX;
            bulletDX = endX;
            bufferHeight = endY;
            bulletDY = endY;
            backgroundImage2.getRGB(bufferA, 0, endX, sourceX, sourceY, endX, endY);
            bufferB = bufferA;
        }
        for (int i = bufferA.length - 1; i >= 0; i--) {
            int rgb = bufferA[i] & 0xffffff;
            int a = bufferA[i] >> 24;
            if (a == 0 || rgb == transparentColor) {
                bufferA[i] = 0;
            } else {
                bufferA[i] = ((rgb ^ xorMask) | (outMask << 24));
            }
        }
    }

    private static void renderRotated(int outW, int outH, int scale, int angle, int alpha) {
        bufferWidth = outW;
        bufferHeight = outH;
        int srcGrpW = endX;
        int srcGrpH = endY;
        // scale is 8.8 fixed point with 256 meaning 1x. This is the source span needed to fill the
        // output, rounded up: outW 240 at scale 512 needs 120 source pixels.
        int grpW = ((outW << 8) + scale - 1) / scale;
        int grpH = ((outH << 8) + scale - 1) / scale;
        int grpOffsetX = 0;
        int grpOffsetY = 0;

        if (grpW > srcGrpW) {
            grpW = srcGrpW;
        } else {
            // A smaller window is centred in the source; a larger one is clamped to the full
            // source size.
            grpOffsetX = (srcGrpW - grpW) / 2;
        }
        if (grpH > srcGrpH) {
            grpH = srcGrpH;
        } else {
            grpOffsetY = (srcGrpH - grpH) / 2;
        }

        // Pixels are re-read only when the window differs from the one last read into bufferA.
        if (bufferA == null || grpW != bulletDX || grpH != bulletDY
                || grpOffsetX != bulletX || grpOffsetY != bulletY) {
            if (bufferA == null) {
                // Sized for the whole source so any clamped window fits.
                bufferA = new int[srcGrpW * srcGrpH];
            }
            bulletX = grpOffsetX + sourceX;
            bulletY = grpOffsetY + sourceY;
            bulletDX = grpW;
            bulletDY = grpH;
            backgroundImage2.getRGB(bufferA, 0, grpW, bulletX, bulletY, grpW, grpH);
        }

        int halfW = grpW >> 1;
        int halfOW = outW >> 1;

        // Rotation steps in 16.16 fixed point, scaled by 1/scale
        int invScale = 65536 / scale;
        int stepY = (sine(360 - angle) << 8) * invScale >> 8;
        int stepX = (sine(450 - angle) << 8) * invScale >> 8;

        // A larger existing bufferB is kept; only its first outW*outH entries are written.
        if (bufferB == null || bufferB.length < outW * outH) {
            bufferB = new int[outW * outH];
        }

        int idx = 0;
        int startX = -halfOW * stepX;
        int startY = -halfOW * stepY;
        int rowX = startX, rowY = startY;

        for (int row = outH - 1; row >= 0; row--) {
            int colX = startX;
            int colY = startY;
            for (int col = outW - 1; col >= 0; col--) {
                int u = (colX - rowY >> 16) + halfW;
                if (u >= 0 && u < grpW) {
                    int v = (rowX + colY >> 16) + halfW;
                    if (v >= 0 && v < grpH) {
                        int pixel = bufferA[(v * grpW) + u];
                        int result = (pixel & 0xffffff) | (alpha << 24);
                        // The colour key is tested without alpha, so keyed pixels stay fully
                        // transparent whatever alpha is passed.
                        if ((pixel & 0xffffff) == transparentColor) {
                            result = 0;
                        }
                        bufferB[idx++] = result;
                    } else {
                        bufferB[idx++] = 0;
                    }
                } else {
                    bufferB[idx++] = 0;
                }
                colX += stepX;
                colY += stepY;
            }
            rowX += stepX;
            rowY += stepY;
        }
    }

    private static void applyGrayscale(int amount) {
        if (bufferA == null) {
            if (backgroundImage2 == null) return;
            endX = backgroundImage2.getWidth();
            endY = backgroundImage2.getHeight();
            bufferA = new int[endX * endY];
            backgroundImage2.getRGB(bufferA, 0, endX, 0, 0, endX, endY);
        }
        if (bufferB == null || bufferB.length < endX * endY) {
            bufferB = new int[endX * endY];
        }

        // Folds (amount >> 1) % 6 into 0,1,2,2,1,0 and adds 2, giving a divisor of 2 to 4. For
        // amount 7 this gives 3, which folds to 2 and becomes 4.
        waveScale = (amount >> 1) % 6;
        if (waveScale > 2) {
            waveScale = 5 - waveScale;
        }
        waveScale += 2;

        int phase = 0;
        for (int i = 0; i < bufferA.length; i++) {
            int gray = ((bufferA[i] >> 16) & 0xff)
                    + ((bufferA[i] >> 8) & 0xff)
                    + (bufferA[i] & 0xff);
            gray >>= 1;
            // Each pixel adds a fraction of the previous pixel's intensity, carrying across row
            // ends, so brightness smears to the right.
            int intensity = gray + (phase / waveScale);
            if (intensity > 255) intensity = 255;
            if (intensity < 0) intensity = 0;
            phase = intensity;
            int g = intensity + 42;
            if (g > 255) g = 255;
            int b = intensity;
            if (intensity > 32) b = 32;
            // The constant has its low 16 bits zero, so green up to 255 and blue up to 32 add
            // without carrying into red or alpha.
            bufferB[i] = -2097152 + (g << 8) + b;
        }
    }

    private static void applyHeatTint(int amount) {
        if (bufferA == null) {
            if (backgroundImage2 == null) return;
            endX = backgroundImage2.getWidth();
            endY = backgroundImage2.getHeight();
            bufferA = new int[endX * endY];
            backgroundImage2.getRGB(bufferA, 0, endX, 0, 0, endX, endY);
        }

        if (amount == 1) {
            cameraRoll = 0;
        } else {
            cameraRoll += frameDelta;
        }

        if (bufferB == null || bufferB.length < endX * endY) {
            bufferB = new int[endX * endY];
        }

        // cameraRoll counts from the reset at amount 1. At 500 the window starts at level 127 and
        // spans 128 levels. Once shade passes 255 no level is tinted and pixels are copied
        // unchanged.
        int shade = 255 * cameraRoll / 1000;
        int startRange = shade;
        int endRange = startRange + 128;
        if (endRange > 255) endRange = 255;

        int[] toneTable = new int[256];
        for (int t = 0; t < toneTable.length; t++) {
            if (t < startRange || t > endRange) {
                // -1 marks levels outside the window, whose pixels keep their own colour.
                toneTable[t] = -1;
                continue;
            }
            // ratio runs from 0 to 100 across the window. Each half is doubled to a 0 to 100
            // blend, and the second half blends back the other way.
            int ratio = ((t - startRange) * 100) / 128;
            if (ratio > 50) {
                ratio = ratio - 50;
                toneTable[t] = blendColor(-84, -2590706, ratio << 1);
            } else {
                toneTable[t] = blendColor(-2590706, -84, ratio << 1);
            }
        }

        for (int y = 0; y < bufferA.length; y++) {
            int intensity = ((bufferA[y] >> 16) & 0xff)
                    + ((bufferA[y] >> 8) & 0xff)
                    + (bufferA[y] & 0xff);
            // The channel sum reaches 765, so everything brighter than 255 shares the top level.
            if (intensity > 255) intensity = 255;
            if (intensity < 0) intensity = 0;
            if (toneTable[intensity] != -1) {
                bufferB[y] = toneTable[intensity];
            } else {
                bufferB[y] = bufferA[y];
            }
        }
    }

    private static void applyRipple(int amount) {
        if (bufferA == null) {
            if (backgroundImage2 == null) return;
            endX = backgroundImage2.getWidth();
            endY = backgroundImage2.getHeight();
            bufferA = new int[endX * endY];
            backgroundImage2.getRGB(bufferA, 0, endX, 0, 0, endX, endY);
        }

        pickupTable = new int[endX];
        int idx = endX >> 1;
        // periodTable must not be zero, which needs endX + 8 * amount to be at least 9.
        int periodTable = (endX + (amount << 3)) / 9;
        int shift = 0;

        // Left half stays in place, right half repeats columns by a sine pattern
        for (int i = 0; i < endX >> 1; i++) {
            // When a run ends, a new run length is taken from the sine and the source column
            // advances, so on the right half one column repeats across that many output columns.
            if (shift <= 0) {
                shift = (sine(360 * (i - (amount << 2)) / periodTable)
                        / (40 + (amount * 2)));
                idx++;
            }
            pickupTable[(endX >> 1) - 1 - i] = (endX >> 1) - 1 - i;
            pickupTable[(endX >> 1) + i] = idx;
            shift--;
        }

        if (bufferB == null || bufferB.length < endX * endY) {
            bufferB = new int[endX * endY];
        }

        int rowStart = 0;
        int srcIdx = 0;
        // The loop stops one row short, so the last row of bufferB keeps its earlier content.
        for (int i = 0; i < bufferA.length - endX; i++) {
            if (srcIdx >= endX - 1) {
                srcIdx = 0;
                rowStart += endX;
            } else {
                srcIdx++;
            }
            bufferB[i] = bufferA[rowStart + pickupTable[srcIdx]];
        }
    }

    private static void applyWave(int amount) {
        if (bufferA == null) {
            if (backgroundImage2 == null) return;
            endX = backgroundImage2.getWidth();
            endY = backgroundImage2.getHeight();
            bufferA = new int[endX * endY];
            backgroundImage2.getRGB(bufferA, 0, endX, 0, 0, endX, endY);
        }

        pickupTable = new int[endX];
        int[] scanTable = new int[endX];
        // periodTable must not be zero, which needs endX + 22 * amount to be at least 3.
        int periodTable = (endX + (amount * 22)) / 3;

        // Vertical shift per column
        for (int i = 0; i < endX; i++) {
            int shift = sine(360 * (i - (amount << 2)) / periodTable)
                    / (11 + (amount << 1));
            pickupTable[i] = shift;
            scanTable[i] = shift * endX;
        }

        if (bufferB == null || bufferB.length < endX * endY) {
            bufferB = new int[endX * endY];
        }

        int rowBase = 0;
        int rowStart = 0;
        int srcIdx = 0;
        for (int i = 0; i < bufferA.length - endX; i++) {
            if (srcIdx >= endX - 1) {
                srcIdx = 0;
                rowBase++;
                rowStart += endX;
            } else {
                srcIdx++;
            }
            int srcPos = 0;
            // A column shifted outside the image takes the pixel at index 0 instead.
            if (pickupTable[srcIdx] + rowBase > 0 && pickupTable[srcIdx] + rowBase < endY) {
                srcPos = srcIdx + scanTable[srcIdx] + rowStart;
            }
            bufferB[i] = bufferA[srcPos];
        }
    }

    // === Particle effects ===
    // Each particle takes 10 ints in bufferA: speed, width, length, gray, kind,
    // age, lifetime, x, y, variant.
    private static void initParticle(int index) {
        int p = index * 10;
        bufferA[p] = nextRandom(30) + 30;
        bufferA[p + 1] = nextRandom(3) + 1;
        // Length lies between half the screen height and just under the full height. It must be
        // set before y and lifetime, which read it.
        bufferA[p + 2] = (nextRandom(screenHeight) + screenHeight) >> 1;
        bufferA[p + 3] = 0;
        bufferA[p + 4] = 0;
        bufferA[p + 9] = nextRandom(3);
        bufferA[p + 7] = nextRandom(screenWidth);
        // Starts wholly above the screen, up to half a screen higher still.
        bufferA[p + 8] = -bufferA[p + 2] - nextRandom(screenHeight >> 1);
        bufferA[p + 5] = 0;
        // Lifetime is a random part below 400 plus 50 for each call needed to cross the screen at
        // this speed: height 320, length 200, y -300 and speed 40 give 1000 plus the random part.
        bufferA[p + 6] = nextRandom(400) + 50
                * ((screenHeight - bufferA[p + 8] + bufferA[p + 2]) / bufferA[p]);
    }

    private static void drawParticles(Graphics g) {
        if (bufferA == null) {
            lastDrawTime = 0;
            particleCount = 0;
            // bufferA is shared with the image effects, so particles start fresh only when it is
            // null; pixels left there by an effect would be read as particle data. 40 particles of
            // 10 ints fill these 400 slots.
            bufferA = new int[400];
        }

        lastDrawTime += frameDelta;
        if (lastDrawTime <= 800) {
            // The count ramps up over the first 800 time units and is at least 3: after 400 it is
            // 20, and at 800 it reaches 40, the full capacity.
            int maxBubbles = (lastDrawTime * 40) / 800;
            if (maxBubbles < 3) maxBubbles = 3;
            for (int i = particleCount; i < maxBubbles; i++) {
                initParticle(i);
            }
            particleCount = maxBubbles;
        }

        for (int i = 0; i < particleCount; i++) {
            int p = i * 10;
            bufferA[p + 5] += frameDelta;
            if (bufferA[p + 5] > bufferA[p + 6]) {
                initParticle(i);
            } else {
                // Movement is per call, not scaled by frameDelta. Wrapping to the top does not
                // reset the age.
                bufferA[p + 8] += bufferA[p];
                if (bufferA[p + 8] > screenHeight) {
                    bufferA[p + 8] = -bufferA[p + 2] - nextRandom(screenHeight >> 1);
                }
            }
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16777215);
        g.fillRect(0, 0, screenWidth, screenHeight);

        if (borderTimer) {
            // With borderTimer set, particles are skipped on four of every eight calls after the
            // screen is cleared, so they blink.
            ledIndex = ledIndex < 7 ? ledIndex + 1 : 0;
            if (ledIndex < 4) {
                return;
            }
        }

        for (int i = 0; i < particleCount; i++) {
            int p = i * 10;
            int ls = bufferA[p + 1];
            if (bufferA[p + 4] == 0) {
                g.setColor(bufferA[p + 3], bufferA[p + 3], bufferA[p + 3]);
                g.fillRect(bufferA[p + 7], bufferA[p + 8], ls, bufferA[p + 2]);
            } else {
                g.setColor(bufferA[p + 3], bufferA[p + 3], bufferA[p + 3]);
                g.fillRect(bufferA[p + 7], 0, ls, screenHeight);
                g.setColor(16777215);
                g.fillRect(bufferA[p + 7], bufferA[p + 8], ls, ls);
            }
        }
    }

    // === Scaling utilities ===
    private static void setTone(int targetX) {
        if (cameraX == targetX) return;
        cameraX = targetX;
        // Recomputed only when the target changes. factorTable must be at least as long as
        // itemTable. Zero factors give 0.
        for (int i = 0; i < itemTable.length; i++) {
            itemTable[i] = computeScaled(true, targetX, factorTable[i]);
        }
    }

    private static void setSize(int targetY) {
        if (cameraY == targetY) return;
        cameraY = targetY;
        for (int i = 0; i < echoLevels.length; i++) {
            // There is no zero check here, unlike computeScaled, so every factorTable entry must
            // be nonzero.
            echoLevels[i] = (baseSize * targetY) / factorTable[i];
        }
    }

    private static int computeScaled(boolean origin, int a, int b) {
        if (b == 0) return 0;
        int bases = origin ? screenWidth : baseSize;
        return (bases * a) / b;
    }

    private static int computeProportion(boolean origin, int a, int b) {
        // origin is not used here, and screenWidth must be nonzero.
        return (a * b) / screenWidth;
    }
}
