/*
 * Holds one snapshot of media scan counters together with the RaidOperation they belong to; the
 * copy constructor keeps the counters and swaps in a new operation.
 */
package com.pelravex.vda;

public final class SectorScanData {
  private final int sLength;
  private final long curScanOffset;
  private final int curErrorCnt;
  private final int curRecoveredCnt;
  private final int totalErrorCnt;
  private final int totalRecoveredCnt;
  private final int totalScans;

  private final RaidOperation op;
  
  public SectorScanData(SectorScanData ssd, RaidOperation op) {
    sLength = ssd.sLength;
    curScanOffset = ssd.curScanOffset;
    curErrorCnt = ssd.curErrorCnt;
    curRecoveredCnt = ssd.curRecoveredCnt;
    totalErrorCnt = ssd.totalErrorCnt;
    totalRecoveredCnt = ssd.totalRecoveredCnt;
    totalScans = ssd.totalScans;
    
    this.op = op;
  }
  
  public SectorScanData(int sLength, long curScanCnt, int curErrorCnt, int curRecoveredCnt,
      int totalErrorCnt, int totalRecoveredCnt, int totalScans, RaidOperation op) {
    this.sLength = sLength;
    // Stores an offset, not a count: a count of 10 with length 128 gives 1280, which
    // getCurrentScanCount returns. The product is a long because curScanCnt is a long.
    curScanOffset = curScanCnt * sLength;
    this.curErrorCnt = curErrorCnt;
    this.curRecoveredCnt = curRecoveredCnt;
    this.totalErrorCnt = totalErrorCnt;
    this.totalRecoveredCnt = totalRecoveredCnt;
    this.totalScans = totalScans;
    
    this.op = op;
  }

  public Number getScanLength() { return sLength; }
  public Number getCurrentScanCount() { return curScanOffset; }
  /**
   * Read as an unsigned 32-bit value, so a stored -1 becomes 4294967295; the other counters are
   * returned as signed int.
   */
  public Number getCurrentErrorCount() { return (long)curErrorCnt & 0xFFFFFFFFl; }
  public Number getCurrentRecoveredCount() { return curRecoveredCnt; }
  public Number getTotalErrorCount() { return totalErrorCnt; }
  public Number getTotalRecoveredCount() { return totalRecoveredCnt; }
  public Number getScanCount() { return totalScans; }
  
  public RaidOperation getOperation() { return op; }
  
  public boolean equals(Object o) {
    if (o instanceof SectorScanData) {
      SectorScanData ssd = (SectorScanData)o;
      
      // op is compared with equals, and two null ops count as equal.
      return curErrorCnt == ssd.curErrorCnt && curRecoveredCnt == ssd.curRecoveredCnt
          && curScanOffset == ssd.curScanOffset && sLength == ssd.sLength
          && totalErrorCnt == ssd.totalErrorCnt
          && totalRecoveredCnt == ssd.totalRecoveredCnt
          && totalScans == ssd.totalScans
          && (op != null ? op.equals(ssd.op) : ssd.op == null);
    }
    
    return false;
  }
  
  public int hashCode() {
    // Truncates the offset to int and adds totalScans; both are compared in equals, so equal
    // objects hash the same.
    return (int)curScanOffset + totalScans;
  }
}
