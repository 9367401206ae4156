import java.io.DataInputStream;

public class Element {
    protected static int prevFrameIndex;

    protected static int nextFrameIndex;

    protected Movie layout;

    protected short parentIndex;

    public boolean disposed;
    
    public Element() { }

    public static boolean getBit(byte[] data, int p_iBitIndex) {
        if ((data[4 + p_iBitIndex / 8] & 1 << p_iBitIndex % 8) != 0) {
            return true;
        }
        return false;
    }

    public static int readId(byte[] data) {
        return 0xffff & (short) (data[2] << 8 & 0xff00 | data[3] & 0xff);
    }

    public Element(Movie movie, DataInputStream dis) {
        try {
            layout = movie;
            parentIndex = (short) dis.readUnsignedByte();

            if (parentIndex == 255) {
                parentIndex = -1;
            }
        } catch (Throwable ex) {
            throw rethrow$(ex);
        }
    }

    public void update() { }

    protected final int resolveX(int flags, int x, int widthpx) {
        if (parentIndex != -1) {
            Movie movie = layout;
            short parent = parentIndex;

            Element lv = movie.tracks[parent];

            if ((flags & 0x20) != 0) {
                x += lv.getWidth();
            }

            x += lv.getX();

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

    protected final int resolveY(int flags, int y, int heightpx) {
        if (parentIndex != -1) {
            Movie movie = layout;
            short parent = parentIndex;

            Element lv = movie.tracks[parent];

            if ((flags & 0x10) != 0) {
                y += lv.getHeight();
            }

            y += lv.getY();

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

    public void update(int delta) {
        if (!disposed) {
            disposed = true;

            if (parentIndex != -1) {
                Movie movie = layout;
                short parent = parentIndex;

                movie.tracks[parent].update(delta);
            }
        }
    }

    protected static void findFrame(int time, int[] frames) {
        prevFrameIndex = -1;
        nextFrameIndex = -1;

        for (int i = 0; i < frames.length; ++i) {
            if (frames[i] > time) {
                if (i > 0) {
                    prevFrameIndex = i - 1;
                }

                nextFrameIndex = i;

                break;
            }
        }

        if (nextFrameIndex == -1) {
            prevFrameIndex = nextFrameIndex = frames.length - 1;
        }
    }

    protected static int interpolate(int time, int t1, int t2) {
        if (time < t1) {
            time = t1;
        } else if (time > t2) {
            time = t2;
        }

        int a = Movie.msToFixed(time);
        int b = Movie.msToFixed(t1);
        int num2;

        if ((num2 = Movie.msToFixed(t2) - b) == 0) {
            return 0;
        }

        return (int) (((long) (a - b) << 10) / num2);
    }

    private static <T extends Throwable> RuntimeException rethrow$(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
