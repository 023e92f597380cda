/*
 * Fixes one extent's byte range within a partition table at construction and defines how extents
 * are ordered and compared. The constructor checks the table, start and length, then derives an
 * inclusive end offset. Ordering looks only at the start offset, while equality and hashing also
 * use the table and length, so two extents with the same start but different lengths compare as 0
 * yet are not equal.
 */
package com.pelravex.system.device.storage.partitionscheme;

public abstract class PartitionTableExtentImpl implements PartitionTableExtent {
    protected final PartitionTable partitionTable;
    private final long startOffset;
    private final long length;
    private final long endOffset;

    protected PartitionTableExtentImpl(PartitionTable partitionTable, long startOffset, long length) {

        // Validate the inputs
        if (partitionTable == null) {
            throw new IllegalArgumentException("Every partition extent must have a host table.");
        } else if (startOffset < partitionTable.getStartOffset()) {
            throw new IllegalArgumentException("start offset: " + startOffset + " < table start offset: " + partitionTable.getStartOffset());
        } else if (length < 0) {
            throw new IllegalArgumentException("Illegal extent length at offset 0x" + Long.toHexString(startOffset) + ": " + length);
        }

        this.partitionTable = partitionTable;
        this.startOffset = startOffset;
        this.length = length;
        // Inclusive last byte: start 100 with length 10 gives 109, and length 0 gives 99, one
        // before the start.
        this.endOffset = startOffset + length - 1;
    }

    public final int compareTo(Object o) throws ClassCastException {
        return this.compareTo((PartitionTableExtent) o);
    }

    public final int compareTo(PartitionTableExtent ext) throws ClassCastException {
        // Extents from different tables have no order, so sorting a mix of them throws
        // ClassCastException.
        if (!ext.getPartitionTable().equals(this.getPartitionTable())) {
            throw new ClassCastException("The partition tables are not equal.");
        } else if (this.startOffset < ext.getStartOffset()) {
            return -1;
        } else if (this.startOffset == ext.getStartOffset()) {
            return 0;
        } else {
            return +1;
        }
    }

    public boolean equals(Object o) {
        if (o instanceof PartitionTableExtent) {
            // Routes to the typed overload, so extents of other PartitionTableExtent classes can
            // compare equal.
            return this.equals((PartitionTableExtent) o);
        } else {
            return false;
        }
    }

    public int hashCode() {
        int h = this.getPartitionTable().hashCode();
        // Each long is folded into an int by XORing its high and low 32-bit halves.
        h = 31 * h + (int) (this.getStartOffset() ^ (this.getStartOffset() >>> 32));
        h = 31 * h + (int) (this.getLength() ^ (this.getLength() >>> 32));
        return h;
    }

    public boolean equals(PartitionTableExtent ext) {
        return (this.getPartitionTable().equals(ext.getPartitionTable())
                && this.getStartOffset() == ext.getStartOffset()
                && this.getLength() == ext.getLength());
    }

    public PartitionTable getPartitionTable() {
        return this.partitionTable;
    }

    public final long getStartOffset() {
        return this.startOffset;
    }

    public final long getEndOffset() {
        return this.endOffset;
    }

    public final long getLength() {
        return this.length;
    }

    public String toString() {
        return this.getDescription();
    }
}
