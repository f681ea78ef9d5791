package com.melrarex.driver.device;

/**
 * Auswertesoftware fuer den Temperatur-abhaengigen Widerstand PT100.
 * Berechnet ausgehend vom Widerstand die im PT100 herrschende Temperatur mit
 * dem Newton-Raphson-Verfahren.
 */
public class PT100 {

    /** Geringster Widerstand bei einer Temperatur von -200°C */
    public static final float RESISTANCE_MIN = 18.493f;
    /** Hoechster Widerstand bei einer Temperatur von 850°C */
    public static final float RESISTANCE_MAX = 390.48113f;
    /** Geringste erfassbare Temperatur = -200°C */
    public static final int TEMPERATURE_MIN = -200;
    /** Groesste erfassbare Temperatur = 850°C */
    public static final int TEMPERATURE_MAX = 850;

    /**
     * Linearer Parameter
     */
    private static final double  A = 3.9083e-3;
    /**
     * Quadratischer Parameter
     */
    private static final double B = -5.775e-7;
    /**
     * Kubischer Parameter
     */
    private static final double C = -4.183e-12;
    /**
     * Widerstandswert bei 0° C
     */
    private static final double R0 = 100;
    /**
     * Genauigkeitsanspruch
     */
    private static final double eps = 0.0000001;

    /**
     * Widerstand aus Temperatur berechnen
     * 
     * @param temperature
     *            Temperatur in °C
     * 
     * @return Widerstandswert in Ohm
     */
    public static double computeResistance(double temperature) {
        double r;
        if (temperature < 0) {
            // Below 0 °C the cubic term C·t³·(t−100) is added. At 0 °C both branches give R0 = 100
            // Ω. At 100 °C the upper branch gives 100·(1 + 0.39083 − 0.005775) = 138.5055 Ω.
            r = R0 * (1 + A * temperature + B
                    * Math.pow(temperature, 2.0) + C
                    * Math.pow(temperature, 3.0)
                    * (temperature - 100));
        } else {
            r = R0 * (1 + A * temperature + B
                    * Math.pow(temperature, 2.0));
        }
        return r;
    }

    /**
     * Ableitung des Widerstandes nach der Temperatur
     * 
     * @param temperature
     *            Temperatur in °C
     * 
     * @return Ableitung
     */
    public static double computeResistanceDiff(double temperature) {
        double r;
        if (temperature < 0) {
            // This is the derivative of the branch above: C·(t⁴ − 100·t³) differentiates to C·(4t³
            // − 300t²).
            r = R0
                    * (A + 2 * B * temperature
                            + 4 * C
                            * Math.pow(temperature, 3.0) - 300 * C
                            * Math.pow(temperature, 2.0));
        } else {
            r = R0 * (A + 2 * B * temperature);
        }
        return r;
    }

    /**
     * Suche Temperatur durch Nullstellensuche nach Newton-Raphson.
     * 
     * @param guess
     *            Startwert als Schätzung des Ergebnisses
     * @param target
     *            Ergebnis
     * @param depth
     *            Anzahl der auszufuehrenden Iterationsschritte
     * 
     * @return Temperatur in °C
     */
    public static double newton(double guess, double target, int depth) {
        // depth counts the remaining steps. Reaching 0 without convergence throws
        // ArithmeticException.
        if (depth <= 0) {
            throw new ArithmeticException();
        }
        // eps is a tolerance on resistance in Ohm, not on temperature.
        if (Math.abs(computeResistance(guess) - target) <= eps) {
            return guess;
        }
        return newton(guess
                - (computeResistance(guess) - target)
                / computeResistanceDiff(guess),
                target, depth - 1);
    }

    /**
     * Berechnet die Temperatur aus dem Wert des Widerstand. Es handelt sich um
     * eine nichtlineare Berechnung.
     * 
     * @param resistance
     *            in Ohm
     * 
     * 
     * @return Temperatur in °C
     */
    public static double computeTemperature(double resistance) {
        // A NaN resistance passes both comparisons, then runs out of steps in newton and ends in
        // ArithmeticException.
        if (resistance < RESISTANCE_MIN
                || resistance > RESISTANCE_MAX) {
            throw new IllegalArgumentException();
        }
        // The search starts at 20 °C and takes at most 10 Newton steps.
        return newton((20), resistance, 10);
    }
}
