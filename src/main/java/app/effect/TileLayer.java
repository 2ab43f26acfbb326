/*
 * Holds a list of tiles, each with a frame id, transform bits, a sprite type and an x, y position,
 * decoded from a byte buffer, and draws them through sprite banks chosen by type. read or
 * readWithGroups must run before any draw or applyMode call, because they size the arrays;
 * paintGroup also needs readWithGroups, which alone fills groups. paint swaps type 0 tiles with
 * ids 85 and 92 for a weapon image plus an animated gem overlay when a weapon is set, and places
 * them with offset tables keyed by weapon level and groupId. The handler field is scratch that
 * each loop overwrites per tile, and the gem animation counter is static, so every layer shares
 * it.
 */
package app.effect;

import app.sprite.BinImageBank;
import app.graphics.SpriteDraw;
import javax.microedition.lcdui.Image;

public final class TileLayer {
	/**
	 * Read by the weapon offset tables and by the 754–761 range check that gates the gem overlay.
	 */
	protected int groupId;
	private int tileCount;
	/**
	 * Each entry keeps the frame id in bits 0–11, a transform in bits 12–14 and bit 15, which is
	 * copied into flags.
	 */
	private int[] tileIds;
	private int[] xs;
	private int[] ys;
	/**
	 * Key passed to RoleSprites.getSprite to pick the bank; type 0 is also the only type eligible
	 * for the weapon swap and the 101/102 tints.
	 */
	private int[] types;
	/**
	 * Filled only by readWithGroups; after read it keeps whatever it held before.
	 */
	private int[] groups;
	/**
	 * Scratch reference to the bank of the tile being drawn; its currentImage is what gets drawn.
	 */
	private BinImageBank handler = null;
	private int tileWidth;
	private int tileHeight;
	/**
	 * Subtracted from paint's x and y to get the clip position.
	 */
	private int originX;
	private int originY;
	private int[] flags;
	private boolean weaponShown;
	private int weaponLevel;
	private int weaponGem;
	/**
	 * One counter for all instances; gemImage divides it by two to pace the overlay animation.
	 */
	private static int gemFrame = 0;

