/*
 * Loads a timeline animation from a numbered resource: its size, a frame count and a list of
 * tracks whose classes are chosen by a type byte. applyFrame first clears the updated flag on each
 * track and then updates each one with currentFrame, so tracks see a consistent frame. advance
 * moves the frame forward by a delta, then wraps or clamps it over the whole movie or over one
 * segment. The segment bounds come from the first IntTable track. seek and setActive also reapply
 * the frame.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Movie {

  public int offsetX;
  public int offsetY;
  private boolean loop;
  public int width;
  public int height;
  Element[] tracks;
  int frameCount;
  int currentFrame;
  int targetSegment;
  boolean active;
  private boolean ended;
  public int resourceId;

  public Movie() {}

  /**
   * Converts milliseconds to units of 1024 per second, so 500 ms becomes 512; the long arithmetic
   * keeps large inputs from overflowing.
   */
  public static final int msToFixed(int ms) {
    return (int)(ms * 1024L / 1000L);
  }

  /**
   * t is a fraction out of 1024, where 1024 gives to; from 0, to 100, t 512 gives 50.
   */
  public static final int interpolate(int from, int to, int t) {
    return from + (int)((long)(to - from) * t >> 10);
  }

  public Movie(int resourceId) {
    offsetX = 0;
    offsetY = 0;
    loop = true;
    currentFrame = 0;
    targetSegment = -1;
    active = true;
    ended = false;
    this.resourceId = resourceId;
    DataInputStream stream = null;
    try {
      try {
        stream = ResourceLoader.openStream(resourceId);
        width = stream.readShort();
        height = stream.readShort();
        frameCount = stream.readInt();
        tracks = new Element[stream.readShort()];
        for (int trackIndex = 0; trackIndex < tracks.length; trackIndex++) {
          // Each track starts with a type byte, and its constructor reads the rest of its own data
          // from the same stream, so tracks must be read in file order.
          switch (stream.readByte()) {
            case 0:
              tracks[trackIndex] = new TransformTrack(this, stream);
              break;
            case 1:
              tracks[trackIndex] = new VisibilityTrack(this, stream);
              break;
            case 2:
              tracks[trackIndex] = new NestedMovieTrack(this, stream);
              break;
            case 5:
              tracks[trackIndex] = new IntTable(this, stream);
              break;
            case 6:
              tracks[trackIndex] = new ActionTrack(this, stream, trackIndex);
              break;
            case 8:
              tracks[trackIndex] = new EventTrack(this, stream);
          }
        }
        // Applies frame 0 so that each track holds its starting state as soon as the movie is
        // loaded.
        applyFrame();     
      } catch (IOException ex) { throw ex; }
    } catch (Throwable ex) {
      // On failure the stream is closed first, and then the original throwable is rethrown
      // unchanged.
      if (stream != null) {
        try { stream.close(); }
        catch (IOException ex2)  { throw new RuntimeException(new StringBuffer().append("Movie() ctor error\n\n").append(ex2).toString()); }
      }
      throw sneakyThrow(ex);
    }
    if (stream != null) {
      try { stream.close(); }
      catch (IOException ex) { throw new RuntimeException(new StringBuffer().append("Movie() ctor error\n\n").append(ex).toString()); }
    }
  }

  /**
   * The first IntTable track holds the end frame of each segment; with no such track the whole
   * movie is one segment that ends at frameCount.
   */
  public final int getSegmentEnd(int segment) {
    for (int i = 0; i < tracks.length; i++) {
      if (tracks[i] instanceof IntTable) {
        return ((IntTable) tracks[i]).getValue(segment);
      }
    }
    return frameCount;
  }

  /**
   * A segment starts where the previous one ends, and segment 0 starts at frame 0; with a table of
   * 30 and 50, segment 1 spans frames 30 to 49.
   */
  public final int getSegmentStart(int segment) {
    for (int i = 0; i < tracks.length; i++) {
      if (tracks[i] instanceof IntTable) {
        IntTable table = (IntTable) tracks[i];
        if (segment > 0) {
          return table.getValue(segment - 1);
        } else {
          return 0;
        }
      }
    }
    return 0;
  }

  public final ActionTrack getTrackAt(int trackIndex) {
    if (tracks[trackIndex] instanceof ActionTrack) {
      return (ActionTrack) tracks[trackIndex];
    }
    return null;
  }

  public final void applyFrame() {
    for (int i = 0; i < tracks.length; i++) { tracks[i].updated = false; }
    for (int i = 0; i < tracks.length; i++) { tracks[i].update(currentFrame); }
  }

  public final void seek(int frameIndex) {
    // Only the upper end is clamped, to the last frame.
    currentFrame = Math.min(frameCount - 1, frameIndex);
    applyFrame();
  }

  public final void setActive(boolean active) {
    if (this.active != active) {
      this.active = active;
      applyFrame();
    }
  }

  /**
   * Returns true when this step reached or passed the end of the movie, or the end of
   * targetSegment if one is set (targetSegment >= 0).
   */
  public final boolean advance(int deltaTime) {
    ended = false;
    int frame = currentFrame + deltaTime;
    currentFrame = frame;
    if (targetSegment < 0) {
      if (frame >= frameCount) {
        // With 40 frames, frame 45 wraps to 5 when looping and clamps to 39 when not.
        if (loop) { currentFrame = frame % frameCount; }
        else { currentFrame = frameCount - 1; }
        ended = true;
      }
    } else {
      int limit = getSegmentEnd(targetSegment);
      if (frame >= limit) {
        // Wrap within the segment that ends at the target frame
        if (loop) {
          int start = getSegmentStart(targetSegment);
          int span;
          // With start 30, limit 50 and frame 55, the span is 20 and the frame becomes 30 + 25 %
          // 20 = 35; a zero span stays at start.
          currentFrame = start + ((span = limit - start) == 0 ? 0 : (frame - start) % span);
        }
        else { currentFrame = limit - 1; }
        ended = true;
      }
    }
    applyFrame();
    return ended;
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
  
}
