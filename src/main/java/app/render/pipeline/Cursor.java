/*
 * Gives indexed access to a render target's regions, with removal, size and copying.
 */
package app.render.pipeline;

/**
 * Abstraction for render targets
 *
 */
public interface Cursor {

    public Region cellAt(int index);
    public Region cellFor(byte kind, int index);
    public void removeAt(int index);
    public int size();
    public Cursor copy();

}

/* EOF */
