package app.layout.channel;

import app.graph.Bend;
import app.graph.BendList;
import app.graph.Edge;
import app.graph.ListCursor;

// A channel segment. Besides the segment itself it keeps a list of
// entries (edge ends on the segment, sorted by coordinate), lists of
// neighboring segments in both directions, start and end coordinates,
// left and right limits and an upper and a lower chain.

class ChannelSegment extends Segment
{
    private int index;

    // Entries sorted by coordinate; null until the first entry is added.
    protected BendList entries;

    // Neighbor segments used when 'pred' is false.
    public BendList forwardNeighbors = new BendList();

    // Neighbor segments used when 'pred' is true.
    public BendList backwardNeighbors = new BendList();

    protected boolean flagged;

    protected double startCoord;
    protected double endCoord;

    // left and right limit of the segment
    protected double leftLimit;
    protected double rightLimit;

    public BendList lowerChain;
    public BendList upperChain;

    public ChannelSegment(double x1, double y1, double x2, double y2, boolean endSegment) {
        super(x1, y1, x2, y2, endSegment);
    }

    public void setFlagged(boolean flag) {
        flagged = flag;
    }

    public void setStartCoord(double startCoord) {
        this.startCoord = startCoord;
    }

    public void setEndCoord(double endCoord) {
        this.endCoord = endCoord;
    }

    public void setLowerChain(BendList lowerChain) {
        this.lowerChain = lowerChain;
    }

    public void setUpperChain(BendList upperChain) {
        this.upperChain = upperChain;
    }

    public void setLeftLimit(double leftLimit) {
        this.leftLimit = leftLimit;
    }

