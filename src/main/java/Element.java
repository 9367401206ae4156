/*
 * Positions and sizes the tracks of a Movie. Each element reads its parent's track index from the
 * stream and resolves coordinates either relative to that parent or scaled from the layout size to
 * the screen, with flag bits selecting edge anchoring, centring and scaling. findFrame and
 * interpolate find the keyframes around a time and the 1/1024 fraction between them.
 */
import java.io.DataInputStream;

public class Element {
    protected static int prevFrameIndex;

    protected static int nextFrameIndex;

    protected Movie layout;

    protected short parentIndex;

    public boolean updated;
    
    public Element() { }

    /**
     * Bits start after a 4-byte header, lowest bit first: bit 10 tests mask 4 of data[5].
     */
    public static boolean getBit(byte[] data, int bitIndex) {
        if ((data[4 + bitIndex / 8] & 1 << bitIndex % 8) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Big-endian 16-bit value from bytes 2 and 3: 0x01, 0x02 gives 258.
     */
    public static int readId(byte[] data) {
        return 0xffff & (short) (data[2] << 8 & 0xff00 | data[3] & 0xff);
    }

    public Element(Movie movie, DataInputStream dis) {
        try {
            layout = movie;
            parentIndex = (short) dis.readUnsignedByte();

            // A byte of 255 marks a top-level element.
            if (parentIndex == 255) {
                parentIndex = -1;
            }
        } catch (Throwable ex) {
            // Rethrows the exception as it is, unchecked and without wrapping.
            throw rethrowUnchecked(ex);
        }
    }

    public void update() { }

    /**
     * With a parent, 0x20 anchors to its right edge. Without one, 0x20 scales x to the screen: 100
     * on a 240-wide layout and a 480-wide screen gives 200. Flag 8 right-aligns and 4 centres;
     * when both are set, the parent branch applies 8 and the top-level branch applies 4.
     */
    protected final int resolveX(int flags, int x, int widthpx) {
        if (parentIndex != -1) {
            Element parent = layout.tracks[parentIndex];

            if ((flags & 0x20) != 0) {
                x += parent.getWidth();
            }

            x += parent.getX();

            if ((flags & 8) != 0) {
                x -= widthpx;
            } else if ((flags & 4) != 0) {
                x -= widthpx >> 1;
            }
        } else {
            if ((flags & 0x20) != 0) {
                x = GameMidlet.screenWidth * x / layout.width;
            }

            if ((flags & 4) != 0) {
                x -= widthpx >> 1;
            } else if ((flags & 8) != 0) {
                x -= widthpx;
            }
        }

        return x;
    }

    /**
     * Vertical twin of resolveX: 0x10 for the bottom edge or scaling, 2 for bottom alignment, 1
     * for centring.
     */
    protected final int resolveY(int flags, int y, int heightpx) {
        if (parentIndex != -1) {
            Element parent = layout.tracks[parentIndex];

            if ((flags & 0x10) != 0) {
                y += parent.getHeight();
            }

            y += parent.getY();

            if ((flags & 2) != 0) {
                y -= heightpx;
            } else if ((flags & 1) != 0) {
                y -= heightpx >> 1;
            }
        } else {
            if ((flags & 0x10) != 0) {
                y = GameMidlet.screenHeightAdj * y / layout.height;
            }

            if ((flags & 1) != 0) {
                y -= heightpx >> 1;
            } else if ((flags & 2) != 0) {
                y -= heightpx;
            }
        }

        return y;
    }

    protected final int resolveXWidth(int flags, int width) {
        return scaleX(flags, width, 1024);
    }

    /**
     * 0x80 scales to the screen; otherwise scale is a 1/1024 factor, so 50 at 512 gives 25, and
     * 1024 leaves the width unchanged.
     */
    protected final int scaleX(int flags, int width, int scale) {
        int val;

        if ((flags & 0x80) != 0) {
            val = GameMidlet.screenWidth * width / layout.width;
        } else {
            val = width * scale >> 10;
        }

        return val;
    }

    protected final int resolveYHeight(int flags, int height) {
        return scaleY(flags, height, 1024);
    }

    protected final int scaleY(int flags, int height, int scale) {
        int val;

        if ((flags & 0x40) != 0) {
            val = GameMidlet.screenHeightAdj * height / layout.height;
        } else {
            val = height * scale >> 10;
        }

        return val;
    }

    protected int getX() {
        return 0;
    }

    protected int getY() {
        return 0;
    }

    protected int getWidth() {
        return 0;
    }

    protected int getHeight() {
        return 0;
    }

    /**
     * Marks this element first, then updates the parent chain, so each element updates at most
     * once while the flag is set.
     */
    public void update(int time) {
        if (!updated) {
            updated = true;

            if (parentIndex != -1) {
                layout.tracks[parentIndex].update(time);
            }
        }
    }

    /**
     * Times {0,100,200} give 1 and 2 for 150, -1 and 0 for -5, and 2 and 2 for 300; an empty array
     * gives -1 for both.
     */
    protected static void findFrame(int time, int[] times) {
        prevFrameIndex = -1;
        nextFrameIndex = -1;

        for (int i = 0; i < times.length; ++i) {
            if (times[i] > time) {
                if (i > 0) {
                    prevFrameIndex = i - 1;
                }

                nextFrameIndex = i;

                break;
            }
        }

        if (nextFrameIndex == -1) {
            prevFrameIndex = nextFrameIndex = times.length - 1;
        }
    }

    /**
     * A midpoint gives 512. The long keeps the shift from overflowing, and a zero span returns 0.
     */
    protected static int interpolate(int time, int startTime, int endTime) {
        if (time < startTime) {
            time = startTime;
        } else if (time > endTime) {
            time = endTime;
        }

        int a = Movie.msToFixed(time);
        int b = Movie.msToFixed(startTime);
        int span;

        if ((span = Movie.msToFixed(endTime) - b) == 0) {
            return 0;
        }

        return (int) (((long) (a - b) << 10) / span);
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
