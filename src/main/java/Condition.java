/**
 * Pairs a rectangle with an action: create leaves kind at -1, which does nothing. setValue
 * switches it to kind 1, which forwards phase and value to InputHandler. Kind 0, the no-argument
 * constructor's default, presses the value key on phase 0 only.
 */
public final class Condition {
	int kind;
	int value;
	int x;
	int y;
	int width;
	int height;

	private Condition(byte marker) {
		this.kind = -1;
	}

	public static Condition create(int qx, int qy, int qw, int qh) {
		Condition q = new Condition((byte) 0);
		q.x = qx;
		q.y = qy;
		q.width = qw;
		q.height = qh;
		return q;
	}

	public static void setValue(Condition q, int value) {
		q.kind = 1;
		q.value = value;
	}

	public static void apply(Condition q, int phase) {
		switch(q.kind) {
			case 0:
				if (phase == 0) {
					KeyInput.pressKey(q.value);
				}
				break;
			case 1:
				InputHandler.handleCommand(phase, q.value);
		}

	}

	public Condition() {}
}
