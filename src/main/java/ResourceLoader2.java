public final class ResourceLoader2
{
    public static byte[] loadResource(int resourceId) {
        if ((resourceId & 0x1F000000) == 0x6000000) {
            final int index = resourceId & 0x7FFF;
            if ((resourceId & 0xFF0000) == 0x0) {
                final int baseId = ResourceLoader.resourceTable[index];
                final int patchId = ResourceLoader.resourceTable[index + 2];
                byte[] data = loadResource(baseId);
                final byte[] patch = ResourceLoader.readRaw(patchId);
                if (patch == null) {
                    return data;
                }
                return ByteMerger.merge(data, patch);
            }
        }
        return ResourceLoader.readRaw(resourceId);
    }
    
    public static Sprite createFrame(Sprite parentSprite, int frameNo, int frameWidth, int frameHeight) {
        return new Sprite(parentSprite, frameNo * frameWidth, frameWidth, frameHeight);
    }

}
