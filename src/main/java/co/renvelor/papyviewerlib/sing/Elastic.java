/*
 * Computes elastic easing curves that overshoot and oscillate around the target, using an
 * exponentially scaled sine wave that moves from start value b by change c over duration d at time
 * t. Each four-argument Easing method forwards to a six-argument overload with amplitude c + b and
 * period d. The overloads share the same endpoint checks and phase-shift setup, and differ only in
 * how the oscillation is shaped in time.
 */
package co.renvelor.papyviewerlib.sing;

public class Elastic implements Easing {

    @Override
    public double easeIn(double t, double b, double c, double d) {
        return easeIn(t, b, c, d, c + b, d);
    }

    public double easeIn(double t, double b, double c, double d, double a,
            double p) {
        double s;
        if (t == 0)
            return b;
        // Normalizes t to 0..1 in place, so a t equal to d returns exactly b + c.
        if ((t /= d) == 1)
            return b + c;
        if (!(p > 0))
            p = d * .3;

        // A non-positive amplitude, or one smaller than |c|, is reset to c with a quarter-period
        // shift; otherwise asin(c / a) gives the shift, which is also p / 4 when a == c, e.g. p =
        // 1 gives 1/(2π)·π/2 = 0.25.
        if (!(a > 0) || a < Math.abs(c)) {
            a = c;
            s = p / 4;
        } else {
            s = p / (2 * Math.PI) * Math.asin(c / a);
        }
        // Shifting t to -1..0 makes the envelope 2^(10t) grow from 2^-10 to 1 as time runs out.
        return -(a * Math.pow(2, 10 * (t -= 1)) * Math.sin((t * d - s) * (2 * Math.PI)
                / (p))) + b;
    }

    @Override
    public double easeOut(double t, double b, double c, double d) {
        return easeOut(t, b, c, d, c + b, d);
    }

    public double easeOut(double t, double b, double c, double d, double a,
            double p) {
        double s;
        if (t == 0)
            return b;
        if ((t /= d) == 1)
            return b + c;
        if (!(p > 0))
            p = d * .3;

        if (!(a > 0) || a < Math.abs(c)) {
            a = c;
            s = p / 4;
        } else {
            s = p / (2 * Math.PI) * Math.asin(c / a);
        }
        return a * Math.pow(2, -10 * t) * Math.sin((t * d - s) * (2 * Math.PI) / p) + c
                + b;

    }

    @Override
    public double easeInOut(double t, double b, double c, double d) {
        return easeInOut(t, b, c, d, c + b, d);
    }

    public double easeInOut(double t, double b, double c, double d, double a,
            double p) {
        double s;
        if (t == 0)
            return b;
        // Scales t to 0..2, so t < 1 is the first half, using the ease-in form halved, and the
        // rest uses the ease-out form; the default period here is d * 0.45.
        if ((t /= d / 2) == 2)
            return b + c;
        if (!(p > 0))
            p = d * (.3 * 1.5);

        if (!(a > 0) || a < Math.abs(c)) {
            a = c;
            s = p / 4;
        } else {
            s = p / (2 * Math.PI) * Math.asin(c / a);
        }
        if (t < 1) {
            return -.5 * (a * Math.pow(2, 10 * (t -= 1)) * Math.sin((t * d - s)
                    * (2 * Math.PI) / p))
                    + b;
        }
        return a * Math.pow(2, -10 * (t -= 1))
                * Math.sin((t * d - s) * (2 * Math.PI) / p) * .5 + c + b;
    }

}