    public void setRightLimit(double rightLimit) {
        this.rightLimit = rightLimit;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean getFlagged() {
        return this.flagged;
    }

    public double getStartCoord() {
        return startCoord;
    }

    public double getEndCoord() {
        return endCoord;
    }

    public double getLeftLimit() {
        return leftLimit;
    }

    public double getRightLimit() {
        return rightLimit;
    }

    public int getIndex() {
        return index;
    }

    public BendList getEntries() {
        return entries;
    }

    // True once an entry has been added.
    public boolean hasEntries() {
        // Once created, the list is never reset to null, so this stays true after every entry has
        // been removed.
        return (entries != null);
    }



    // Add 'seglist' to the list 'forwardNeighbors' if 'pred' is false, and to
    // the list 'backwardNeighbors' if 'pred' is true.
    public void addNeighborList(boolean pred, BendList seglist) {
        if (pred) {
            // Both lists are plain appends. Duplicates are not checked, and nothing is added to
            // the other segment's opposite list.
            backwardNeighbors.addAll(seglist.cursor());
        } else {
            forwardNeighbors.addAll(seglist.cursor());
        }
    }

    // Add 'chanseg' to the list 'forwardNeighbors' if 'pred' is false, and
    // to the list 'backwardNeighbors' if 'pred' is true.
    public void addNeighbor(boolean pred, ChannelSegment chanseg) {
        if (pred) {
            backwardNeighbors.add(chanseg);
        } else {
            forwardNeighbors.add(chanseg);
        }
    }

    // Remove the first occurrence of 'chanseg' from the list
    // 'forwardNeighbors' if 'pred' is false, and from the list
    // 'backwardNeighbors' if 'pred' is true.
    public void removeNeighbor(boolean pred, ChannelSegment chanseg) {
        BendList neighbors = (pred ? backwardNeighbors : forwardNeighbors);
        for (Bend ncur = neighbors.firstCell(); ncur != null; ncur = ncur.next()) {
            // Only the first occurrence is removed, compared by identity.
            if (chanseg == ncur.getData()) {
                neighbors.removeCell(ncur);
                break;
            }
        }
    }

    // Remove all neighbor segments from the list 'forwardNeighbors' if
    // 'pred' is false, and from the list 'backwardNeighbors' if 'pred'
    // is true.
    public void clearNeighbors(boolean pred) {
        BendList neighbors = (pred ? backwardNeighbors : forwardNeighbors);
        neighbors.clear();
    }

    // For each segment in 'forwardNeighbors' (if 'pred' is false) or in
    // 'backwardNeighbors' (if 'pred' is true), replace the occurrences of
    // 'this' in its opposite neighbor list with 'replacement'. If
    // 'replacement' is null then the occurrences of 'this' are removed.
    public void replaceNeighbor(boolean pred, ChannelSegment replacement) {
        BendList neighbors = (pred ? backwardNeighbors : forwardNeighbors);
        if (replacement == null) {
            for (ListCursor lc = neighbors.cursor(); lc.ok(); lc.next()) {
                ChannelSegment peer = (ChannelSegment) lc.current();
                BendList partner = (pred ? peer.forwardNeighbors : peer.backwardNeighbors);
                for (Bend ilc = partner.firstCell(); ilc != null; ilc = ilc.next()) {
                    ChannelSegment ineighbor = (ChannelSegment) ilc.getData();
                    if (this == ineighbor) {
                        partner.removeCell(ilc);
                    }
                }
            }
        } else {
            for (ListCursor lc = neighbors.cursor(); lc.ok(); lc.next()) {
                ChannelSegment peer = (ChannelSegment) lc.current();
                BendList partner = (pred ? peer.forwardNeighbors : peer.backwardNeighbors);
                // Cells are updated in place, so every occurrence of 'this' is replaced and the
                // list order is kept.
                for (Bend bpc = partner.firstCell(); bpc != null; bpc = bpc.next()) {
                    ChannelSegment bn = (ChannelSegment) bpc.getData();
                    if (this == bn) {
                        bpc.setData(replacement);
                    }
                }
            }
        }
    }

    // Add an entry for the edge 'edge' at coordinate 'coord', keeping the
    // entries sorted by coordinate. Coordinates outside the segment's range
    // are ignored. Parameter 'side' represents the incident node side.
    public void addEntry(Edge edge, double coord, byte side, boolean sourceEnd) {
        // The range bounds are inclusive. An entry exactly at the minimum or maximum coordinate is
        // kept.
        if ((coord < getMinCoord()) || (coord > getMaxCoord())) {
            return;
        }

        boolean added = false;
        if (entries == null) {
            entries = new BendList();
            entries.add(new SegmentEntry(edge, coord, side, sourceEnd));
        } else {
            for (Bend ebp = entries.firstCell(); ebp != null && !added; ebp = ebp.next()) {
                SegmentEntry entrySegEntry = (SegmentEntry) ebp.getData();
                // Insertion goes before the first strictly greater coordinate, so entries with
                // equal coordinates keep their insertion order. Unlike insertEntry, this method
                // adds duplicates.
                if (entrySegEntry.coord > coord) {
                    entries.insertBefore(new SegmentEntry(edge, coord, side, sourceEnd), ebp);
                    added = true;
                }
            }

            if (!added) {
                entries.add(new SegmentEntry(edge, coord, side, sourceEnd));
            }
        }
    }

    // Insert an entry at the appropriate location. Assume all fields have
    // been filled in prior to calling.
    public void insertEntry(SegmentEntry segentry) {
        // Out-of-range entries are dropped silently and the caller is not told.
        if ((segentry.coord < getMinCoord()) || (segentry.coord > getMaxCoord())) {
            return;
        }

        boolean added = false;
        if (entries == null) {
            entries = new BendList();
            entries.add(segentry);
        } else {
            for (Bend ebp = entries.firstCell(); ebp != null && !added; ebp = ebp.next()) {
                SegmentEntry entrySegEntry = (SegmentEntry) ebp.getData();
                if (entrySegEntry.coord > segentry.coord) {
                    entries.insertBefore(segentry, ebp);
                    added = true;
                } else {
                    // This branch is reached only for equal coordinates. A match on both edge and
                    // end stops the loop without inserting. Equal coordinates for other edges or
                    // ends let the new entry go after them.
                    if (!(entrySegEntry.coord < segentry.coord)) {
                        // An entry for the same edge end at this coordinate
                        // is not added twice.
                        if (entrySegEntry.edge == segentry.edge) {
                            if (entrySegEntry.sourceEnd == segentry.sourceEnd) {
                                // Skip addition of this entry
                                added = true;
                            }
                        }
                    }
                }
            }

            if (!added) {
                entries.add(segentry);
            }
        }
    }

    // Remove the entry for the edge 'edge' at coordinate 'coord'. The
    // source/target qualifier tells the two ends of a self loop apart.
    public void removeEntry(Edge edge, double coord, boolean sourceEnd) {
        if (entries == null) {
            return;
        }

        boolean removed = false;
        // Coordinates are matched exactly, and only the first match is removed.
        for (Bend clc = entries.firstCell(); clc != null && !removed; clc = clc.next()) {
            SegmentEntry entrySegEntry = (SegmentEntry) clc.getData();
            if ((edge == entrySegEntry.edge) && (coord == entrySegEntry.coord) && (sourceEnd == entrySegEntry.sourceEnd)) {
                entries.removeCell(clc);
                removed = true;
            }
        }
    }

    // Remove the given SegmentEntry instance if found, comparing by
    // identity rather than by equality.
    public void removeEntryInstance(SegmentEntry segentry) {
        if (entries == null) {
            return;
        }

        boolean removed = false;
        for (Bend clc = entries.firstCell(); clc != null && !removed; clc = clc.next()) {
            SegmentEntry entrySegEntry = (SegmentEntry) clc.getData();
            if (segentry == entrySegEntry) {
                entries.removeCell(clc);
                removed = true;
            }
        }
    }

    // Reset the start coordinate to the segment's lower bound if 'atStart' is
    // true, else the end coordinate to its upper bound.
    public void snapCoord(boolean atStart) {
        if ( atStart )
          startCoord = getMinCoord();
        else
          endCoord = getMaxCoord();
    }


    // An entry on the segment: one end of an edge at a given coordinate.
    class SegmentEntry {
        // Coordinate of the entry along the segment.
        public double coord;

        // Side of the node at this edge end.
        public byte side;

        public Edge edge;

        // True if this entry corresponds to the "source" end of the edge
        // instead of the "target" end; tells the ends of a self loop apart.
        public boolean sourceEnd;

        public SegmentEntry(Edge edge, double coord, byte side, boolean sourceEnd) {
            this.edge = edge;
            this.coord = coord;
            this.side = side;
            this.sourceEnd = sourceEnd;
        }

        public String toString() {
            String s = "";
            s += "[e=" + edge + "; coord=" + coord + "; side=" + side;
            s += "; sourceEnd=" + sourceEnd + "]";
            return s;
        }
    }
}
