/*
 * Reads a packed file of encoded images indexed by a table of start offsets. It turns frames into
 * Image objects, optionally recolored through GameScreen.colorPalettes and alpha-adjusted. Frame
 * bytes come from memory: either the whole body of the file, or only the leading frames when
 * preloading. A small LRU cache keyed on frame, color mode and tint avoids decoding the same
 * combination twice. seekStream and openFrame instead hand out a stream positioned at one frame,
 * replacing the single stream field.
 */
package app.sprite;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import app.game.Logger;
import app.graphics.ImageRecolor;
import app.graphics.SpriteDraw;
import app.game2.GameScreen;

/**
 * 项目自带的二进制帧打包格式 (.bin) 读取器。每帧一张图片；
 * 提供内存批量加载 + LRU 缓存 + 单帧流读取几种 I/O 模式。
 *
 * <p>文件结构：
 * <pre>
 * [int  keyOffset     1B]
 * [int  frameCount    2B]   (实际帧表项数 = frameCount - keyOffset)
 * [int  frameOffset[] 4B×(frameCount - keyOffset)]
 * [byte data          ...]
 * </pre>
 */
public final class BinImageBank {

    // ===== 占位图的宽高 =====
    private static final int PLACEHOLDER_SIZE = 2;

    // ===== 文件级字段 =====
    public Image currentImage;
    private String fileName;
    /** 实际帧表项数（已扣 keyOffset）。 */
    private int frameCount = 0;
    /** 每帧起始字节偏移。 */
    private int[] frameOffsets;

    // ===== 帧数据源（内存模式）=====
    private byte[] data;

    // ===== 流模式 =====
    private DataInputStream stream;

    // ===== 打包元数据 =====
    private int keyOffset = 0;

    // ===== LRU 缓存 =====
    /** 预加载帧数（前 N 帧常驻内存）。 */
    private int preloadCount = 0;
    /**
     * Number of cache slots; 0 disables caching, so every request decodes afresh.
     */
    private short cacheSize = 0;
    /**
     * Parallel per-slot arrays holding each image and the frame, color mode and tint it was made
     * from. A key of -1 marks an empty slot.
     */
    private Image[] cacheImages;
    private short[] cacheKeys;
    /**
     * Recency rank of each slot, a permutation of 0..cacheSize-1. The slot with rank 0 is replaced
     * on the next miss.
     */
    private short[] cacheOrder;
    private byte[] cacheModes;
    private int[] cacheTints;

    // ===== 构造 =====

    /** 预载前 preload 帧（数据按 keyOffset 还原），cacheSize 大于 0 时启用 LRU 缓存。 */
    public BinImageBank(String name, int preload, int cacheSize) {
        fileName = name;
        preloadCount = preload;
        this.cacheSize = (short) cacheSize;
        // Only the header and any preload are read here; the stream stays open until seekStream or
        // closeStream replaces it.
        stream = new DataInputStream("".getClass().getResourceAsStream("/" + name));
        readHeader();
        Logger.logTagged("Open", "Bin Files " + name + " OK");
    }

    /** 全部读入内存。 */
    public BinImageBank(String name) throws IOException {
        fileName = name;
        preloadCount = 0;
        cacheSize = 0;
        stream = new DataInputStream("".getClass().getResourceAsStream("/" + name));
        readHeader();
        // The last offset marks the end of frame data, so frames 0..frameCount-2 are the decodable
        // ones.
        data = new byte[frameOffsets[frameCount - 1]];
        stream.readFully(data);
        stream.close();
        Logger.logTagged("Open", "Bin Files " + name + " OK");
    }

    // ===== 元数据接口 =====

    public final int frameOffset(int frameIdx) {
        if (frameIdx >= 0 && frameIdx < frameCount) return frameOffsets[frameIdx];
        return -1;
    }

    public final byte[] getData() {
        return data;
    }

    // ===== 释放 =====

    public final void release() {
        resetCache();
        data = null;
        frameOffsets = null;
    }

    /**
     * Unlike release, this leaves cached images in place, so they can still be returned.
     */
    public final void clearData() {
        data = null;
        frameOffsets = null;
    }

