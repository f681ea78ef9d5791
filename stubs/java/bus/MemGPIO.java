package bus;

import com.melrarex.driver.gpio.GPIO;

/**
 * GPIO stand-in (the board's pins are not here): an in-memory pin. An output keeps the level set;
 * an input reads the level the caller gives it with {@link #drive(int)}; an open-drain pin reads
 * both together (the line is low when either pulls it low).
 */
public class MemGPIO implements GPIO {

    private int mode = -1;
    private int level;
    private int input;

    public void drive(int inputLevel) {
        input = inputLevel;
    }

    public int level() {
        return level;
    }

    public void open(int mode) {
        this.mode = mode;
    }

    public void open(int mode, int value) {
        this.mode = mode;
        set(value);
    }

    public boolean isOpened() {
        return mode >= 0;
    }

    public void close() {
        mode = -1;
    }

    /** Any nonzero value drives the pin high. */
    public void set(int value) {
        level = value != 0 ? 1 : 0;
    }

    public int get() {
        return mode == MODE_OUTPUT ? level : mode == MODE_OUTPUT_OPEN_DRAIN ? level & input : input;
    }

    public void toggle() {
        level ^= 1;
    }
}
