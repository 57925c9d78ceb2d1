package co.renvelor.papyviewerlib.sing;

/**
 * Easing curve: t = elapsed time, b = start value, c = change, d = duration.
 */
public interface Easing {

    double easeIn(double t, double b, double c, double d);

    double easeOut(double t, double b, double c, double d);

    double easeInOut(double t, double b, double c, double d);
}