    // ===== 内部 =====

    private void readHeader() {
        try {
            keyOffset = stream.readUnsignedByte();
            // The count and each offset are adjusted by keyOffset: with keyOffset 2, stored
            // offsets 0, 10, 22 become 0, 8, 18.
            frameCount = stream.readUnsignedShort() - keyOffset;
            frameOffsets = new int[frameCount];
            for (int i = 0; i < frameCount; i++) {
                frameOffsets[i] = stream.readInt() - keyOffset * i;
            }
            // The cache arrays are allocated whether or not frames are preloaded.
            if (cacheSize > 0) {
                cacheImages = new Image[cacheSize];
                cacheKeys = new short[cacheSize];
                cacheOrder = new short[cacheSize];
                cacheModes = new byte[cacheSize];
                cacheTints = new int[cacheSize];
                resetCache();
            }
            // With no preload count, data is not allocated here.
            if (preloadCount <= 0) return;
            // Preloads frames 0..preloadCount-1, up to the next frame's offset, so preloadCount
            // must be below frameCount. Each byte is then shifted back by keyOffset.
            data = new byte[frameOffsets[preloadCount]];
            stream.readFully(data);
            for (int i = 0; i < data.length; i++) data[i] -= keyOffset;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public final DataInputStream seekStream(int frameIdx) {
        try {
            closeStream();
            stream = new DataInputStream(
                    "".getClass().getResourceAsStream("/" + fileName));
            // Skips the 1-byte key, the 2-byte count and 4 bytes per table entry, then the frame
            // offset: 10 entries and offset 500 skip 543 bytes.
            stream.skip((frameCount << 2) + 3 + frameOffsets[frameIdx]);
            return stream;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public final void closeStream() {
        try { stream.close(); } catch (Exception ignored) {}
        stream = null;
    }

    public final void resetCache() {
        currentImage = null;
        boolean isColorMode = true;
        if (cacheKeys == null) {
            // 缓存未分配时打印诊断信息
            System.out.println(fileName + " idcache=" + null + " bianse=" + isColorMode);
        }
        // Ranks restart as 0..cacheSize-1 in slot order, so slot 0 is the first to be evicted.
        for (short i = 0; i < cacheSize; i++) {
            cacheKeys[i] = -1;
            cacheOrder[i] = i;
            cacheModes[i] = -1;
            cacheTints[i] = -1;
            cacheImages[i] = null;
        }
    }

    public final Image loadImage(int frameIdx, byte colorMode) {
        return loadCachedImage(frameIdx, colorMode, 100);
    }

    /** alphaTint 为 100 时不做额外处理。 */
    public final Image loadTintedImage(int frameIdx, byte colorMode, int alphaTint) {
        return loadCachedImage(frameIdx, colorMode, alphaTint);
    }

    private static String formatIndex(int idx) {
        // Pads to three digits: 7 gives 007 and 42 gives 042.
        if (idx < 10) return "00" + idx;
        if (idx < 100) return "0" + idx;
        return "" + idx;
    }

    public final DataInputStream openFrame(int frameIdx, boolean useNamedFile) {
        // Named mode opens a separate resource per frame; frame 7 reads the resource named after
        // the file plus _007.
        if (useNamedFile) {
            closeStream();
            System.out.println(fileName + "_" + formatIndex(frameIdx));
            stream = new DataInputStream(
                    "".getClass().getResourceAsStream("/" + fileName + "_" + formatIndex(frameIdx)));
            return stream;
        }
        return seekStream(frameIdx);
    }

    public final Image loadFrame(int frameIdx) {
        // -1 skips recoloring and 100 skips the alpha change.
        return loadCachedImage(frameIdx, (byte) -1, 100);
    }

    /**
     * 经 LRU 缓存取图；cacheSize 为 0 时直接解码。
     */
    private Image loadCachedImage(int frameIdx, byte colorMode, int alphaTint) {
        currentImage = null;
        if (cacheSize > 0) {
            short slot = 0;
            // A hit needs all three key parts to match.
            for (; slot < cacheSize; slot++) {
                if (cacheKeys[slot] == frameIdx && cacheModes[slot] == colorMode && cacheTints[slot] == alphaTint) break;
            }
            if (slot == cacheSize) {
                short freeSlot = 0;
                for (short s = 0; s < cacheSize; s++) {
                    // On a miss, the slot with rank 0 is reused.
                    if (cacheOrder[s] == 0) {
                        freeSlot = s;
                        break;
                    }
                }
                cacheImages[freeSlot] = decodeImage(frameIdx, colorMode, alphaTint);
                cacheKeys[freeSlot] = (short) frameIdx;
                cacheModes[freeSlot] = colorMode;
                cacheTints[freeSlot] = alphaTint;
                slot = freeSlot;
            }
            // Marks the slot as most recent: it takes the top rank and every rank above its old
            // rank drops by one. Ranks 0, 1, 2 become 2, 0, 1 after slot 0 is touched.
            short oldRank = cacheOrder[slot];
            cacheOrder[slot] = cacheSize;
            for (short s = 0; s < cacheSize; s++) {
                if (cacheOrder[s] > oldRank) cacheOrder[s]--;
            }
            currentImage = cacheImages[slot];
        } else {
            currentImage = decodeImage(frameIdx, colorMode, alphaTint);
        }
        return currentImage;
    }

    /**
     * 解码单帧；colorMode 非负时按 GameScreen.colorPalettes 中的参数变色。
     */
    private Image decodeImage(int frameIdx, byte colorMode, int alphaTint) {
        Image img = null;
        try {
            // Without an offset table, or for an index past it, a PLACEHOLDER_SIZE-square image is
            // returned instead of null.
            if (frameOffsets == null) return Image.createImage(PLACEHOLDER_SIZE, PLACEHOLDER_SIZE);
            if (frameIdx < 0) return null;
            // The final offset is an end marker, so the last table index has no frame of its own.
            if (frameIdx >= frameOffsets.length - 1) return Image.createImage(PLACEHOLDER_SIZE, PLACEHOLDER_SIZE);

            int length = frameOffsets[frameIdx + 1] - frameOffsets[frameIdx];
            // A zero-length frame gives null rather than a placeholder.
            if (length == 0) return null;
            if (colorMode < 0) {
                img = Image.createImage(data, frameOffsets[frameIdx], length);
            } else {
                try {
                    byte[] buffer = new byte[length];
                    System.arraycopy(data, frameOffsets[frameIdx], buffer, 0, length);
                    // 127 uses the recolor's default form. Other values index
                    // GameScreen.colorPalettes, whose mode picks the recolor call; an unlisted
                    // mode leaves img null.
                    if (colorMode == 127) {
                        img = ImageRecolor.recolor(buffer);
                    } else {
                        switch (GameScreen.colorPalettes[colorMode].mode) {
                            case 0:
                                img = ImageRecolor.recolor(buffer, 0,
                                        GameScreen.colorPalettes[colorMode].value);
                                break;
                            case 1:
                                img = ImageRecolor.recolor(buffer,
                                        GameScreen.colorPalettes[colorMode].fromColors,
                                        GameScreen.colorPalettes[colorMode].toColors);
                                break;
                            case 2:
                                img = ImageRecolor.recolor(buffer,
                                        GameScreen.colorPalettes[colorMode].value);
                                break;
                            default:
                                break;
                        }
                    }
                } catch (Exception e) {
                    System.out.println("变色wrong!  bin文件：" + fileName + "图片id:" + frameIdx);
                    // If recoloring fails, the frame is fetched without recoloring through
                    // loadFrame, which can also insert it into the cache.
                    return loadFrame(frameIdx);
                }
            }
            // Alpha is applied after any recoloring.
            if (alphaTint != 100) {
                img = SpriteDraw.applyAlpha(img, alphaTint);
            }
        } catch (Exception e) {
            // Any other failure is logged, and whatever img held is returned, possibly null.
            Logger.logTagged("ERR " + fileName, "createRawTemp @ " + frameIdx);
            e.printStackTrace();
        }
        return img;
    }

    /** 原样抛出受检异常而不必声明。 */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes this cast unchecked, so a checked exception passes through undeclared. The
        // RuntimeException return type lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
