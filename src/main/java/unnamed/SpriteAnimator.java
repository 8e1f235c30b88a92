package unnamed;

import javax.microedition.lcdui.Graphics;

/** Stores data for plotting sprite frames */
public abstract class SpriteAnimator {
	private int timer;
	private int frameIndex;
	private int direction;
	private int animId;
	private int frameOffset;
	private MapData model;
	/**
	 * Bit 1 holds the timer and raises 4 on each step. Bit 2 plays backward, bit 4 marks that the
	 * sequence passed its end, and bit 8 stops on the end frame instead of looping.
	 */
	private int flags;
	/**
	 * Written by computeParts: 0-3 hold the table-1 box, 4-7 the table-2 box, 8-9 the table-1
	 * horizontal edges swapped, and 10-11 the midpoints.
	 */
	public short[] partOffsets;
	public final void setFlags(final int n) {
		this.flags |= n;
	}
	/**
	 * True only when every bit of n is set.
	 */
	public final boolean hasFlags(final int n) {
		return (this.flags & n) == n;
	}
	public final void clearFlags(final int n) {
		this.flags &= ~n;
	}
	/**
	 * Clears only the low four bits. Higher flags persist.
	 */
	public final void reset() {
		this.clearFlags(15);
		this.timer = 0;
		this.frameIndex = 0;
		this.frameOffset = 0;
		this.direction = 0;
	}
	/**
	 * Flag 1 is set before setAnimation so the timer starts at -1. The start frame n2 then
	 * overrides setAnimation's choice.
	 */
	public final void begin(final int n, final int n2, final int n3) {
		this.setFlags(1);
		this.setAnimation(n);
		this.frameIndex = n2;
	}
	/**
	 * Negative ids are refused with no state change. Backward play starts at entryValues[id] - 1.
	 * Clears end flag 4.
	 */
	public final boolean setAnimation(final int n) {
		if (n < 0) {
			return false;
		}
		this.animId = n;
		if (this.hasFlags(2)) {
			this.frameIndex = this.model.entryValues[this.animId] - 1;
		}
		else {
			this.frameIndex = 0;
		}
		if (this.hasFlags(1)) {
			this.timer = -1;
		}
		else {
			this.timer = 0;
		}
		this.clearFlags(4);
		this.computeParts();
		return true;
	}
	/**
	 * Entries 0 and 2 are horizontal edges, 1 and 3 vertical. Facing -1 negates and swaps the
	 * horizontal edges so left stays at or below right. Table {-4, -20, 6, 0} gives parts 0, 2, 10
	 * = -4, 6, 1, or -6, 4, -1 when mirrored. >> 1 floors: -3 >> 1 is -2.
	 */
	public final void computeParts() {
		// The two kinds come back in different static buffers, so both stay valid together.
		final short[] array = this.loadPartTable((byte)1, this.animId, this.frameIndex);
		final short[] array2 = this.loadPartTable((byte)2, this.animId, this.frameIndex);
		this.setPart(1, array[1]);
		this.setPart(3, array[3]);
		this.setPart(5, array2[1]);
		this.setPart(7, array2[3]);
		this.setPart(11, array[1] + array[3] >> 1);
		if (this.direction == -1) {
			this.setPart(0, -array[2]);
			this.setPart(2, -array[0]);
			this.setPart(4, -array2[2]);
			this.setPart(6, -array2[0]);
			this.setPart(8, -array[2]);
			this.setPart(9, -array[0]);
			this.setPart(10, -(array[2] + array[0] >> 1));
		}
		else {
			this.setPart(0, array[0]);
			this.setPart(2, array[2]);
			this.setPart(4, array2[0]);
			this.setPart(6, array2[2]);
			this.setPart(8, array[2]);
			this.setPart(9, array[0]);
			this.setPart(10, array[2] + array[0] >> 1);
		}
	}
	public final void setPart(final int n, final int n2) {
		this.partOffsets[n] = (short)n2;
	}
	public final void setDirection(final int direction) {
		this.direction = direction;
	}
	public final int getDirection() {
		return this.direction;
	}
	/**
	 * Sets -1 whatever the argument. A timer of -1 stretches the current frame by one call.
	 */
	public final void expireTimer(final int timer) {
		this.timer = -1;
	}
	public final int getTimer() {
		return this.timer;
	}
	public final int getFrameIndex() {
		return this.frameIndex;
	}
	public final void setOffset(final int frameOffset) {
		this.frameOffset = frameOffset;
	}
	public final int getAnimId() {
		return this.animId;
	}
	public final int getFrameCount(final int n) {
		return this.model.entryValues[n];
	}
	public final int getElapsed() {
		return this.timer;
	}
	public final void resetTimer(final int timer) {
		this.timer = -1;
	}
	public final int getFrameNumber() {
		return this.frameIndex;
	}
	/**
	 * Same stepping as advanceFrame, but on external state: array[0] is the frame and array[1] the
	 * timer.
	 */
	public final void advanceFrameOf(final int n, final short[] array) {
		if (n < 0) {
			return;
		}
		if (this.hasFlags(2)) {
			if (!this.hasFlags(1)) {
				array[1] += 3;
			}
			else {
				this.setFlags(4);
			}
			final short n2 = this.model.entryOffsets[n];
			try {
				if (array[1] >= ((this.model.pairs[n2 + (array[0] << 1)] >> 10 & 0x1F) + this.frameOffset) * 3) {
					this.frameOffset = 0;
				}
				else {
					return;
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			array[1] = 0;
			array[0]--;
			if (array[0] >= 0) {
				this.computeParts();
				return;
			}
			this.setFlags(4);
			if (!this.hasFlags(8)) {
				array[0] = (short)(this.model.entryValues[n] - 1);
				this.computeParts();
				return;
			}
			array[0]++;
		}
		else {
			if (!this.hasFlags(1)) {
				array[1] += 3;
			}
			else {
				this.setFlags(4);
			}
			final short n3 = this.model.entryOffsets[n];
			try {
				if (array[1] >= ((this.model.pairs[n3 + (array[0] << 1)] >> 10 & 0x1F) + this.frameOffset) * 3) {
					this.frameOffset = 0;
				}
				else {
					return;
				}
			}
			catch (Exception ex2) {
				ex2.printStackTrace();
			}
			array[1] = 0;
			array[0]++;
			if (array[0] < (this.model.entryValues[n] & 0xFF)) {
				this.computeParts();
				return;
			}
			this.setFlags(4);
			if (!this.hasFlags(8)) {
				array[0] = 0;
				this.computeParts();
				return;
			}
			array[0]--;
		}
	}
	/**
	 * Adds 3 per call unless flag 1 holds the timer. A frame ends at (duration + frameOffset) * 3,
	 * with duration in bits 10-14 of the frame's first pairs entry, so duration 4 lasts 4 calls.
	 * frameOffset is cleared when the frame ends.
	 */
	public final void advanceFrame() {
		if (this.animId < 0) {
			return;
		}
		if (this.hasFlags(2)) {
			if (!this.hasFlags(1)) {
				this.timer += 3;
			}
			else {
				this.setFlags(4);
			}
			final short n = this.model.entryOffsets[this.animId];
			try {
				if (this.timer >= ((this.model.pairs[n + (this.frameIndex << 1)] >> 10 & 0x1F) + this.frameOffset) * 3) {
					this.frameOffset = 0;
				}
				else {
					return;
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			this.timer = 0;
			--this.frameIndex;
			if (this.frameIndex >= 0) {
				this.computeParts();
				return;
			}
			this.setFlags(4);
			if (!this.hasFlags(8)) {
				this.frameIndex = this.model.entryValues[this.animId] - 1;
				this.computeParts();
				return;
			}
			++this.frameIndex;
		}
		else {
			if (!this.hasFlags(1)) {
				this.timer += 3;
			}
			else {
				this.setFlags(4);
			}
			final short n2 = this.model.entryOffsets[this.animId];
			try {
				if (this.timer >= ((this.model.pairs[n2 + (this.frameIndex << 1)] >> 10 & 0x1F) + this.frameOffset) * 3) {
					this.frameOffset = 0;
				}
				else {
					return;
				}
			}
			catch (Exception ex2) {
				ex2.printStackTrace();
			}
			this.timer = 0;
			++this.frameIndex;
			// The forward frame count uses only the low byte of entryValues.
			if (this.frameIndex < (this.model.entryValues[this.animId] & 0xFF)) {
				this.computeParts();
				return;
			}
			this.setFlags(4);
			if (!this.hasFlags(8)) {
				this.frameIndex = 0;
				this.computeParts();
				return;
			}
			--this.frameIndex;
		}
	}
	private static short[] scratchA;
	private static short[] scratchB;
	/**
	 * A frame's cell is the low 10 bits of its first pairs entry. cellTiles holds one group byte
	 * per kind for each cell, and each group is 4 shorts. The static buffer returned is
	 * overwritten by the next call of the same kind. Other kinds give null.
	 */
	private short[] loadPartTable(final byte b, final int n, final int n2) {
		final int n3 = this.model.pairs[this.model.entryOffsets[n] + (n2 << 1)] & 0x3FF;
		switch (b) {
			case 1: {
				final int n4 = (this.model.cellTiles[n3 << 1] & 0xFF) << 2;
				System.arraycopy(this.model.groups, n4, SpriteAnimator.scratchB, 0, 4);
				return SpriteAnimator.scratchB;
			}
			case 2 : {
				final int n5 = (this.model.cellTiles[(n3 << 1) + 1] & 0xFF) << 2;
				System.arraycopy(this.model.altGroups, n5, SpriteAnimator.scratchA, 0, 4);
				return SpriteAnimator.scratchA;
			}
			default: {
				return null;
			}
		}
	}
	/**
	 * Kind entries are 5 bytes apart. The first 4 are copied into a new array.
	 */
	public final byte[] readHeader() {
		final int n = this.model.entryKinds[this.animId] * 5;
		final byte[] array;
		System.arraycopy(this.model.records, n, (array = new byte[4]), 0, array.length);
		return array;
	}
	/**
	 * Resolves each resource slot from the given table (or the model's default one) and draws the frame.
	 */
	public final void drawPose(
		final Graphics graphics, 
		final int n, 
		final int i, 
		final int n2, 
		final int n3, 
		final boolean b, 
		final short[] array) {
		// A slot's high byte picks its image: 0 is the base tileIds entry, k is tileLinks entry
		// k-1. The low byte is the blend amount, so 0x0280 uses tileLinks[j][1] at 128.
		final short[] array2 = (array == null) ? this.model.mapState : array;
		for (int j = 0; j < this.model.getCount(); ++j) {
			final int n4 = array2[j] >> 8 & 0xFF;
			final int n5 = array2[j] & 0xFF;
			this.model.baseIds[j] = ((n4 == 0) ? this.model.tileIds[j] : this.model.tileLinks[j][n4 - 1]);
			MapData.resources[this.model.baseIds[j]].blendFrom(MapData.resources[this.model.tileIds[j]], n5);
		}
		this.drawParts(graphics, n, i, n2, n3, b);
	}
	/**
	 * Extras pack the value index in bits 18-27, signed 9-bit x in bits 9-17, signed 9-bit y in
	 * bits 0-8 and a transform in bits 28-30. A values entry holds the resource id in its high 16
	 * bits and the image in its low 16. Parts with a null resource are skipped.
	 */
	public final void drawParts(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final boolean b) {
		final int n5 = this.model.pairs[this.model.entryOffsets[n] + (n2 << 1)] & 0x3FF;
		for (int i = 0; i < this.model.cellFlags[n5]; ++i) {
			final int n6 = this.model.cellOffsets[n5] + i;
			int n7 = this.model.extras[n6] >> 18 & 0x3FF;
			int n8 = this.model.extras[n6] >> 9 & 0x1FF;
			int n11 = this.model.extras[n6] & 0x1FF;
			int n9 = this.model.extras[n6] >> 28 & 0x7;
			// Sign-extends 9 bits: 0x1F0 becomes -16.
			if ((n8 & 0x100) != 0x0) {
				n8 |= 0xFFFFFE00;
			}
			if ((n11 & 0x100) != 0x0) {
				n11 |= 0xFFFFFE00;
			}
			final int n10 = this.model.values[n7] >> 16 & 0xFFFF;
			n7 = (this.model.values[n7] & 0xFFFF);
			final Effect resource;
			if ((resource = this.model.getResource(n10)) == null) {
				continue;
			}
			// Remaps the transform and reflects x across the origin by the part's width. For codes
			// 6 and 7, its height spans x.
			if (b) {
				switch (n9) {
					case 0: {
						n9 = 4;
						break;
					}
					case 4: {
						n9 = 0;
						break;
					}
					case 2: {
						n9 = 5;
						break;
					}
					case 5: {
						n9 = 2;
						break;
					}
					case 1: {
						n9 = 6;
						break;
					}
					case 3: {
						n9 = 7;
						break;
					}
				}
				if (n9 == 6 || n9 == 7) {
					n8 = -n8 - resource.heightOf(n7);
				}
				else {
					n8 = -n8 - resource.widthOf(n7);
				}
			}
			// Anchor 20 is Graphics.TOP | Graphics.LEFT.
			resource.drawPart(graphics, n7, n3 + n8, n4 + n11, 20, n9);
		}
	}
	/**
	 * The second pairs entry of each frame holds four 4-bit fields. For 0x3A52, getLow4, getHigh4,
	 * getBits8 and getBits12 give 2, 5, 10 and 3.
	 */
	public final boolean hasExtra(final int n, final int n2) {
		if (this.model.pairs[this.model.entryOffsets[n] + ((n2 << 1) + 1)] != 0x0) {
			return true;
		}
		return false;
	}
	public final int getLow4(final int n, final int n2) {
		return (this.model.pairs[this.model.entryOffsets[n] + ((n2 << 1) + 1)] & 0xF);
	}
	public final int getHigh4(final int n, final int n2) {
		return (this.model.pairs[this.model.entryOffsets[n] + ((n2 << 1) + 1)] & 0xF0) >> 4;
	}
	public final int getBits8(final int n, final int n2) {
		return (this.model.pairs[this.model.entryOffsets[n] + ((n2 << 1) + 1)] & 0xF00) >> 8;
	}
	public final int getBits12(final int n, final int n2) {
		return (this.model.pairs[this.model.entryOffsets[n] + ((n2 << 1) + 1)] & 0xF000) >> 12;
	}
	/**
	 * Draws like drawParts, but n is a cell index used as given.
	 */
	public final void drawPartsSimple(final Graphics graphics, final int n, final int n2, final int n3, final boolean b) {
		for (int i = 0; i < this.model.cellFlags[n]; ++i) {
			final int n5 = this.model.cellOffsets[n] + i;
			int n6 = this.model.extras[n5] >> 18 & 0x3FF;
			final int n7 = this.model.extras[n5] >> 9 & 0x1FF;
			final int n8 = this.model.extras[n5] & 0x1FF;
			int n9 = this.model.extras[n5] >> 28 & 0x7;
			int n10 = ((n7 & 0x100) != 0x0) ? (n7 | 0xFFFFFE00) : n7;
			final int n11 = ((n8 & 0x100) != 0x0) ? (n8 | 0xFFFFFE00) : n8;
			final int n12 = this.model.values[n6] >> 16 & 0xFFFF;
			n6 = (this.model.values[n6] & 0xFFFF);
			final Effect resource;
			if ((resource = this.model.getResource(n12)) == null) {
				continue;
			}
			if (b) {
				switch (n9) {
					case 0: {
						n9 = 4;
						break;
					}
					case 4: {
						n9 = 0;
						break;
					}
					case 2: {
						n9 = 5;
						break;
					}
					case 5: {
						n9 = 2;
						break;
					}
					case 1: {
						n9 = 6;
						break;
					}
					case 3: {
						n9 = 7;
						break;
					}
				}
				if (n9 == 6 || n9 == 7) {
					n10 = -n10 - resource.heightOf(n6);
				}
				else {
					n10 = -n10 - resource.widthOf(n6);
				}
			}
			resource.drawPart(graphics, n6, n2 + n10, n3 + n11, 20, n9);
		}
	}
	public SpriteAnimator(final MapData model) {
		super();
		this.partOffsets = new short[12];
		this.model = model;
	}
	static {
		SpriteAnimator.scratchA = new short[4];
		SpriteAnimator.scratchB = new short[4];
	}
}
