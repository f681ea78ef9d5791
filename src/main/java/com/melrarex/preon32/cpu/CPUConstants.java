package com.melrarex.preon32.cpu;

/**
 * Attribute keys (K_*) and their values (V_*) are plain ints, so nothing stops a key from being
 * passed where a value is expected; ids of different groups overlap and only mean something
 * together with the key they are used with. V_POWER_STATE_SAVE and V_POWER_STATE_STANDBY share the
 * value 2, so code reading the power state back cannot tell them apart. The clock profiles run 0
 * to 4, so profile number N is the value N - 1.
 */
public interface CPUConstants
{
    // //////////////////////////////////////////////////////////////////////////
    // ATTRIBUTES KEYS
    // //////////////////////////////////////////////////////////////////////////

    /**
     * Attribute id used for the current power state. <br>
     * Value range: V_POWER_STATE_IDLE, V_POWER_STATE_SAVE (default)
     * V_POWER_STATE_OFF
     */
    public static final int K_POWER_STATE = 0;

    /**
     * Attribute id used for the power state timeout. When the given timeout is
     * reached, the power state is adjusted to the last given power state. <br>
     * Value range: 32-bit positive integer value
     */
    public static final int K_POWER_STATE_TIMEOUT = 1;

    /**
     * Attribute id used for the clock profile. <br>
     * Value range: V_CLOCK_PROFILE_1 (maximum frequency) to V_CLOCK_PROFILE_5
     * (minimum frequency)
     */
    public static final int K_CLOCK_PROFILE = 2;

    /**
     * Attribute id used for the clock mode. <br>
     * Value range: V_CLOCK_MODE_HSI, V_CLOCK_MODE_HSE (default),
     * V_CLOCK_MODE_EXT
     */
    public static final int K_CLOCK_MODE = 3;

    /**
     * Attribute id to trigger the update of the clock configuration.<br>
     * Value range: don't care. Attention: Power state (K_POWER_STATE)
     * V_POWER_STATE_SAVE does not support this feature.
     */
    public static final int K_UPDATE_CLOCK = 4;

    /**
     * Attribute id used for the clock frequency of the main clock.<br>
     * Value range: 32-bit positive integer value
     */
    public static final int K_CLOCK_FREQUENCY = 5;

    /**
     * Attribute id for reading CPU Id (low value) <br>
     * readonly
     */
    public static final int K_UID_LOW = 6;

    /**
     * Attribute id for reading CPU Id (high value) <br>
     * readonly
     */
    public static final int K_UID_HIGH = 7;

    /**
     * Indicates if CAN interface could be remapped on this platform
     */
    public static final int K_CAN_REMAP = 8;

    /**
     * Indicates if SPI interface could be remapped on this platform
     */
    public static final int K_SPI_REMAP = 9;

    /**
     * Node revision, starting at 0.
     */
    public static final int K_NODE_REV = 10;

    /**
     * The reset reason from the last start
     */
    public static final int K_RESET_REASON = 11;

    /**
     * Indicates if the last start was a wakeup from standby
     */
    public static final int K_RESET_FROM_STANDBY = 12;

    /**
     * Indicates if the last start was a soft reset
     */
    public static final int K_RESET_REASON_SOFT = 13;

    // //////////////////////////////////////////////////////////////////////////
    // ATTRIBUTES VALUES
    // //////////////////////////////////////////////////////////////////////////

    /**
     * Profile 1: Most perfomant profile, most energie consuming.
     */
    public static final int V_CLOCK_PROFILE_1 = 0;

    /**
     * Profile 2.
     */
    public static final int V_CLOCK_PROFILE_2 = 1;

    /**
     * Profile 3.
     */
    public static final int V_CLOCK_PROFILE_3 = 2;

    /**
     * Profile 4.
     */
    public static final int V_CLOCK_PROFILE_4 = 3;

    /**
     *  Profile 5: Powersaving profile, least clock speed.
     */
    public static final int V_CLOCK_PROFILE_5 = 4;

    /**
     * Internal high speed RC oscillator
     */
    public static final int V_CLOCK_MODE_HSI = 0;

    /**
     * The internal clock is derived from a high quality external oscillator
     */
    public static final int V_CLOCK_MODE_HSE = 1;

    /**
     * SYSCLOCK is phase locked with a signal on a GPIO Pin (clock/eclock).
     */
    public static final int V_CLOCK_MODE_EXT = 2;

    /**
     * Processor is active and ready to receive messages
     */
    public static final int V_POWER_STATE_IDLE = 1;

    /**
     * Processor is in sleep mode, high latency
     */
    public static final int V_POWER_STATE_SAVE = 2;

    /**
     * Processor is in standby mode, highest latency
     */
    public static final int V_POWER_STATE_STANDBY = 2;

    /**
     * Processor is in power down mode, longest latency, only RTC alive (if
     * present and correctly set). The long latency is partially influenced by
     * the boot process.
     */
    public static final int V_POWER_STATE_OFF = 3;

}
