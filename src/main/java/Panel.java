public final class Panel extends Unit {
	SpriteAnimator[] slots;
	boolean ready;

	public Panel(int type, int field, int param3, int param4) {
		super(type, 0, param3, param4, 0, field);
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
