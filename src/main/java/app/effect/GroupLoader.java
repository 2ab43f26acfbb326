package app.effect;

import app.sprite.BinImageBank;

public final class GroupLoader {
	private TileLayer[] groupSlots;
	private TileLayer currentGroup;
	private int groupCount = 0;
	private int nextSlot = 0;
	private BinImageBank dataFile;

	public GroupLoader(String fileName, int count) {
		// If opening the file fails, only a message is printed. dataFile stays null, so the first
		// request for a group not yet cached then throws.
		try {
			this.dataFile = new BinImageBank(fileName);
			this.dataFile.closeStream();
		} catch (Exception ex) {
			String msg = new StringBuffer().append("error when new SimpleGroups's binData!").append(ex.getMessage()).toString();
			System.out.println(msg);
		}

		this.groupCount = count;
		this.groupSlots = new TileLayer[this.groupCount];
		this.currentGroup = null;
	}

	/**
	 * All draw methods are no-ops until a group has been loaded.
	 */
	public final void drawGroup(int flags, int dy, int group, int colorMode, int alphaTint) {
		if (this.currentGroup == null) {
			return;
		}

		this.currentGroup.paintGroup(0, dy, group, colorMode, alphaTint);
	}

	public final void drawDefault(int flags, int anchor, int x, int y, int mode) {
		if (this.currentGroup == null) {
			return;
		}

		this.currentGroup.paintAligned(120, 200, 3, 0, -1, 100);
	}

	public final void drawAt(int x, int y, int groupTransform, int alphaPct) {
		if (this.currentGroup == null) {
			return;
		}

		this.currentGroup.paint(x, y, groupTransform, alphaPct);
	}

	public final void drawGroupFrame(int x, int y, int anchor, int groupTransform, int colorMode, int alphaPct) {
		if (this.currentGroup == null) {
			System.out.println("simplegroup is null");
		} else {
			// A negative colorMode selects the four-argument paint, which uses groupTransform and
			// alphaPct. Any exception from either paint is printed, not rethrown.
			if (colorMode < 0) {
				try {
					this.currentGroup.paint(x, y, groupTransform, alphaPct);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			} else {
				try {
					this.currentGroup.paintAligned(x, y, anchor, groupTransform, colorMode, alphaPct);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
		}
	}

	/**
	 * The index is the group index given to loadGroup, and mode 0 is then applied to that
	 * layer.
	 */
	public final void resetGroup(int index, int tag) {
		this.loadGroup(index);
		this.currentGroup.applyMode(0);
	}

	public final void setPart(int group, int weaponLevel, int weaponGem) {
		if (this.currentGroup != null) {
			this.currentGroup.setWeapon(1, weaponLevel, weaponGem);
		}

	}

	/**
	 * Returns the layer whose groupId equals index. It checks the current layer first, then the
	 * cached slots, then the first empty slot, and only then replaces a slot. Every path clears
	 * the weapon, including a cache hit. groupCount must be at least 1, or the replacement step
	 * indexes past an empty array.
	 */
	public final TileLayer loadGroup(int index) {
		int i;
		if (this.currentGroup == null || this.currentGroup.groupId != index) {
			for (i = 0; i < this.groupCount; ++i) {
				if (this.groupSlots[i] != null && this.groupSlots[i].groupId == index) {
					this.currentGroup = this.groupSlots[i];
					this.currentGroup.clearWeapon();
					return this.currentGroup;
				}
			}

			for (i = 0; i < this.groupCount; ++i) {
				if (this.groupSlots[i] == null) {
					this.groupSlots[i] = new TileLayer(index);
					this.groupSlots[i].read(this.dataFile.getData(), this.dataFile.frameOffset(index));
					this.currentGroup = this.groupSlots[i];
					this.currentGroup.clearWeapon();
					return this.currentGroup;
				}
			}

			// All slots are in use: replace them in round-robin order.
			this.currentGroup = null;
            // The new layer is read before the old slot is cleared. If the read throws,
            // currentGroup stays null and the slot array is unchanged.
            this.currentGroup = new TileLayer(index);
            this.currentGroup.read(this.dataFile.getData(), this.dataFile.frameOffset(index));
			this.groupSlots[this.nextSlot].clear();
			this.groupSlots[this.nextSlot] = null;
			this.groupSlots[this.nextSlot] = this.currentGroup;
			++this.nextSlot;
			this.nextSlot %= this.groupCount;
			this.currentGroup.clearWeapon();
			return this.currentGroup;
		} else {
			this.currentGroup.clearWeapon();
			return this.currentGroup;
		}
	}

	/**
	 * Shares the slot cache with loadGroup. A layer that loadGroup already built is returned as it
	 * stands, so the cached layer is not reread here. New layers are read with readWithGroups, and
	 * the weapon is never cleared.
	 */
	public final TileLayer loadGroupNoPlay(int index) {
		if (this.currentGroup == null || this.currentGroup.groupId != index) {
			int i;
			for (i = 0; i < this.groupCount; ++i) {
				if (this.groupSlots[i] != null && this.groupSlots[i].groupId == index) {
					this.currentGroup = this.groupSlots[i];
					return this.currentGroup;
				}
			}

			for (i = 0; i < this.groupCount; ++i) {
				if (this.groupSlots[i] == null) {
					this.groupSlots[i] = new TileLayer(index);
                    this.groupSlots[i].readWithGroups(this.dataFile.getData(), this.dataFile.frameOffset(index));
					this.currentGroup = this.groupSlots[i];
					return this.currentGroup;
				}
			}

			// All slots are in use: replace them in round-robin order.
			this.currentGroup = null;
            this.currentGroup = new TileLayer(index);
            this.currentGroup.readWithGroups(this.dataFile.getData(), this.dataFile.frameOffset(index));
			this.groupSlots[this.nextSlot].clear();
			this.groupSlots[this.nextSlot] = null;
			this.groupSlots[this.nextSlot] = this.currentGroup;
			++this.nextSlot;
			this.nextSlot %= this.groupCount;
			return this.currentGroup;
		} else {
			return this.currentGroup;
		}
	}
}
