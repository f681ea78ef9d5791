package com.melrarex.driver.can;

/**
 * Bit timing values; the time quantum is in nanoseconds and the other values count time quanta.
 */
public final class CANTimings {

    int timeQuantum;
    int timeSegment1;
    int timeSegment2;
    int sjw;

    public CANTimings(int timeQuantum, int timeSegment1, int timeSegment2, int sjw) {
        super();
        this.timeQuantum = timeQuantum;
        this.timeSegment1 = timeSegment1;
        this.timeSegment2 = timeSegment2;
        this.sjw = sjw;
    }

    /**
     * Gets the time unit in [ns].
     * 
     * @return the time quantum in [ns]
     */
    public int getTimeQuantum() {
        return timeQuantum;
    }

    public void setTimeQuantum(int timeQuantum) {
        this.timeQuantum = timeQuantum;
    }

    /**
     * The number of time quanta in time segment1 that within the bit time that
     * leads up to the actual bit sampling point. The Sync Seg is always 1 time
     * quanta long. So tSeg1 is between 1..15. The actual used time quanta is
     * tSeg1 + 1.
     * 
     * @return
     */
    public int getTimeSegment1() {
        return timeSegment1;
    }

    public void setTimeSegment1(int timeSegment1) {
        this.timeSegment1 = timeSegment1;
    }

    /**
     * The number of time quanta in time segment2 that within the bit time that
     * lag the actual bit sampling point. tSeg2 is between 1..8.
     * 
     * @return
     */
    public int getTimeSegment2() {
        return timeSegment2;
    }

    public void setTimeSegment2(int timeSegment2) {
        this.timeSegment2 = timeSegment2;
    }

    /**
     * The (re)synchronization jump width in time quanta. SJW is between 1..4
     * time quanta. SJW must be smaller than tSeg2.
     * 
     * @return
     */
    public int getSjw() {
        return sjw;
    }

    public void setSjw(int sjw) {
        this.sjw = sjw;
    }

    /**
     * Time from the bit start to the sample point: the sync segment plus tSeg1 quanta. For
     * example, TQ=125 and tSeg1=5 gives 750 ns.
     */
    public int getSamplePointTime() {
        return timeQuantum + (timeSegment1 * timeQuantum);
    }

    /**
     * Bit time is (1 + tSeg1 + tSeg2) * TQ ns. For example, TQ=125, tSeg1=5 and tSeg2=2 give 1000
     * ns, which is 1000000 bit/s. A zero bit time throws ArithmeticException.
     */
    public int computeBitRate() {
        int numberOfTimeQuanta = 1 + timeSegment1 + timeSegment2;
        int bitTime = numberOfTimeQuanta * timeQuantum; // now in [ns]
        return (1000000000 / bitTime);
    }

    public String toString() {
        return "TQ=" + timeQuantum + ", tSeg1=" + timeSegment1 + ", tSeg2=" + timeSegment2 + ", sjw=" + sjw
                + ", bitRate=" + computeBitRate();
    }

}
