/*
 * Configures native, buffered ADC sampling: a Values object gathers the ADC instance, timer
 * instance, channel list, sample buffer, frequency, half-full and full event ids, oversampling
 * factor and continuous flag, and the sampler constructor accepts it only after Values.check
 * passes. Setters reject bad values at once, checking ids against the current instance or
 * event-source counts, while check enforces the rules that span fields. Sampling itself is run by
 * the native start, stop and close methods. Static helpers size buffers and estimate limits from
 * free heap memory.
 */
package com.melrarex.driver.adc;

import com.melrarex.driver.timer.NativeTimer;
import com.melrarex.vm.event.AsyncEvents;

public class NativeADCSampler {

    private Values values;

    public NativeADCSampler(Values values) {
        if (values == null) {
            throw new IllegalArgumentException();
        }
        // Validating before assignment means a sampler never holds a Values that failed check.
        values.check();
        this.values = values;
    }

    public native void start() throws ADCException;

    public native void stop() throws ADCException;

    public native void close() throws ADCException;

    public static class Values implements Cloneable {

        /**
         * Defaults to 0 when never set, so check then fetches NativeADC instance 0.
         */
        private int adcInstanceId;
        private int timerInstanceId;
        private short[] channelList;
        private short[] buffer;
        private int frequency;
        private int halfFullEventId;
        private int fullEventId;
        /**
         * Starts at 1, the smallest value its setter accepts.
         */
        private int oversamplingFactor = 1;
        private boolean isContinuous;

        public int getADCInstanceId() {
            return adcInstanceId;
        }

        public void setADCInstanceId(int adcInstanceId) {
            // Calling NativeADC.getManager here initializes the native ADC driver if nothing has
            // done so yet.
            if (adcInstanceId < 0
                    || adcInstanceId >= NativeADC.getManager()
                            .getInstanceCount()) {
                throw new IllegalArgumentException();
            }
            this.adcInstanceId = adcInstanceId;
        }

        public int getTimerInstanceId() {
            return timerInstanceId;
        }

        public void setTimerInstanceId(int timerInstanceId) {
            if (timerInstanceId < 0
                    || timerInstanceId >= NativeTimer.getManager()
                            .getInstanceCount()) {
                throw new IllegalArgumentException();
            }
            this.timerInstanceId = timerInstanceId;
        }

        public short[] getChannelList() {
            return channelList;
        }

        public void setChannelList(short[] channelList) {
            // Stores the caller's array itself; only clone makes a copy.
            if (channelList == null || channelList.length == 0) {
                throw new IllegalArgumentException();
            }
            this.channelList = channelList;
        }

        public short[] getBuffer() {
            return buffer;
        }

        public void setBuffer(short[] buffer) {
            if (buffer == null || buffer.length == 0) {
                throw new IllegalArgumentException();
            }
            this.buffer = buffer;
        }

        public int getFrequency() {
            return frequency;
        }

        public void setFrequency(int frequency) {
            if (frequency <= 0) {
                throw new IllegalArgumentException();
            }
            this.frequency = frequency;
        }

        public int getHalfFullEventId() {
            return halfFullEventId;
        }

        public void setHalfFullEventId(int halfFullEventId) {
            if (halfFullEventId < 0
                    || halfFullEventId >= AsyncEvents.getAsyncEvents()
                            .getSourceCount()) {
                throw new IllegalArgumentException();
            }
            this.halfFullEventId = halfFullEventId;
        }

        public int getFullEventId() {
            return fullEventId;
        }

        public void setFullEventId(int fullEventId) {
            if (fullEventId < 0
                    || fullEventId >= AsyncEvents.getAsyncEvents()
                            .getSourceCount()) {
                throw new IllegalArgumentException();
            }
            this.fullEventId = fullEventId;
        }

        public int getOversamplingFactor() {
            return oversamplingFactor;
        }

        public void setOversamplingFactor(int oversamplingFactor) {
            if (oversamplingFactor <= 0) {
                throw new IllegalArgumentException();
            }
            this.oversamplingFactor = oversamplingFactor;
        }

        public boolean isContinuous() {
            return isContinuous;
        }

        public void setContinuous(boolean isContinuous) {
            this.isContinuous = isContinuous;
        }

