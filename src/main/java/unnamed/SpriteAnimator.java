/*
 * Plays and draws frame-based sprite animations from a MapData model. setAnimation or begin picks
 * an animation, and advanceFrame (or advanceFrameOf for caller-held state) steps through its
 * frames by each frame's duration. Each frame change calls computeParts, which refreshes the
 * twelve partOffsets box values for the current frame and direction. drawParts, drawPartsSimple
 * and drawPose render a frame's parts through the model's resources. Bits in flags steer playback:
 * 1 holds the timer and sets 4 on every step, 2 plays frames backwards, 4 marks that the end was
 * passed, and 8 holds the end frame instead of looping.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** Stores data for plotting sprite frames */
public abstract class SpriteAnimator {
	/**
	 * Rises by 3 per advance; a frame ends when the timer reaches three times that frame's
	 * duration.
	 */
	private int timer;
	private int frameIndex;
	/**
	 * -1 mirrors the x values in computeParts; any other value leaves them as stored.
	 */
	private int direction;
	private int animId;
	/**
	 * Extra duration added to the next frame that completes, then cleared to 0.
	 */
	private int frameOffset;
	private MapData model;
	private int flags;
	/**
	 * 0-3 are box 1 edges, 4-7 box 2 edges, 8 and 9 box 1's x edges taken from its stored right
	 * and left sides, and 10 and 11 box 1's centre x and y.
	 */
	public short[] partOffsets;
	public final void setFlags(final int mask) {
		this.flags |= mask;
	}
	/**
	 * True only when every bit of mask is set.
	 */
	public final boolean hasFlags(final int mask) {
		return (this.flags & mask) == mask;
	}
	public final void clearFlags(final int mask) {
		this.flags &= ~mask;
	}
	public final void reset() {
		// Only bits 1, 2, 4 and 8 are cleared; animId and any higher flag bits survive.
		this.clearFlags(15);
		this.timer = 0;
		this.frameIndex = 0;
		this.frameOffset = 0;
		this.direction = 0;
	}
	/**
	 * Flag 1 is set before setAnimation so the timer starts at -1. The start frame then
	 * overrides setAnimation's choice.
	 */
	public final void begin(final int anim, final int frame, final int n3) {
		this.setFlags(1);
		this.setAnimation(anim);
		this.frameIndex = frame;
	}
	/**
	 * A negative anim changes nothing and returns false. With flag 2 (backwards), playback starts
	 * on the last frame. Clearing flag 4 drops the end marker left by the previous animation.
	 */
	public final boolean setAnimation(final int anim) {
		if (anim < 0) {
			return false;
		}
		this.animId = anim;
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
	 * Each box is x0, y0, x1, y1. Mirroring negates and swaps the x edges so left stays below
	 * right: box 1 x from -4 to 10 becomes -10 to 4, and the centre (10 + -4) >> 1 = 3 becomes -3.
	 * The y values are never mirrored; + binds tighter than >>.
	 */
	public final void computeParts() {
		final short[] box1 = this.loadPartTable((byte)1, this.animId, this.frameIndex);
		final short[] box2 = this.loadPartTable((byte)2, this.animId, this.frameIndex);
		this.setPart(1, box1[1]);
		this.setPart(3, box1[3]);
		this.setPart(5, box2[1]);
		this.setPart(7, box2[3]);
		this.setPart(11, box1[1] + box1[3] >> 1);
		if (this.direction == -1) {
			this.setPart(0, -box1[2]);
			this.setPart(2, -box1[0]);
			this.setPart(4, -box2[2]);
			this.setPart(6, -box2[0]);
			this.setPart(8, -box1[2]);
			this.setPart(9, -box1[0]);
			this.setPart(10, -(box1[2] + box1[0] >> 1));
		}
		else {
			this.setPart(0, box1[0]);
			this.setPart(2, box1[2]);
			this.setPart(4, box2[0]);
			this.setPart(6, box2[2]);
			this.setPart(8, box1[2]);
			this.setPart(9, box1[0]);
			this.setPart(10, box1[2] + box1[0] >> 1);
		}
	}
	public final void setPart(final int index, final int value) {
		this.partOffsets[index] = (short)value;
	}
	public final void setDirection(final int direction) {
		this.direction = direction;
	}
	public final int getDirection() {
		return this.direction;
	}
	/**
	 * The argument is not read. A timer of -1 makes the next frame last one advance longer: with
	 * duration 4 the timer goes 2, 5, 8, 11, 14 and the frame changes on the fifth call.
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
	public final int getFrameCount(final int anim) {
		return this.model.entryValues[anim];
	}
	public final int getElapsed() {
		return this.timer;
	}
	/**
	 * Same effect as expireTimer.
	 */
	public final void resetTimer(final int timer) {
		this.timer = -1;
	}
	public final int getFrameNumber() {
		return this.frameIndex;
	}
	/**
	 * Same stepping as advanceFrame, but on external state: state[0] is the frame and state[1] the
	 * timer.
	 */
	public final void advanceFrameOf(final int anim, final short[] state) {
		if (anim < 0) {
			return;
		}
		if (this.hasFlags(2)) {
			if (!this.hasFlags(1)) {
				state[1] += 3;
			}
			else {
				this.setFlags(4);
			}
			final short offset = this.model.entryOffsets[anim];
			try {
				// The duration is bits 10-14 of the frame's first pairs entry.
				if (state[1] >= ((this.model.pairs[offset + (state[0] << 1)] >> 10 & 0x1F) + this.frameOffset) * 3) {
					this.frameOffset = 0;
				}
				else {
					return;
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			// If reading the duration throws, the trace is printed and the frame advances anyway.
			state[1] = 0;
			state[0]--;
			if (state[0] >= 0) {
				this.computeParts();
				return;
			}
			this.setFlags(4);
			if (!this.hasFlags(8)) {
				state[0] = (short)(this.model.entryValues[anim] - 1);
				this.computeParts();
				return;
			}
			state[0]++;
		}
		else {
			if (!this.hasFlags(1)) {
				state[1] += 3;
			}
			else {
				this.setFlags(4);
			}
			final short offset = this.model.entryOffsets[anim];
			try {
				if (state[1] >= ((this.model.pairs[offset + (state[0] << 1)] >> 10 & 0x1F) + this.frameOffset) * 3) {
					this.frameOffset = 0;
				}
				else {
					return;
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			state[1] = 0;
			state[0]++;
			if (state[0] < (this.model.entryValues[anim] & 0xFF)) {
				this.computeParts();
				return;
			}
			this.setFlags(4);
			if (!this.hasFlags(8)) {
				state[0] = 0;
				this.computeParts();
				return;
			}
			state[0]--;
		}
	}
	/**
	 * Without flag 1, a frame with duration 4 and no offset lasts exactly 4 calls. Passing the end
	 * sets flag 4 and wraps to the first frame (forward) or the last (backward), unless flag 8
	 * keeps the index on the end frame.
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
			final short offset = this.model.entryOffsets[this.animId];
			try {
				if (this.timer >= ((this.model.pairs[offset + (this.frameIndex << 1)] >> 10 & 0x1F) + this.frameOffset) * 3) {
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
			// Undoes the step below frame 0; the frame is unchanged, so the parts need no refresh.
			++this.frameIndex;
		}
		else {
			if (!this.hasFlags(1)) {
				this.timer += 3;
			}
			else {
				this.setFlags(4);
			}
			final short offset = this.model.entryOffsets[this.animId];
			try {
				if (this.timer >= ((this.model.pairs[offset + (this.frameIndex << 1)] >> 10 & 0x1F) + this.frameOffset) * 3) {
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
			++this.frameIndex;
			// The low byte of entryValues is the frame count here.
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
	 * The low 10 bits of the frame's first pairs entry select the cell, whose two cellTiles bytes
	 * index 4-short records in groups and altGroups. Results land in static arrays shared by every
	 * instance, so each result holds only until the next call of the same kind. Kinds other than 1
	 * and 2 give null.
	 */
	private short[] loadPartTable(final byte kind, final int anim, final int frame) {
		final int cell = this.model.pairs[this.model.entryOffsets[anim] + (frame << 1)] & 0x3FF;
		switch (kind) {
			case 1: {
				final int offset = (this.model.cellTiles[cell << 1] & 0xFF) << 2;
				System.arraycopy(this.model.groups, offset, SpriteAnimator.scratchB, 0, 4);
				return SpriteAnimator.scratchB;
			}
			case 2 : {
				final int offset = (this.model.cellTiles[(cell << 1) + 1] & 0xFF) << 2;
				System.arraycopy(this.model.altGroups, offset, SpriteAnimator.scratchA, 0, 4);
				return SpriteAnimator.scratchA;
			}
			default: {
				return null;
			}
		}
	}
	/**
	 * Records are 5 bytes per entry kind and only the first 4 are copied: kind 3 gives bytes
	 * 15-18.
	 */
	public final byte[] readHeader() {
		final int offset = this.model.entryKinds[this.animId] * 5;
		final byte[] header;
		System.arraycopy(this.model.records, offset, (header = new byte[4]), 0, header.length);
		return header;
	}
	/**
	 * Resolves each resource slot from the given table (or the model's default one) and draws the frame.
	 */
	public final void drawPose(
		final Graphics graphics, 
		final int anim, 
		final int frame, 
		final int x, 
		final int y, 
		final boolean flipped, 
		final short[] slotStates) {
		// Each state packs a link in the high byte and a blend amount in the low byte: 0x0203 uses
		// tileLinks[j][1] with amount 3, while link 0 keeps tileIds[j].
		final short[] states = (slotStates == null) ? this.model.mapState : slotStates;
		for (int j = 0; j < this.model.getCount(); ++j) {
			final int link = states[j] >> 8 & 0xFF;
			final int amount = states[j] & 0xFF;
			this.model.baseIds[j] = ((link == 0) ? this.model.tileIds[j] : this.model.tileLinks[j][link - 1]);
			MapData.resources[this.model.baseIds[j]].blendFrom(MapData.resources[this.model.tileIds[j]], amount);
		}
		this.drawParts(graphics, anim, frame, x, y, flipped);
	}
	/**
	 * Each extras word holds the transform in bits 28-30, the module in bits 18-27, dx in bits
	 * 9-17 and dy in bits 0-8. values[module] then splits into a resource id (high 16 bits) and
	 * the module inside that resource. Parts whose resource is null are skipped.
	 */
	public final void drawParts(final Graphics graphics, final int anim, final int frame, final int x, final int y, final boolean flipped) {
		final int cell = this.model.pairs[this.model.entryOffsets[anim] + (frame << 1)] & 0x3FF;
		for (int i = 0; i < this.model.cellFlags[cell]; ++i) {
			final int part = this.model.cellOffsets[cell] + i;
			int module = this.model.extras[part] >> 18 & 0x3FF;
			int dx = this.model.extras[part] >> 9 & 0x1FF;
			int dy = this.model.extras[part] & 0x1FF;
			int transform = this.model.extras[part] >> 28 & 0x7;
			// dx and dy are 9-bit signed values: 0x1F0 becomes -16.
			if ((dx & 0x100) != 0x0) {
				dx |= 0xFFFFFE00;
			}
			if ((dy & 0x100) != 0x0) {
				dy |= 0xFFFFFE00;
			}
			final int resourceId = this.model.values[module] >> 16 & 0xFFFF;
			module = (this.model.values[module] & 0xFFFF);
			final Effect resource;
			if ((resource = this.model.getResource(resourceId)) == null) {
				continue;
			}
			// Flipping remaps the transform and reflects dx about x: dx 5 with width 12 gives -17,
			// so a part spanning 5..17 now spans -17..-5. Transforms 6 and 7 use the module height
			// as the drawn width.
			if (flipped) {
				switch (transform) {
					case 0: {
						transform = 4;
						break;
					}
					case 4: {
						transform = 0;
						break;
					}
					case 2: {
						transform = 5;
						break;
					}
					case 5: {
						transform = 2;
						break;
					}
					case 1: {
						transform = 6;
						break;
					}
					case 3: {
						transform = 7;
						break;
					}
				}
				if (transform == 6 || transform == 7) {
					dx = -dx - resource.heightOf(module);
				}
				else {
					dx = -dx - resource.widthOf(module);
				}
			}
			// Anchor 20 is Graphics.TOP | Graphics.LEFT.
			resource.drawPart(graphics, module, x + dx, y + dy, 20, transform);
		}
	}
	/**
	 * The second pairs entry of each frame holds four 4-bit fields. For 0x3A52, getBits0, getBits4,
	 * getBits8 and getBits12 give 2, 5, 10 and 3.
	 */
	public final boolean hasExtra(final int anim, final int frame) {
		if (this.model.pairs[this.model.entryOffsets[anim] + ((frame << 1) + 1)] != 0x0) {
			return true;
		}
		return false;
	}
	public final int getBits0(final int anim, final int frame) {
		return (this.model.pairs[this.model.entryOffsets[anim] + ((frame << 1) + 1)] & 0xF);
	}
	public final int getBits4(final int anim, final int frame) {
		return (this.model.pairs[this.model.entryOffsets[anim] + ((frame << 1) + 1)] & 0xF0) >> 4;
	}
	public final int getBits8(final int anim, final int frame) {
		return (this.model.pairs[this.model.entryOffsets[anim] + ((frame << 1) + 1)] & 0xF00) >> 8;
	}
	public final int getBits12(final int anim, final int frame) {
		return (this.model.pairs[this.model.entryOffsets[anim] + ((frame << 1) + 1)] & 0xF000) >> 12;
	}
	/**
	 * Draws like drawParts, but cell is a cell index used as given.
	 */
	public final void drawPartsSimple(final Graphics graphics, final int cell, final int x, final int y, final boolean flipped) {
		for (int i = 0; i < this.model.cellFlags[cell]; ++i) {
			final int part = this.model.cellOffsets[cell] + i;
			int module = this.model.extras[part] >> 18 & 0x3FF;
			final int rawX = this.model.extras[part] >> 9 & 0x1FF;
			final int rawY = this.model.extras[part] & 0x1FF;
			int transform = this.model.extras[part] >> 28 & 0x7;
			int dx = ((rawX & 0x100) != 0x0) ? (rawX | 0xFFFFFE00) : rawX;
			final int dy = ((rawY & 0x100) != 0x0) ? (rawY | 0xFFFFFE00) : rawY;
			final int resourceId = this.model.values[module] >> 16 & 0xFFFF;
			module = (this.model.values[module] & 0xFFFF);
			final Effect resource;
			if ((resource = this.model.getResource(resourceId)) == null) {
				continue;
			}
			if (flipped) {
				switch (transform) {
					case 0: {
						transform = 4;
						break;
					}
					case 4: {
						transform = 0;
						break;
					}
					case 2: {
						transform = 5;
						break;
					}
					case 5: {
						transform = 2;
						break;
					}
					case 1: {
						transform = 6;
						break;
					}
					case 3: {
						transform = 7;
						break;
					}
				}
				if (transform == 6 || transform == 7) {
					dx = -dx - resource.heightOf(module);
				}
				else {
					dx = -dx - resource.widthOf(module);
				}
			}
			resource.drawPart(graphics, module, x + dx, y + dy, 20, transform);
		}
	}
	public SpriteAnimator(final MapData model) {
		super();
		// Twelve entries, matching indices 0-11 written by computeParts.
		this.partOffsets = new short[12];
		this.model = model;
	}
	static {
		SpriteAnimator.scratchA = new short[4];
		SpriteAnimator.scratchB = new short[4];
	}
}