	public TileLayer(int groupId) {
		this.groupId = 0;

		this.handler = null;

		this.groupId = groupId;
	}
	/**
	 * The group id, weapon state, origin, flags and groups keep their values.
	 */
	protected final void clear() {
		// With tileCount at 0, every draw loop runs zero times, so the null arrays are never
		// touched.
		this.tileCount = 0;
		this.tileWidth = 0;
		this.tileHeight = 0;
		this.tileIds = null;
		this.xs = null;
		this.ys = null;
		this.handler = null;
		this.types = null;
		this.handler = null;
	}
	/**
	 * A level of 1 to 9 selects a weapon image pair and a gem of 1 to 4 an overlay; 0 for either
	 * leaves that part out of the swap.
	 */
	public final void setWeapon(int group, int weaponLevel, int weaponGem) {
		this.weaponShown = true;
		this.weaponLevel = weaponLevel;
		this.weaponGem = weaponGem;
	}
	public final void clearWeapon() {
		this.weaponShown = false;
	}
	public final void paint(int x, int y, int groupTransform, int alphaPct) {
		try {
			int colorMode = -1;
			int callerAlpha = alphaPct;
			// Tiles go from the last index down to 0, so tile 0 is drawn last and ends up on top.
			for (int m = this.tileCount - 1; m >= 0; m--) {
				int frameId = this.tileIds[m] & 0xFFF;
				// Id 85 takes the first image of the level's pair and id 92 the second.
				int variant = frameId == 85 ? 0 : 1;
				if ((this.weaponLevel > 0) && (this.weaponShown) && (this.types[m] == 0)
						&& ((frameId == 85) || (frameId == 92))) {
					// colorMode is not reset here. It keeps the value from the last tile drawn by the
					// other branch, or -1 if there was none. The image index is (weaponLevel -
					// 1) * 2 + variant, so type 3 on id 92 gives 5. Types 1 to 9 use indices 0 to
					// 17, below the gem images at 18 to 28.
					Image weaponImage = (this.weaponLevel >= 1) && (this.weaponLevel <= 9)
							? RoleSprites.weapon.loadImage((this.weaponLevel - 1 << 1) + variant, (byte) colorMode) : null;

					int weaponX = this.xs[m] + weaponOffsetX(this.weaponLevel, variant);
					int weaponY = this.ys[m] + weaponOffsetY(this.weaponLevel);
					SpriteDraw.drawClipped(weaponImage, weaponX, weaponY, x - this.originX, y - this.originY,
							this.tileWidth, this.tileHeight, this.tileIds[m] >> 12 & 0x7, groupTransform, alphaPct);
					// Groups outside 754–761 get the weapon image but never a gem overlay.
					if ((this.weaponGem > 0) && (this.groupId >= 754) && (this.groupId <= 761)) {
						Image overlay = gemImage(this.weaponGem, (byte) colorMode);
						int overlayX = this.xs[m] + gemOffsetX(this.weaponLevel, this.weaponGem);
						int overlayY = this.ys[m] + gemOffsetY(this.weaponLevel, this.weaponGem);
						SpriteDraw.drawClipped(overlay, overlayX, overlayY, x - this.originX, y - this.originY,
								this.tileWidth, this.tileHeight, this.tileIds[m] >> 12 & 0x7, groupTransform, alphaPct);
						// The counter grows once per overlay drawn, so the more overlays are
						// painted each frame, the faster every gem animates.
						this.gemFrame += 1;
					}
				} else {
					// A type with no bank yields null, and the tile is then skipped by the check
					// below.
					this.handler = RoleSprites.getSprite(this.types[m]);
					if ((this.types[m] == 0) && (frameId == 101)) {
						colorMode = 0;
						alphaPct = 60;
					} else if ((this.types[m] == 0) && (frameId == 102)) {
						colorMode = 3;
						alphaPct = 60;
					} else {
						colorMode = -1;
						// Restores the caller's value kept in callerAlpha. Without this, the 60 set for ids
						// 101 and 102 would carry over to every tile drawn after them.
						alphaPct = callerAlpha;
					}
					if (this.handler != null) {
						this.handler.loadImage(frameId, (byte) colorMode);
						if (this.handler.currentImage != null) {
							SpriteDraw.drawClipped(this.handler.currentImage, this.xs[m], this.ys[m], x - this.originX,
									y - this.originY, this.tileWidth, this.tileHeight, this.tileIds[m] >> 12 & 0x7,
									groupTransform, alphaPct);
							// With weaponLevel 0, the gem overlay is drawn over the base
							// weaponImage, only on id 85 tiles and only in groups 754–761.
							if ((this.weaponLevel == 0) && (this.weaponShown) && (this.types[m] == 0) && (frameId == 85)
									&& (this.weaponGem > 0) && (this.groupId >= 754) && (this.groupId <= 761)) {
								Image overlay = gemImage(this.weaponGem, (byte) colorMode);
								int overlayX = this.xs[m] + gemOffsetX(0, this.weaponGem);
								int overlayY = this.ys[m] + gemOffsetY(0, this.weaponGem);
								SpriteDraw.drawClipped(overlay, overlayX, overlayY, x - this.originX, y - this.originY,
										this.tileWidth, this.tileHeight, this.tileIds[m] >> 12 & 0x7, groupTransform,
										alphaPct);
								this.gemFrame += 1;
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			// Any exception ends the loop, so the tiles after the failing one are not drawn in
			// this call.
			ex.printStackTrace();
		}
	}
	// Horizontal shift of the weapon weaponImage, depending on weapon level, group and tile variant.
	private int weaponOffsetX(int type, int variant) {
		// Only variant 0 (id 85) is shifted, by base - 5. Type 9 gives -1 in group 756 and -5 in
		// group 755, and variant 1 always gets 0.
		int base = 0;
		// The type parameter is the weapon level. For example level 6 in group 756 on id 85 gives
		// 7 - 5 = 2, and in group 757 it gives -2.
		switch (type) {
			case 0:
				return 0;
			case 6:
				switch (this.groupId) {
					case 756:
						base = 7;
						break;
					case 757:
						base = 3;
						break;
				}
				return variant == 0 ? base - 5 : 0;
			case 7:
				if (this.groupId == 754 || (this.groupId >= 758 && this.groupId <= 761)) {
					return -2;
				}
				return 0;
			case 8:
				// -2 for groups 690–715 and 754–761, 2 for 596–606, -6 for every other group.
				return this.groupId >= 754 && this.groupId <= 757 ? -2
						: this.groupId >= 758 && this.groupId <= 761 ? -2
						: this.groupId >= 690 && this.groupId <= 715 ? -2 : this.groupId >= 596 && this.groupId <= 606 ? 2 : -6;
			case 9:
				switch (this.groupId) {
					case 705:
					case 706:
					case 709:
					case 710:
						base = -10;
						break;
					case 708:
						base = 7;
						break;
					case 755:
						break;
					case 756:
						base = 4;
						break;
					case 757:
						base = 3;
						break;
					default:
						if (this.groupId >= 596 && this.groupId <= 606) {
							return 0;
						}
						break;
				}
				return variant == 0 ? base - 5 : 0;
			default:
				switch (this.groupId) {
					case 756:
						base = 4;
						break;
					case 757:
						base = 3;
						break;
				}
				return variant == 0 ? base - 5 : 0;
		}
	}
	// Vertical shift of the weapon image, depending on weapon level and group.
	private int weaponOffsetY(int type) {
		// Levels 8 ignore the group and return -2; level 9 in groups 596–606 lifts the image by
		// 13.
		switch (type) {
			case 0:
				return 0;
			case 6:
				switch (this.groupId) {
					case 756:
						return -3;
					case 757:
						return -1;
					default:
						return 0;
				}
			case 7:
				switch (this.groupId) {
					case 754:
						return -2;
					case 755:
					case 757:
						return -4;
					case 756:
						return 2;
					default:
						return 0;
				}
			case 8:
				return -2;
			case 9:
				switch (this.groupId) {
					case 705:
					case 706:
					case 709:
					case 710:
						return -6;
					case 708:
						return -10;
					case 756:
						return -10;
					case 757:
						return -4;
					default:
						if (this.groupId >= 596 && this.groupId <= 606) {
							return -13;
						}
						return 0;
				}
			default:
				switch (this.groupId) {
					case 755:
					case 757:
						return -2;
					case 756:
						return -3;
					default:
						return 0;
				}
		}
	}
	/**
	 * Draws only the tiles of the given group, offset by (dx, dy). Every type
	 * in that group must have a bank, because handler is used directly.
	 */
	public final void paintGroup(int dx, int dy, int group, int colorMode, int alphaTint) {
		// groups holds signed bytes, as readWithGroups does not mask them, so a stored byte of 200
		// only matches group -56.
		for (int i = this.tileCount - 1; i >= 0; i--) {
			if(this.groups[i] != group)
				continue;
			int tileId;
			// frameId keeps the low 12 bits and transform bits 12–14 of the same packed value.
			int frameId = (tileId = this.tileIds[i]) & 0xFFF;
			int transform = tileId >> 12 & 0x7;
			this.handler = RoleSprites.getSprite(this.types[i]);

			this.handler.loadTintedImage(frameId, (byte) colorMode, alphaTint);

			// alphaTint already went into loadTintedImage, so the draw itself uses a fixed 100.
			SpriteDraw.drawImageAlpha(this.handler.currentImage, this.xs[i] + dx, this.ys[i] + dy, transform, 100);
		}
	}
	/**
	 * The static counter moves one image every two steps: frame 0–1 shows base, 2–3 base+1, 4–5
	 * base+2, and 6 wraps to base. Gem 4 alternates two images. The counter is shared by all
	 * layers and grows only when an overlay is drawn.
	 */
	private static Image gemImage(int gem, byte colorMode) {
		// Example: gem 1 with gemFrame 5 gives 5 / 2 = 2, 2 % 3 = 2, image 20. Any gem other than
		// 1 to 4 returns null.
		switch (gem) {
			case 1:
				return RoleSprites.weapon.loadImage(18 + gemFrame / 2 % 3, colorMode);
			case 2:
				return RoleSprites.weapon.loadImage(21 + gemFrame / 2 % 3, colorMode);
			case 3:
				return RoleSprites.weapon.loadImage(24 + gemFrame / 2 % 3, colorMode);
			case 4:
				return RoleSprites.weapon.loadImage(27 + gemFrame / 2 % 2, colorMode);
		}
		return null;
	}
	private static int gemOffsetX(int type, int gem) {
		// Only gems 1 and 2 depend on the weapon level, and only at level 9: gem 1 moves from 7 to
		// 12.
		switch (gem) {
			case 1:
				if (type == 9) {
					return 12;
				}
				return 7;
			case 2:
				if (type == 9) {
					return 9;
				}
				return 4;
			case 3:
				return 7;
			case 4:
				return 7;
		}
		return 0;
	}
	private static int gemOffsetY(int type, int gem) {
		// Gem 1 sits one pixel higher except at level 9; gems 3 and 4 sit 4 and 7 lower.
		switch (gem) {
			case 0:
				return 7;
			case 1:
				if (type == 9) {
					return 0;
				}
				return -1;
			case 2:
				return 0;
			case 3:
				return 4;
			case 4:
				return 7;
		}
		return 0;
	}
	/**
	 * Loads each tile's image in the given color mode without drawing, which leaves handler on the
	 * bank of tile 0.
	 */
	public final void applyMode(int colorMode) {
		for (int i = this.tileCount - 1; i >= 0; i--) {
			int frameId = this.tileIds[i] & 0xFFF;
			this.handler = RoleSprites.getSprite(this.types[i]);
			if (this.handler != null) {
				this.handler.loadImage(frameId, (byte) colorMode);
			}
		}
	}
	protected final void paintAligned(int x, int y, int anchor, int groupTransform, int colorMode,
									  int alphaPct) {
		try {
			// The bits match the Graphics anchor constants BOTTOM (0x20), RIGHT (0x8), HCENTER
			// (0x1) and VCENTER (0x2). For example 0x20 | 0x1 with a 40 x 30 layer moves the point
			// up 30 and left 20.
			if ((anchor & 0x20) == 32) {
				y -= this.tileHeight;
			}
			if ((anchor & 0x8) == 8) {
				x -= this.tileWidth;
			}
			if ((anchor & 0x1) == 1) {
				x -= this.tileWidth >> 1;
			}
			if ((anchor & 0x2) == 2) {
				y -= this.tileHeight >> 1;
			}
			// Unlike paint, x and y are used as given, with no origin subtraction.
			for (int i = this.tileCount - 1; i >= 0; i--) {
				int tileColorMode = colorMode;
				int frameId = this.tileIds[i] & 0xFFF;
				switch (this.types[i]) {
					case 20:
						// Type 20 tiles always load with -1, whatever colorMode is.
						tileColorMode = -1;
				}
				this.handler = RoleSprites.getSprite(this.types[i]);
				try {
					if (this.handler != null) {
						this.handler.loadImage(frameId, (byte) tileColorMode);
						if (this.handler.currentImage != null) {
							SpriteDraw.drawClipped(this.handler.currentImage, this.xs[i], this.ys[i], x, y,
									this.tileWidth, this.tileHeight, this.tileIds[i] >> 12 & 0x7, groupTransform, alphaPct);
						}
					}
				} catch (Exception ex) {
					// This inner catch skips only the failing tile, so the rest of the loop still
					// draws.
					ex.printStackTrace();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	protected final void read(byte[] data, int offset) {
		try {
			int pos = offset;
			// Layout: 1 count byte (0–255), then width, height, originX and originY as 2-byte
			// big-endian values, then 7 bytes per tile: id (2), type (1), x (2), y (2). Three
			// tiles take 9 + 21 = 30 bytes.
			this.tileCount = (data[pos] & 0xFF);

			pos++;

			this.tileWidth = readShortAsInt(data, pos);
			pos += 2;

			this.tileHeight = readShortAsInt(data, pos);
			pos += 2;

			this.originX = readShort(data, pos);
			pos += 2;
			this.originY = readShort(data, pos);
			pos += 2;

			this.tileIds = new int[this.tileCount];
			this.xs = new int[this.tileCount];
			this.ys = new int[this.tileCount];
			this.types = new int[this.tileCount];
			this.flags = new int[this.tileCount];
			for (int k = 0; k < this.tileCount; k++) {
				this.tileIds[k] = readShortAsInt(data, pos);
				pos += 2;
				// A packed id such as 0x9055 is sign-extended to a negative int, yet this gives 1,
				// the transform gives 1 and frameId gives 85.
				this.flags[k] = (this.tileIds[k] >> 15 & 1);
				this.types[k] = (data[pos] & 0xFF);
				pos++;
				this.xs[k] = readShort(data, pos);
				pos += 2;
				this.ys[k] = readShort(data, pos);
				pos += 2;
			}
		} catch (Exception ex) {
			// A short buffer throws here, leaving tileCount set and the arrays only partly filled.
			ex.printStackTrace();
		}
	}
	protected final void readWithGroups(byte[] data, int offset) {
		try {
			int pos = offset;
			// Same layout as read, with one extra group byte after the type, so each tile takes 8
			// bytes.
			this.tileCount = (data[pos] & 0xFF);

			pos++;

			this.tileWidth = readShortAsInt(data, pos);
			pos += 2;

			this.tileHeight = readShortAsInt(data, pos);
			pos += 2;

			this.originX = readShort(data, pos);
			pos += 2;
			this.originY = readShort(data, pos);
			pos += 2;

			this.tileIds = new int[this.tileCount];
			this.xs = new int[this.tileCount];
			this.ys = new int[this.tileCount];
			this.types = new int[this.tileCount];
			this.groups = new int[this.tileCount];
			this.flags = new int[this.tileCount];
			for (int k = 0; k < this.tileCount; k++) {
				this.tileIds[k] = readShortAsInt(data, pos);
				pos += 2;
				this.flags[k] = (this.tileIds[k] >> 15 & 1);
				this.types[k] = (data[pos] & 0xFF);
				pos++;
				this.groups[k] = data[pos];
				pos++;

				this.xs[k] = readShort(data, pos);
				pos += 2;
				this.ys[k] = readShort(data, pos);
				pos += 2;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	private static short readShort(byte[] data, int pos) {
		// The high byte keeps its sign and the low byte is masked, so bytes 0xFF 0xFE give -2.
		return (short) (data[pos] << 8 | data[(pos + 1)] & 0xFF);
	}
	private static int readShortAsInt(byte[] data, int pos) {
		// The short is sign-extended, so widths and ids above 0x7FFF come out negative.
		return readShort(data, pos);
	}
}
