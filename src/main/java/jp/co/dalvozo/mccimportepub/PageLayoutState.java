/*
 * Mutable page layout state held in public fields, all starting at zero or false, with a toString
 * that prints every field. internalHandle is a long, so it can carry a 64-bit value.
 */
package jp.co.dalvozo.mccimportepub;

public final class PageLayoutState {
    /**
     * A non-final static field, so any code can change it for every user of the class.
     */
    public static int DEFAULT_SIZE = 12;

    public long		internalHandle;
    public boolean	firstPage;
    public int		mediaPage;
    public int		spreadPosition;
    public int		prevSpreadPosition;
    public boolean	startProc;
    public boolean	dependFirstPage;
    public boolean	spreadNoneToOdd;
    public int		lang;
    public int		dependGuide;
    public int		returnValue;

    public PageLayoutState() {
    	internalHandle = 0;
    	firstPage = false;
    	mediaPage = 0;
    	spreadPosition = 0;
    	prevSpreadPosition = 0;
    	startProc = false;
    	dependFirstPage = false;
    	spreadNoneToOdd = false;
    	lang = 0;
    	dependGuide = 0;
    	returnValue = 0;
    }

    @Override
    public String toString() {
        return "{ internal=" + internalHandle + ", firstPage=" + firstPage + ", mediaPage=" + mediaPage + ", spreadPosition=" + spreadPosition
            + ", prevSpreadPosition=" + prevSpreadPosition + ", startProc=" + startProc + ", dependFirstPage=" + dependFirstPage + ", spreadNoneToOdd=" + spreadNoneToOdd
            + ", lang=" + lang + ", dependGuide=" + dependGuide + ", returnValue=" + returnValue + " }";
    }

}
