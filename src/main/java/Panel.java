/**
 * A Unit built at a tile with 0 as the second and fifth base arguments. Type 31 also gets four
 * inactive sprite animators, which release drops after the base release.
 */
public final class Panel extends Unit {
	SpriteAnimator[] slots;
	boolean hasHit;

	public Panel(int type, int tile, int x, int y) {
		super(type, 0, x, y, 0, tile);
		if (type == 31) {
			this.slots = new SpriteAnimator[4];

			for(int i = 0; i < this.slots.length; ++i) {
				this.slots[i] = new SpriteAnimator(45, 0);
				this.slots[i].active = false;
			}
		}

	}

	public final void release() {
		super.release();
		this.slots = null;
	}
}
