package jp.co.dalvozo.mccimportepub;

/**
 * Parameters of the native markup optimizer: a level, the standard rule set and extended rules
 * 1 to 14.
 */
public final class OptimizeOptions {
    public int level = 0;
    public boolean standardRules = true;
    public boolean extendedRule1 = false;
    public boolean extendedRule2 = false;
    public boolean extendedRule3 = false;
    public boolean extendedRule4 = false;
    public boolean extendedRule5 = false;
    public boolean extendedRule6 = false;
    public boolean extendedRule7 = false;
    public boolean extendedRule8 = false;
    public boolean extendedRule9 = false;
    public boolean extendedRule10 = false;
    public boolean extendedRule11 = false;
    public boolean extendedRule12 = false;
    public boolean extendedRule13 = false;
    public boolean extendedRule14 = false;
}
