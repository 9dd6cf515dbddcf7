package ar.com.hjg.pngj;

import java.io.File;
import java.util.List;

import ar.com.hjg.pngj.chunks.ChunkRaw;
import ar.com.hjg.pngj.chunks.PngChunk;
import ar.com.hjg.pngj.chunks.PngChunkACTL;
import ar.com.hjg.pngj.chunks.PngChunkUNKNOWN;

/**
 * Stand-in for the APNG reader that the apng view code expects in pngj (the served 2.1.0 has none).
 * A PngReader for APNG files: after end(), the acTL chunk in the chunk list is a PngChunkACTL
 * (pngj 2.1.0 itself reads it as an unknown chunk).
 */
public class PngReaderApng extends PngReader {

    public PngReaderApng(File file) {
        super(file);
    }

    @Override
    public void end() {
        super.end();
        List<PngChunk> chunks = getChunksList().getChunks();
        for (int i = 0; i < chunks.size(); i++) {
            PngChunk chunk = chunks.get(i);
            if (PngChunkACTL.ID.equals(chunk.id) && chunk instanceof PngChunkUNKNOWN) {
                byte[] data = ((PngChunkUNKNOWN) chunk).getData();
                ChunkRaw raw = new ChunkRaw(data.length, PngChunkACTL.ID, true);
                System.arraycopy(data, 0, raw.data, 0, data.length);
                PngChunkACTL actl = new PngChunkACTL(imgInfo);
                actl.parseFromRaw(raw);
                chunks.set(i, actl);
            }
        }
    }
}