        /**
         * The copy gets its own channelList array while the buffer array is shared with the
         * original; channelList must be set, or channelList.clone() throws a NullPointerException.
         */
        public Values clone() {
            try {
                Values v = (Values) super.clone();
                v.channelList = channelList.clone();
                return v;
            } catch (CloneNotSupportedException e) {
                // won't occur
                throw new RuntimeException(e);
            }
        }

        /**
         * Always throws, so code after a failed test in check never runs; that is why
         * buffer.length and channelList.length are safe to read below.
         */
        private void illegalValue(String s) {
            throw new IllegalArgumentException(s);
        }

        void check() {
            if (buffer == null) {
                illegalValue("Buffer not set");
            }

            if (channelList == null) {
                illegalValue("Channel list not set");
            }

            // Each channel must fill whole rows of the buffer: 12 entries over 3 channels pass,
            // while 10 over 3 leave remainder 1 and are rejected.
            if ((buffer.length % channelList.length) != 0) {
                illegalValue("Buffer length not a multiple of number of channels");
            }

            NativeADC adc = NativeADC
                    .getInstance(adcInstanceId);

            // checkChannels does not throw, so the result is read from the driver's last error.
            adc.checkChannels(channelList);
            if (adc.getLastError() != 0) {
                illegalValue("Illegal channel list");
            }

            if (frequency <= 0) {
                illegalValue("Frequency not set");
            }

        }

    }

    private static void calcCheckArgs(int frequency,
            int channelCount, int duration) {
        // OR-ing the three values sets the sign bit if any one is negative, so one comparison
        // detects all negatives.
        if ((frequency | channelCount | duration) < 0) {
            throw new IllegalArgumentException(
                    "Negative value");
        }
        // Together with the previous test, each argument must be strictly positive.
        if (frequency == 0 || channelCount == 0
                || duration == 0) {
            throw new IllegalArgumentException(
                    "Null value");
        }
    }

    public static int calcBufferLength(int frequency,
            int channelCount, int duration) {
        calcCheckArgs(frequency, channelCount, duration);
        // Multiplying in long keeps the product from overflowing int before the division:
        // frequency 1000, 4 channels and duration 500 give 2,000,000 / 1000 = 2000 entries.
        return (int) ((long) (frequency) * channelCount
                * duration / 1000L);
    }

    private static int calcRateTime0(int channelCount,
            int oversamplingFactor, long freeMemory) {
        // Halves the free memory, scales by 1000 and divides by channels and oversampling: 4000
        // free with 2 channels and factor 1 gives 2000 * 1000 / 2 = 1,000,000.
        return (int) (((freeMemory) / 2) * 1000L
                / channelCount / oversamplingFactor);
    }

    private static int calcRateTime(int channelCount,
            int oversamplingFactor, int reservedMemory) {
        // The reserved amount is subtracted from the current free heap before the calculation.
        return calcRateTime0(channelCount,
                oversamplingFactor,
                ((long) (int) Runtime.getRuntime()
                        .freeMemory()) - reservedMemory);
    }

    /**
     * Computes the maximum (sampling) rate for the ADC given
     * the number of channels to sample, the oversampling
     * factor, and the amount of memory to reserve.
     * 
     * @param channelCount
     * @param oversamplingFactor
     * @param reservedMemory
     *            the amount of memory to reserve for other
     *            usage
     * @return (ideal) sampling rate.
     */
    public static int calcMaxSampleRate(int channelCount,
            int oversamplingFactor, int reservedMemory) {
        // The arguments fill the helper's frequency, channelCount and duration slots, so all
        // three, including reservedMemory, must be positive.
        calcCheckArgs(channelCount,
                oversamplingFactor, reservedMemory);
        return calcRateTime(channelCount,
                oversamplingFactor, reservedMemory);
    }

    /**
     * Computes the maximum sampling time given the number of
     * channels to sample, the oversampling factor, and the
     * amount of memory to reserve.
     * 
     * @param channelCount
     * @param oversamplingFactor
     * @param reservedMemory
     *            the amount of memory to reserve
     * @return maximum sampling time
     */
    public static int calcMaxSampleTime(int channelCount,
            int oversamplingFactor, int reservedMemory) {
        // Computed by the same argument check and calcRateTime call as calcMaxSampleRate.
        calcCheckArgs(channelCount,
                oversamplingFactor, reservedMemory);
        return calcRateTime(channelCount,
                oversamplingFactor, reservedMemory);
    }

}
